/*
 * Shows EditConnectionScreen inside MaterialTheme as the whole content; the activity itself adds
 * no editing or saving logic.
 */
package com.evrenia.hassalarm

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material.MaterialTheme

class EditConnectionActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent { MaterialTheme { EditConnectionScreen() } }
    }
}
