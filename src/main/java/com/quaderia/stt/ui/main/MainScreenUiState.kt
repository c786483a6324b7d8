/*
 * Defines the main screen's five exclusive states: idle, recording, uploading with a stage label,
 * success holding the response, or error.
 */
package com.quaderia.stt.ui.main

import com.quaderia.stt.data.TranscriptionResponse

sealed interface MainScreenUiState {
    object Idle : MainScreenUiState
    object Recording : MainScreenUiState
    data class Uploading(val stage: String) : MainScreenUiState
    data class Success(val response: TranscriptionResponse) : MainScreenUiState
    data class Error(val message: String) : MainScreenUiState
}
