/*
 * Robolectric test that the activity starts with settings and history already stored through
 * DataRepository. awaitMain, shared with the view model test, drives the main looper until a
 * condition holds.
 */
package com.quaderia.stt

import android.os.Looper.getMainLooper
import com.quaderia.stt.data.AppSettings
import com.quaderia.stt.data.DataRepository
import com.quaderia.stt.data.HistoryItem
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Runs queued main-thread work, then checks; 500 rounds with 10 ms sleeps give background work
 * about five seconds before the test fails.
 */
fun awaitMain(check: () -> Boolean) {
    repeat(500) {
        shadowOf(getMainLooper()).idle()
        if (check()) return
        Thread.sleep(10)
    }
    error("condition not reached")
}

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @Test
    fun startsWithSavedSettingsAndHistoryLoaded() {
        val context = RuntimeEnvironment.getApplication()
        val settings = AppSettings(subject = "physics")
        val history = listOf(HistoryItem(id = "1", keywords = listOf("k")))
        // Saved before the activity is built, so its onCreate finds them in preferences.
        runBlocking {
            DataRepository().saveSettings(context, settings)
            DataRepository().saveHistory(context, history)
        }

        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

        assertEquals("com.quaderia.stt", activity.packageName)
        assertEquals(activity.getString(R.string.app_name), activity.title)
        awaitMain { activity.viewModel.history.value == history }
        assertEquals(settings, activity.viewModel.settings.value)
    }
}
