/*
 * Picks the localized FAQ asset path and turns its JSON into FAQ groups. fileFor maps the locale
 * mode to a path, and load reads that asset and hands its text to parse. Both load and parse turn
 * any failure into an empty list, so callers never see an exception.
 */
package com.nx.android.feature.faq

import android.content.Context
import com.nx.android.data.AppLocale
import org.json.JSONArray

internal object FaqContent {

    fun fileFor(
        mode: AppLocale.Mode,
        deviceLanguage: String,
    ): String = when (mode) {
        AppLocale.Mode.ZH -> "faq/faq_zh.json"
        AppLocale.Mode.EN -> "faq/faq_en.json"
        // SYSTEM matches only the exact code "zh"; any other value, such as "en" or "ZH", falls
        // back to English.
        AppLocale.Mode.SYSTEM ->
            if (deviceLanguage == "zh") "faq/faq_zh.json" else "faq/faq_en.json"
    }

    /** 读取并解析 assets 中的 FAQ 文件；任何失败都返回空列表。 */
    fun load(
        context: Context,
        path: String,
    ): List<FaqGroup> = runCatching {
        context.assets.open(path).bufferedReader().use { parse(it.readText()) }
    }.getOrDefault(emptyList())

    /** 解析 FAQ JSON；问或答为空的条目被跳过，解析失败返回空列表。 */
    fun parse(json: String): List<FaqGroup> = runCatching {
        val root = JSONArray(json)
        buildList(root.length()) {
            for (i in 0 until root.length()) {
                // Array elements that are not objects are skipped. A group whose items are missing
                // or all invalid is still added, with no entries.
                val groupObj = root.optJSONObject(i) ?: continue
                val itemsArr = groupObj.optJSONArray("items")
                val entries = ArrayList<FaqEntry>(itemsArr?.length() ?: 0)
                if (itemsArr != null) {
                    for (j in 0 until itemsArr.length()) {
                        val entry = itemsArr.optJSONObject(j) ?: continue
                        // optString yields an empty string for a missing key, so an entry lacking
                        // q or a is dropped.
                        val question = entry.optString("q").trim()
                        val answer = entry.optString("a").trim()
                        if (question.isNotEmpty() && answer.isNotEmpty()) {
                            entries += FaqEntry(question = question, answer = answer)
                        }
                    }
                }
                add(
                    FaqGroup(
                        key = groupObj.optString("group"),
                        title = groupObj.optString("title"),
                        entries = entries,
                    ),
                )
            }
        }
    }.getOrDefault(emptyList())
}
