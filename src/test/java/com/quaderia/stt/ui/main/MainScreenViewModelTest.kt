/*
 * Robolectric tests of MainScreenViewModel with a real DataRepository against a MockWebServer.
 * They cover saving and reloading settings, the recording timer, choosing and clearing a file, and
 * uploads that succeed or fail. Background results are waited for with awaitMain, while timed work
 * is advanced by idling the main looper for a set duration. selectAudioForServer points saved
 * settings at the mock server and selects a small cache file, so later uploads reach it.
 */
package com.quaderia.stt.ui.main

import android.os.Looper.getMainLooper
import com.quaderia.stt.awaitMain
import com.quaderia.stt.data.AppSettings
import com.quaderia.stt.data.DataRepository
import java.io.File
import java.time.Duration
import kotlinx.coroutines.runBlocking
import okhttp3.MultipartReader
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainScreenViewModelTest {

    private val context = RuntimeEnvironment.getApplication()
    private val server = MockWebServer()
    private val viewModel = MainScreenViewModel(DataRepository())
    /**
     * The error state expected both when no file is selected and when the selected file no longer
     * exists.
     */
    private val noFile = MainScreenUiState.Error("전송할 오디오 파일이 존재하지 않습니다.")

    @After
    fun tearDown() = server.shutdown()

    private fun save(settings: AppSettings) {
        viewModel.saveSettings(context, settings)
        awaitMain { viewModel.settings.value == settings }
    }

    private fun selectAudioForServer() {
        // Positional arguments: the mock server's host and port, then template lecture, subject
        // math and title prefix Prefix, which the upload test checks in the request and the
        // history.
        save(AppSettings(server.hostName, server.port, "lecture", "math", "Prefix"))
        // The file must exist with content, since sending a missing file is refused before any
        // request.
        viewModel.selectAudioFile(File(context.cacheDir, "talk.m4a").apply { writeText("audio") })
    }

    @Test
    fun savedSettingsAreLoadedByANewViewModel() {
        save(AppSettings("localhost", 9000, subject = "budget"))
        // A second view model reading the same preferences must end up with equal settings.
        val fresh = MainScreenViewModel(DataRepository())
        fresh.loadSettings(context)
        awaitMain { fresh.settings.value == viewModel.settings.value }
    }

    @Test
    fun recordingCountsWholeSecondsAndKeepsTheFile() {
        viewModel.startRecording(context)
        assertEquals(MainScreenUiState.Recording, viewModel.uiState.value)
        // Recording picks its own output file in the cache directory, visible as the selected
        // file.
        val file = viewModel.selectedFile.value!!
        assertEquals(context.cacheDir, file.parentFile)
        // Advancing the looper clock by 3.5 s expects a count of 3, so only whole seconds count.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(3500))
        assertEquals(3, viewModel.recordingDuration.value)

        viewModel.stopRecording()
        // Two more seconds after stopping must leave the count at 3, so the timer has stopped.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertEquals(3, viewModel.recordingDuration.value)
        assertEquals(MainScreenUiState.Idle, viewModel.uiState.value)
        assertEquals(file, viewModel.selectedFile.value)
    }

    @Test
    fun pickingClearingAndResetting() {
        // With nothing selected, sending sets the error state at once, with no looper idling.
        viewModel.uploadAndTranscribe(context)
        assertEquals(noFile, viewModel.uiState.value)
        viewModel.resetState()
        assertEquals(MainScreenUiState.Idle, viewModel.uiState.value)
        viewModel.selectAudioFile(File("a.m4a"))
        assertEquals(File("a.m4a"), viewModel.selectedFile.value)
        viewModel.clearSelectedFile()
        assertEquals(null, viewModel.selectedFile.value)
    }

    @Test
    fun sendingPostsTheFileAndKeepsHistoryNewestFirst() {
        // Two replies are queued: the first gives a title, one key point and a notion URL; the
        // second, an empty object, answers the second send.
        server.enqueue(MockResponse().setBody("""{"title":"First","key_points":["p"],"notion_url":"u"}"""))
        server.enqueue(MockResponse().setBody("{}"))
        selectAudioForServer()
        viewModel.uploadAndTranscribe(context)
        awaitMain { viewModel.uiState.value is MainScreenUiState.Success }
        assertEquals(listOf("p"), (viewModel.uiState.value as MainScreenUiState.Success).response.key_points)

        val request = server.takeRequest()
        assertEquals("/transcribe", request.path)
        // The boundary from the Content-Type header splits the multipart body; each part becomes
        // its Content-Disposition plus its text, so the form fields are compared in order.
        val parts = MultipartReader(request.body, request.getHeader("Content-Type")!!.substringAfter("boundary="))
            .use { generateSequence(it::nextPart).map { "${it.headers["Content-Disposition"]}:${it.body.readUtf8()}" }.toList() }
        assertEquals(listOf("form-data; name=\"file\"; filename=\"talk.m4a\":audio",
            "form-data; name=\"note_template\":lecture", "form-data; name=\"subject\":math"), parts)

        viewModel.uploadAndTranscribe(context)
        awaitMain { viewModel.history.value.size == 2 }
        // Newest first: the empty reply has no title, so its entry is expected to show the Prefix
        // setting and a null URL, while the first reply's entry keeps its title and URL.
        assertEquals(listOf("Prefix" to null, "First" to "u"), viewModel.history.value.map { it.title to it.notionUrl })
        // History must also be persisted, as read back through a separate repository instance.
        assertEquals(viewModel.history.value, runBlocking { DataRepository().getHistory(context) })
    }

    @Test
    fun sendingFailsForAMissingFileOrAServerError() {
        server.enqueue(MockResponse().setResponseCode(500))
        selectAudioForServer()
        // Deleting the file leaves it selected but missing, so sending fails before any request,
        // as requestCount 0 confirms.
        viewModel.selectedFile.value!!.delete()
        viewModel.uploadAndTranscribe(context)
        assertEquals(noFile, viewModel.uiState.value)
        assertEquals(0, server.requestCount)

        viewModel.selectedFile.value!!.writeText("audio")
        viewModel.uploadAndTranscribe(context)
        awaitMain { viewModel.uiState.value is MainScreenUiState.Error }
        // Only the first line is compared, so the message may carry more lines after the HTTP
        // status text.
        assertEquals("서버 전사 분석 실패: HTTP 500", (viewModel.uiState.value as MainScreenUiState.Error).message.lines()[0])
        // A failed upload adds nothing to history.
        assertEquals(emptyList<Any>(), viewModel.history.value)
    }
}
