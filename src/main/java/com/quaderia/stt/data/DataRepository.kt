/*
 * Keeps the app's settings and transcription history as Gson JSON strings in the private "stt"
 * shared preferences, and sends audio to the user's server for transcription. The read and write
 * helpers move preference access onto the IO dispatcher, and getSettings and getHistory fall back
 * to a default AppSettings or an empty list when nothing is stored. transcribeAudio posts the file
 * with the note template and subject as a multipart form to /transcribe on the configured IP and
 * port over plain HTTP. It parses the JSON reply into a TranscriptionResponse.
 */
package com.quaderia.stt.data

import android.content.Context
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.io.File
import java.io.IOException
import java.lang.reflect.Type
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody

class DataRepository {

    private val gson = Gson()

    // A transcription takes longer than OkHttp's 10 s default.
    private val client = OkHttpClient.Builder().readTimeout(5, TimeUnit.MINUTES).build()

    private fun prefs(context: Context) = context.getSharedPreferences("stt", Context.MODE_PRIVATE)

    /**
     * Gives null when the key was never written; list callers pass a TypeToken type so Gson can
     * build the element objects.
     */
    private suspend fun <T> read(context: Context, key: String, type: Type): T? = withContext(Dispatchers.IO) {
        prefs(context).getString(key, null)?.let { gson.fromJson<T>(it, type) }
    }

    private suspend fun write(context: Context, key: String, value: Any) = withContext(Dispatchers.IO) {
        // commit writes synchronously and returns whether it succeeded, hence the IO dispatcher;
        // that Boolean is what the save methods return.
        prefs(context).edit().putString(key, gson.toJson(value)).commit()
    }

    suspend fun getSettings(context: Context) = read(context, "settings", AppSettings::class.java) ?: AppSettings()

    suspend fun saveSettings(context: Context, settings: AppSettings) = write(context, "settings", settings)

    suspend fun getHistory(context: Context): List<HistoryItem> =
        read(context, "history", object : TypeToken<List<HistoryItem>>() {}.type) ?: emptyList()

    suspend fun saveHistory(context: Context, history: List<HistoryItem>) = write(context, "history", history)

    suspend fun transcribeAudio(context: Context, file: File, settings: AppSettings): TranscriptionResponse =
        withContext(Dispatchers.IO) {
            val body = MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("file", file.name, file.asRequestBody("application/octet-stream".toMediaType()))
                .addFormDataPart("note_template", settings.noteTemplate)
                .addFormDataPart("subject", settings.subject)
                .build()
            val url = "http://${settings.serverIp}:${settings.serverPort}/transcribe"
            client.newCall(Request.Builder().url(url).post(body).build()).execute().use { response ->
                if (!response.isSuccessful) throw IOException("HTTP ${response.code}")
                gson.fromJson(response.body!!.charStream(), TranscriptionResponse::class.java)
            }
        }
}
