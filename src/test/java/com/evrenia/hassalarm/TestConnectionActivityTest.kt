/*
 * Each test() call sets one alarm, launches the activity through createIntent and waits for the
 * outcome text; the server's printed line then shows exactly what was posted. The server process
 * starts once per class on port 0 and is destroyed after it.
 */
package com.evrenia.hassalarm

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.hasText
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.TimeZone

// Runs the connection test against the stand-in server in stubs/, which prints each request it accepts.
@RunWith(RobolectricTestRunner::class)
class TestConnectionActivityTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    private fun test(host: String, token: String, type: AccessType, isEntityLegacy: Boolean, outcome: String) {
        val context = ApplicationProvider.getApplicationContext<Context>()
        // UTC fixes the legacy datetime string, since the activity formats in the default zone;
        // the activity reads the alarm set below as nextAlarmClock, and 1797413400000 ms becomes
        // the timestamp 1797413400.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"))
        (context.getSystemService(Context.ALARM_SERVICE) as AlarmManager).setAlarmClock(
            AlarmManager.AlarmClockInfo(1797413400000, null),
            PendingIntent.getBroadcast(context, 0, Intent("alarm"), PendingIntent.FLAG_IMMUTABLE)
        )
        ActivityScenario.launch<TestConnectionActivity>(
            TestConnectionActivity.createIntent(context, host, token, "input_datetime.alarm", type, isEntityLegacy)
        ).use {
            // Matches a substring because the outcome sits inside a longer message; fails after
            // 10000 ms if it never appears.
            rule.waitUntil(10000) { rule.onAllNodes(hasText(outcome, substring = true)).fetchSemanticsNodes().isNotEmpty() }
        }
    }

    @Test
    fun eachAccessTypeReachesTheServer() {
        test(host, "token", AccessType.LONG_LIVED_TOKEN, false, "works")
        // readLine blocks until the server prints; only requests it answers with 200 are printed,
        // so the failure test reads nothing.
        assertEquals("/api/services/input_datetime/set_datetime {\"entity_id\":\"input_datetime.alarm\",\"timestamp\":1797413400}", server.readLine())
        test(host, "key", AccessType.LEGACY_API_KEY, true, "works")
        assertEquals("/api/services/input_datetime/set_datetime {\"entity_id\":\"input_datetime.alarm\",\"datetime\":\"2026-12-16 09:30:00\"}", server.readLine())
        // A webhook sends seconds even with isEntityLegacy true.
        test(host, "hook", AccessType.WEB_HOOK, true, "works")
        assertEquals("/api/webhook/hook {\"entity_id\":\"input_datetime.alarm\",\"timestamp\":1797413400}", server.readLine())
    }

    @Test
    fun failuresShowTheirReason() {
        // A wrong bearer gets 401, an unknown hook id gets 404, and an empty host fails in URL
        // before any request.
        test(host, "wrong", AccessType.LONG_LIVED_TOKEN, false, "failed: HTTP 401")
        test(host, "other", AccessType.WEB_HOOK, false, "failed: HTTP 404")
        test("", "token", AccessType.LONG_LIVED_TOKEN, false, "failed: no protocol")
    }

    companion object {
        private lateinit var stub: Process
        private lateinit var server: java.io.BufferedReader
        private lateinit var host: String

        @BeforeClass @JvmStatic
        fun startServer() {
            // Runs the server's source file with the same Java runtime as the tests; after port 0
            // come the token, API key and hook id that the calls above use.
            stub = ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/HomeServerStub.java", "0", "token", "key", "hook").start()
            server = stub.inputStream.bufferedReader()
            // The first printed line ends with the server's URL after "on ".
            host = server.readLine().substringAfter("on ")
        }

        @AfterClass @JvmStatic
        fun stopServer() = stub.destroy()
    }
}
