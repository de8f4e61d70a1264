/*
 * Works on the process-wide database, which is cleared before each test; since equals ignores id,
 * rows read back compare equal to the objects inserted.
 */
package com.evrenia.hassalarm.history

import android.database.sqlite.SQLiteConstraintException
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertThrows
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HistoryDatabaseTest {
    private val dao = HistoryDatabase.get(ApplicationProvider.getApplicationContext()).publishDao()
    private val old = Publish(1000, true, 5000, null, "com.example.clock")
    private val new = Publish(2000, false, null, "HTTP 401", null)

    // The database is one for the process, so it outlives each test.
    @Before
    fun clear() = runBlocking { dao.deleteAll() }

    @Test
    fun insertAllAssignsIdsAndRollsBackOnADuplicateId() = runBlocking {
        dao.insertAll(old)
        val id = dao.getAll().first().single().id
        assertNotEquals(0L, id)
        val duplicate = Publish(3000, true, null, null, null).apply { this.id = id }
        // new is valid, but duplicate reuses old's id, so the whole call throws and the
        // transaction leaves only old.
        assertThrows(SQLiteConstraintException::class.java) { runBlocking { dao.insertAll(new, duplicate) } }
        assertEquals(listOf(old), dao.getAll().first())
    }

    @Test
    fun getAllListsNewestFirstAndFollowsInsertsAndDeleteAll() = runBlocking {
        val emissions = Channel<List<Publish>>(Channel.UNLIMITED)
        // Collects on another dispatcher so that emissions arrive while this thread inserts; the
        // unlimited channel keeps each one for a later receive.
        val collector = launch(Dispatchers.Default) { dao.getAll().collect { emissions.send(it) } }
        assertEquals(emptyList<Publish>(), emissions.receive())
        dao.insertAll(old, new)
        // new comes first, as its timestamp 2000 is above 1000.
        assertEquals(listOf(new, old), emissions.receive())
        dao.deleteAll()
        assertEquals(emptyList<Publish>(), emissions.receive())
        // runBlocking waits for its children, so the endless collection must be cancelled to let
        // the test end.
        collector.cancel()
    }
}
