/*
 * Provides the one Room database that holds the telemetry queue. It is built lazily on the first
 * get and shared by every caller through its eventos DAO.
 */
package co.valvomex.app.telemetria

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

/** Base local de la telemetría (Room). */
@Database(entities = [EventoPendiente::class], version = 1, exportSchema = false)
abstract class TelemetriaDatabase : RoomDatabase() {
    abstract fun eventos(): EventoDao

    companion object {
        const val ARCHIVO = "telemetria.db"

        @Volatile
        private var INSTANCE: TelemetriaDatabase? = null

        /**
         * Double-checked locking: the volatile field lets the fast path skip the lock, and the
         * second null check inside synchronized stops two threads from building separate
         * instances.
         */
        fun get(context: Context): TelemetriaDatabase =
            INSTANCE ?: synchronized(this) {
                // The application context keeps the singleton from holding an Activity. On a
                // schema version mismatch, the builder drops and recreates the database, which
                // discards any queued events.
                INSTANCE ?: Room.databaseBuilder(
                    context.applicationContext,
                    TelemetriaDatabase::class.java,
                    ARCHIVO,
                )
                    .fallbackToDestructiveMigration()
                    .build()
                    .also { INSTANCE = it }
            }
    }
}
