/*
 * Declares the queries on offline_records: rows are saved by clientId, read per user oldest
 * capture first, moved between status values, and deleted once synced or by id.
 */
package co.valvomex.app.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface OfflineRecordDao {
    /**
     * An existing clientId is replaced whole, so re-saving a record also overwrites its status and
     * errorMessage.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(record: OfflineRecord)

    /**
     * Error rows come back with pending ones, so failed uploads are retried.
     */
    @Query("SELECT * FROM offline_records WHERE userId = :userId AND status IN ('pending', 'error') ORDER BY capturedAtMillis ASC")
    suspend fun pendingForUser(userId: String): List<OfflineRecord>

    @Query("SELECT COUNT(*) FROM offline_records WHERE userId = :userId AND status = 'pending'")
    suspend fun pendingCount(userId: String): Int

    /**
     * Unlike pendingCount, this counts every user's pending rows and emits again when the table
     * changes.
     */
    @Query("SELECT COUNT(*) FROM offline_records WHERE status = 'pending'")
    fun pendingCountFlow(): Flow<Int>

    @Query("UPDATE offline_records SET status = :status, errorMessage = :error WHERE clientId = :clientId")
    suspend fun updateStatus(clientId: String, status: String, error: String?)

    @Query("DELETE FROM offline_records WHERE status = 'synced'")
    suspend fun clearSynced()

    /** The user's records not yet synced, oldest capture first. */
    @Query("SELECT * FROM offline_records WHERE userId = :userId AND status != 'synced' ORDER BY capturedAtMillis ASC")
    suspend fun listNotSynced(userId: String): List<OfflineRecord>

    @Query("DELETE FROM offline_records WHERE clientId = :clientId")
    suspend fun delete(clientId: String)
}
