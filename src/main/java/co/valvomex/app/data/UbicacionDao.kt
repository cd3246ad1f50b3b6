/*
 * Room access to the queue of location reports waiting to upload, filtered by userId and ordered
 * by capturedAtMillis. Rows are added with encolar, read in capture-ordered batches with
 * siguienteTanda, and removed by id with borrar once sent; borrarDeOtrosUsuarios and podar trim
 * the queue by owner and by age.
 */
package co.valvomex.app.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query

@Dao
interface UbicacionDao {
    /**
     * A plain insert with Room's default conflict strategy, so a row whose id already exists makes
     * the insert fail.
     */
    @Insert
    suspend fun encolar(ubicacion: UbicacionPendiente)

    /** Tanda a subir, en orden de captura. */
    @Query("SELECT * FROM ubicaciones_pendientes WHERE userId = :userId ORDER BY capturedAtMillis ASC LIMIT :limite")
    suspend fun siguienteTanda(userId: String, limite: Int): List<UbicacionPendiente>

    /** Última captura de la cola del usuario (null si la cola está vacía). */
    @Query("SELECT * FROM ubicaciones_pendientes WHERE userId = :userId ORDER BY capturedAtMillis DESC LIMIT 1")
    suspend fun ultima(userId: String): UbicacionPendiente?

    @Query("DELETE FROM ubicaciones_pendientes WHERE id IN (:ids)")
    suspend fun borrar(ids: List<String>)

    /** Ubicaciones de un usuario ajeno (otro logueo) no se mezclan con las propias. */
    @Query("DELETE FROM ubicaciones_pendientes WHERE userId != :userId")
    suspend fun borrarDeOtrosUsuarios(userId: String)

    /** Descarta las capturas anteriores a `anteriorA`. */
    @Query("DELETE FROM ubicaciones_pendientes WHERE capturedAtMillis < :anteriorA")
    suspend fun podar(anteriorA: Long)

    @Query("SELECT COUNT(*) FROM ubicaciones_pendientes WHERE userId = :userId")
    suspend fun pendientes(userId: String): Int
}
