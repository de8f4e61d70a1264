/*
 * id sits outside the constructor, so equals, hashCode and copy ignore it; 0 lets Room assign one
 * on insert.
 */
package com.evrenia.hassalarm.history

import androidx.room.Entity
import androidx.room.PrimaryKey

// One sending of the next alarm to the home server.
@Entity
data class Publish(
    val timestamp: Long,
    val successful: Boolean,
    val triggerTimestamp: Long?,
    val errorMessage: String?,
    val creatorPackage: String?
) {
    @PrimaryKey(autoGenerate = true)
    var id: Long = 0
}
