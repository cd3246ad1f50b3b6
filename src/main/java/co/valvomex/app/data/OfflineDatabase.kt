/*
 * Builds the Room database holding offline records and pending locations, and shares one instance
 * whose DAOs reach both tables.
 */
package co.valvomex.app.data

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

/** Base local Room — fuente de verdad offline. */
@Database(
    entities = [OfflineRecord::class, UbicacionPendiente::class],
    version = 3,
    exportSchema = false
)
abstract class OfflineDatabase : RoomDatabase() {
    abstract fun records(): OfflineRecordDao
    abstract fun ubicaciones(): UbicacionDao

    companion object {
        @Volatile private var INSTANCE: OfflineDatabase? = null

        /**
         * Double-checked locking: re-reading the volatile field inside the lock stops two racing
         * first callers from building two databases.
         */
        fun get(context: Context): OfflineDatabase = INSTANCE ?: synchronized(this) {
            INSTANCE ?: Room.databaseBuilder(
                context.applicationContext,
                OfflineDatabase::class.java,
                "zenit_offline.db"
            ).build().also { INSTANCE = it }
        }
    }
}
