/*
 * Declares the Room database for Publish rows and hands out one instance per process; get checks
 * instance both outside and inside the lock, so concurrent first calls build it only once.
 */
package com.evrenia.hassalarm.history

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

@Database(entities = [Publish::class], version = 1)
abstract class HistoryDatabase : RoomDatabase() {
    abstract fun publishDao(): PublishDao

    companion object {
        @Volatile
        private var instance: HistoryDatabase? = null

        // The one database of the process, opened on the file "history".
        fun get(context: Context): HistoryDatabase = instance ?: synchronized(this) {
            // applicationContext keeps the process-long instance from holding an activity.
            instance ?: Room.databaseBuilder(context.applicationContext, HistoryDatabase::class.java, "history")
                .build()
                .also { instance = it }
        }
    }
}
