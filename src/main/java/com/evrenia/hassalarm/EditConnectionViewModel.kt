/*
 * Each setting is read once from the private "connection" preferences into a state flow that the
 * screen reads and writes, and unsaved edits are found by comparing the flows with a snapshot.
 */
package com.evrenia.hassalarm

import android.app.Application
import android.content.Context
import androidx.lifecycle.AndroidViewModel
import kotlinx.coroutines.flow.MutableStateFlow

// Holds the connection settings that EditConnectionScreen edits; they are stored in
// SharedPreferences by save().
class EditConnectionViewModel(application: Application) : AndroidViewModel(application) {
    private val preferences = application.getSharedPreferences("connection", Context.MODE_PRIVATE)

    val host = MutableStateFlow(preferences.getString("host", "")!!)
    val token = MutableStateFlow(preferences.getString("token", "")!!)
    val entityId = MutableStateFlow(preferences.getString("entityId", "")!!)
    /**
     * valueOf throws if the stored name matches no AccessType constant, so renaming a constant
     * breaks saved settings.
     */
    val accessType = MutableStateFlow(
        AccessType.valueOf(preferences.getString("accessType", AccessType.LONG_LIVED_TOKEN.name)!!)
    )
    val isEntityLegacy = MutableStateFlow(preferences.getBoolean("isEntityLegacy", false))

    private fun values() = listOf(host.value, token.value, entityId.value, accessType.value, isEntityLegacy.value)

    /**
     * Declared after the flows so that values() sees them initialized; save() takes it again.
     */
    private var saved = values()

    /**
     * Compares by value, so an undone edit counts as clean: host "" typed to "a" is dirty, and
     * erased back to "" it is not.
     */
    val isDirty: Boolean
        get() = values() != saved

    fun save() {
        preferences.edit()
            .putString("host", host.value)
            .putString("token", token.value)
            .putString("entityId", entityId.value)
            .putString("accessType", accessType.value.name)
            .putBoolean("isEntityLegacy", isEntityLegacy.value)
            .apply()
        saved = values()
    }
}
