package com.nx.android.feature.faq

/** 单条 FAQ：问 + 答（来自静态 JSON 资产）。 */
internal data class FaqEntry(val question: String, val answer: String)
