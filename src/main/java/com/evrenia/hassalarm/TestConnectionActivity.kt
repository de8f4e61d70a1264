/*
 * On start, one background call reads the extras written by createIntent and the device's next
 * alarm, then posts them as JSON to the host. The outcome is kept in Compose state, which the
 * screen turns into a testing, success or failure message. createIntent and testConnection must
 * use the same extra names. A missing host or token makes the !! reads throw, and that shows up as
 * the failure text.
 */
package com.evrenia.hassalarm

import android.app.AlarmManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBars
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.material.Icon
import androidx.compose.material.IconButton
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Scaffold
import androidx.compose.material.Text
import androidx.compose.material.TopAppBar
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

// Sends the device's next alarm to the home server with the values it was started with, and shows
// whether that worked.
class TestConnectionActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent { MaterialTheme { TestConnectionScreen() } }
    }

    @Composable
    private fun TestConnectionScreen() {
        // Once done, failure is null on success, else the reason the test failed.
        var failure by remember { mutableStateOf<String?>(null) }
        // Needed because failure is also null while the request runs, so only done tells success
        // apart from not finished.
        var done by remember { mutableStateOf(false) }
        // Keyed on Unit, so it runs once when the screen first composes; the network call moves to
        // the IO dispatcher because Android forbids network calls on the main thread.
        LaunchedEffect(Unit) {
            failure = withContext(Dispatchers.IO) { testConnection() }
            done = true
        }
        Scaffold(
            modifier = Modifier.windowInsetsPadding(WindowInsets.systemBars),
            topBar = {
                TopAppBar(
                    title = { Text(text = stringResource(R.string.action_connection_test)) },
                    navigationIcon = {
                        IconButton(onClick = { finish() }) {
                            Icon(imageVector = Icons.Default.Close, contentDescription = "")
                        }
                    },
                    backgroundColor = MaterialTheme.colors.primary
                )
            }
        ) { paddingValues ->
            Text(
                modifier = Modifier.padding(paddingValues).padding(14.dp),
                text = when {
                    !done -> stringResource(R.string.message_testing)
                    failure == null -> stringResource(R.string.message_test_success)
                    else -> stringResource(R.string.message_test_failure, failure!!)
                }
            )
        }
    }

    // Returns null on success, else the HTTP status or the exception's message.
    private fun testConnection(): String? = try {
        val host = intent.getStringExtra("host")!!
        val token = intent.getStringExtra("token")!!
        val accessType = intent.getSerializableExtra("accessType") as AccessType
        // Milliseconds since the epoch; with no alarm set, trigger is 0 and that zero is sent.
        val trigger = (getSystemService(ALARM_SERVICE) as AlarmManager).nextAlarmClock?.triggerTime ?: 0
        val body = JSONObject().put("entity_id", intent.getStringExtra("entityId"))
        // Only a legacy entity reached through a header-based access type gets a wall-clock
        // string, formatted in the device's default time zone; webhooks always get seconds.
        if (intent.getBooleanExtra("isEntityLegacy", false) && accessType != AccessType.WEB_HOOK) {
            body.put("datetime", SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(Date(trigger)))
        } else {
            // Integer division to whole seconds: a trigger of 90500 ms is sent as 90.
            body.put("timestamp", trigger / 1000)
        }
        // For WEB_HOOK the token is the hook id inside the path, and no header carries it.
        val path = if (accessType == AccessType.WEB_HOOK) {
            "/api/webhook/$token"
        } else {
            "/api/services/input_datetime/set_datetime"
        }
        // host is joined as is, so it needs its scheme; an empty host makes URL throw, and the
        // exception's message is reported.
        val connection = URL(host + path).openConnection() as HttpURLConnection
        connection.requestMethod = "POST"
        // Without doOutput, outputStream throws instead of sending a body.
        connection.doOutput = true
        connection.setRequestProperty("Content-Type", "application/json")
        when (accessType) {
            AccessType.LONG_LIVED_TOKEN -> connection.setRequestProperty("Authorization", "Bearer $token")
            AccessType.LEGACY_API_KEY -> connection.setRequestProperty("X-HA-Access", token)
            AccessType.WEB_HOOK -> {}
        }
        // String.toByteArray encodes UTF-8; use closes the stream even if the write fails.
        connection.outputStream.use { it.write(body.toString().toByteArray()) }
        // Waits for the reply; an error status such as 401 is returned here rather than thrown.
        val status = connection.responseCode
        connection.disconnect()
        // Any 2xx counts as success, so 204 gives null; 401 gives "HTTP 401".
        if (status in 200..299) null else "HTTP $status"
    } catch (e: Exception) {
        // Some exceptions carry no message, and then toString gives at least their class name.
        e.message ?: e.toString()
    }

    companion object {
        /**
         * The enum travels as a Serializable extra, which testConnection casts back; entityId is
         * read without !!, so a missing one is not an error there.
         */
        fun createIntent(
            context: Context,
            host: String,
            token: String,
            entityId: String,
            accessType: AccessType,
            isEntityLegacy: Boolean
        ): Intent = Intent(context, TestConnectionActivity::class.java)
            .putExtra("host", host)
            .putExtra("token", token)
            .putExtra("entityId", entityId)
            .putExtra("accessType", accessType)
            .putExtra("isEntityLegacy", isEntityLegacy)
    }
}
