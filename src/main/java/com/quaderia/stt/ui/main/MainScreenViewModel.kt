/*
 * Drives the main screen: it records microphone audio to a cache file, or accepts a picked file,
 * then sends that file through the repository for transcription and puts the result at the head of
 * history. The selected file flow is the hand-off between recording or picking and uploading, and
 * uploadAndTranscribe fails fast when it is null or missing. A recording runs from startRecording
 * to stopRecording, with a one-second timer counting elapsed seconds in between. Until
 * loadSettings finishes, uploads use the default AppSettings().
 */
package com.quaderia.stt.ui.main

import android.content.Context
import android.media.MediaRecorder
import android.os.Build
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.quaderia.stt.data.AppSettings
import com.quaderia.stt.data.DataRepository
import com.quaderia.stt.data.HistoryItem
import java.io.File
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class MainScreenViewModel(private val repository: DataRepository) : ViewModel() {

    private val _uiState = MutableStateFlow<MainScreenUiState>(MainScreenUiState.Idle)
    val uiState: StateFlow<MainScreenUiState> = _uiState.asStateFlow()

    private val _settings = MutableStateFlow(AppSettings())
    val settings: StateFlow<AppSettings> = _settings.asStateFlow()

    private val _history = MutableStateFlow<List<HistoryItem>>(emptyList())
    val history: StateFlow<List<HistoryItem>> = _history.asStateFlow()

    private val _recordingDuration = MutableStateFlow(0)
    val recordingDuration: StateFlow<Int> = _recordingDuration.asStateFlow()

    /**
     * Set by startRecording, and released on every path that ends a recording: start failure,
     * stop, or onCleared.
     */
    private var mediaRecorder: MediaRecorder? = null
    /**
     * Holds the seconds counter so stopTimer and onCleared can cancel it.
     */
    private var timerJob: Job? = null

    // 선택된 오디오 파일
    private val _selectedFile = MutableStateFlow<File?>(null)
    val selectedFile: StateFlow<File?> = _selectedFile.asStateFlow()

    /**
     * Both values are read in one coroutine, settings first, so history is published only after
     * settings have loaded.
     */
    fun loadSettings(context: Context) {
        viewModelScope.launch {
            _settings.value = repository.getSettings(context)
            _history.value = repository.getHistory(context)
        }
    }

    /**
     * The value is persisted before the flow is updated, so if saving throws, the flow keeps the
     * old settings.
     */
    fun saveSettings(context: Context, newSettings: AppSettings) {
        viewModelScope.launch {
            repository.saveSettings(context, newSettings)
            _settings.value = newSettings
        }
    }

    fun startRecording(context: Context) {
        viewModelScope.launch {
            try {
                // The timestamp gives each recording its own file in the cache directory.
                val recordFile = File(context.cacheDir, "recording_${System.currentTimeMillis()}.m4a")
                _selectedFile.value = recordFile

                // MediaRecorder(Context) is only available from API 31, so older devices use the
                // no-argument constructor.
                mediaRecorder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    MediaRecorder(context)
                } else {
                    MediaRecorder()
                }
                // MediaRecorder requires this order: source, then format, then encoder and output
                // file, then prepare before start.
                mediaRecorder?.apply {
                    setAudioSource(MediaRecorder.AudioSource.MIC)
                    setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
                    setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
                    setOutputFile(recordFile.absolutePath)
                    prepare()
                    start()
                }
                // The Recording state and the timer start only after start() has returned without
                // throwing.
                _uiState.value = MainScreenUiState.Recording
                startTimer()
            } catch (e: Exception) {
                // Frees a recorder that was created but failed during setup or start.
                mediaRecorder?.release()
                mediaRecorder = null
                _uiState.value = MainScreenUiState.Error("녹음 시작 실패: ${e.message}")
            }
        }
    }

    fun stopRecording() {
        stopTimer()
        try {
            // stop() throws when called too soon after start; the file is then unusable.
            mediaRecorder?.stop()
        } catch (e: Exception) {
            e.printStackTrace()
            _selectedFile.value = null
            _uiState.value = MainScreenUiState.Error("녹음 중지 실패: ${e.message}")
            return
        } finally {
            // Released and nulled in every case so a repeated stop or onCleared does not touch
            // this recorder again.
            mediaRecorder?.release()
            mediaRecorder = null
        }
        // The selected file is kept, so the finished recording is ready for uploadAndTranscribe.
        _uiState.value = MainScreenUiState.Idle
    }

    fun selectAudioFile(file: File) {
        _selectedFile.value = file
        _uiState.value = MainScreenUiState.Idle
    }

    fun clearSelectedFile() {
        _selectedFile.value = null
        _uiState.value = MainScreenUiState.Idle
    }

    fun uploadAndTranscribe(context: Context) {
        val file = _selectedFile.value
        if (file == null || !file.exists()) {
            _uiState.value = MainScreenUiState.Error("전송할 오디오 파일이 존재하지 않습니다.")
            return
        }

        // Set before the coroutine launches, so the UI shows the upload at once.
        _uiState.value = MainScreenUiState.Uploading("서버 전송 및 분석 중...")

        viewModelScope.launch {
            try {
                // Settings are read once, so the request and the history entry share the same
                // template, subject and fallback title. The noteTitlePrefix is used when the
                // response title is empty.
                val currentSettings = _settings.value
                val response = repository.transcribeAudio(context, file, currentSettings)

                // 히스토리 저장
                val historyItem = HistoryItem(
                    System.currentTimeMillis().toString(),
                    response.title.ifEmpty { currentSettings.noteTitlePrefix },
                    response.summary,
                    response.keywords,
                    System.currentTimeMillis(),
                    currentSettings.noteTemplate,
                    currentSettings.subject,
                    response.notion_url
                )

                // History is re-read from the repository and the new item is put first. For
                // example, stored [A, B] becomes [new, A, B].
                val updatedHistory = listOf(historyItem) + repository.getHistory(context)
                repository.saveHistory(context, updatedHistory)
                _history.value = updatedHistory

                _uiState.value = MainScreenUiState.Success(response)
            } catch (e: Exception) {
                // Any exception, from transcription or from saving history, ends in this error.
                _uiState.value = MainScreenUiState.Error("서버 전사 분석 실패: ${e.message}\n서버 IP/Port 주소와 서버의 동작 여부를 확인하세요.")
            }
        }
    }

    fun resetState() {
        _uiState.value = MainScreenUiState.Idle
    }

    private fun startTimer() {
        // The counter is reset and any earlier job is cancelled, so two timers never run at once.
        _recordingDuration.value = 0
        timerJob?.cancel()
        timerJob = viewModelScope.launch {
            while (isActive) {
                // The first increment comes after a full second, so a 2.5 s recording shows 2.
                delay(1000)
                _recordingDuration.value += 1
            }
        }
    }

    private fun stopTimer() {
        timerJob?.cancel()
        timerJob = null
    }

    /**
     * Releases a recorder that is still active when the ViewModel is destroyed mid-recording.
     */
    override fun onCleared() {
        super.onCleared()
        mediaRecorder?.release()
        timerJob?.cancel()
    }
}
