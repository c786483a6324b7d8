package com.quaderia.stt.data

/** 전사 결과 응답. */
data class TranscriptionResponse(
    val title: String = "",
    val summary: String = "",
    val keywords: List<String> = emptyList(),
    val key_points: List<String> = emptyList(),
    val action_items: List<String> = emptyList(),
    val notion_url: String? = null,           // null or URL
    val saved_to_notion: Boolean = false,
    val sent_to_telegram: Boolean = false,
    val info_messages: List<String> = emptyList(),
    val error_messages: List<String> = emptyList()
)
