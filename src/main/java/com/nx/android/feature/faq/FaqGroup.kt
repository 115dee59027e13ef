package com.nx.android.feature.faq

/** FAQ 分组。 */
internal data class FaqGroup(val key: String, val title: String, val entries: List<FaqEntry>)
