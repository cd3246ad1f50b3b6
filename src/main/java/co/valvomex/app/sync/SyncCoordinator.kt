/*
 * Runs at most one SyncClient sync at a time on the IO dispatcher, using a shared atomic flag that
 * syncOnce claims before syncing and releases afterwards.
 */
package co.valvomex.app.sync

import android.content.Context
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object SyncCoordinator {
    private val running = AtomicBoolean(false)

    val isRunning: Boolean
        get() = running.get()

    suspend fun syncOnce(context: Context): SyncSummary? = withContext(Dispatchers.IO) {
        // Returns null when another sync is already in progress
        if (!running.compareAndSet(false, true)) return@withContext null
        try {
            SyncClient(context).sync()
        } finally {
            // Cleared in finally so that a sync which throws still frees the flag for later calls.
            running.set(false)
        }
    }
}
