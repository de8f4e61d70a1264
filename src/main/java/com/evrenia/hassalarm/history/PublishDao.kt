/*
 * insertAll writes all rows in one transaction and aborts on a duplicate id; getAll emits the full
 * list again, newest first, after every change.
 */
package com.evrenia.hassalarm.history

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface PublishDao {
    @Insert
    suspend fun insertAll(vararg publish: Publish)

    @Query("SELECT * FROM publish ORDER BY timestamp DESC")
    fun getAll(): Flow<List<Publish>>

    @Query("DELETE FROM publish")
    suspend fun deleteAll()
}
