package com.quaderia.stt.data

/** 지난 녹음 기록. */
data class HistoryItem(
    val id: String = "",
    val title: String = "",
    val summary: String = "",
    val keywords: List<String> = emptyList(),
    val timestamp: Long = 0L,
    val noteTemplate: String = "basic",
    val subject: String = "",
    val notionUrl: String? = null
)
