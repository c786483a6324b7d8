package com.quaderia.stt.data

/** 앱 설정. 서버 IP는 사용자가 입력한다. */
data class AppSettings(
    val serverIp: String = "",
    val serverPort: Int = 8000,
    val noteTemplate: String = "basic",
    val subject: String = "",
    val noteTitlePrefix: String = ""
)
