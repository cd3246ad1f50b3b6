/*
 * Room access to the evento_pendiente queue. It inserts events, reads them in batches per user in
 * ascending id order, and deletes them by id. It also trims the table by user, total count, type
 * or age.
 */
package co.valvomex.app.telemetria

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query

@Dao
interface EventoDao {

    @Insert
    suspend fun encolar(evento: EventoPendiente)

    @Query("SELECT * FROM evento_pendiente WHERE usuario_id = :usuarioId ORDER BY id ASC LIMIT :limite")
    suspend fun siguienteTanda(usuarioId: String, limite: Int): List<EventoPendiente>

    @Query("DELETE FROM evento_pendiente WHERE id IN (:ids)")
    suspend fun borrar(ids: List<String>)

    /**
     * Afterwards only usuarioId's rows remain in the table.
     */
    @Query("DELETE FROM evento_pendiente WHERE usuario_id != :usuarioId")
    suspend fun borrarDeOtrosUsuarios(usuarioId: String)

    @Query("SELECT COUNT(*) FROM evento_pendiente")
    suspend fun total(): Int

    @Query(
        "DELETE FROM evento_pendiente WHERE id IN " +
            "(SELECT id FROM evento_pendiente WHERE tipo = :tipo ORDER BY id ASC LIMIT :n)",
    )
    /**
     * Removes the n rows of one tipo with the lowest ids. Rows of other types are kept, and n of 0
     * removes nothing.
     */
    suspend fun descartarMasViejos(tipo: String, n: Int)

    @Query("DELETE FROM evento_pendiente WHERE id IN (SELECT id FROM evento_pendiente ORDER BY id ASC LIMIT :n)")
    suspend fun descartarMasViejosDeTodos(n: Int)

    /**
     * The comparison is strict, so a row queued exactly at anteriorA stays.
     */
    @Query("DELETE FROM evento_pendiente WHERE encolado_at < :anteriorA")
    suspend fun podar(anteriorA: Long)

    @Query("DELETE FROM evento_pendiente")
    suspend fun borrarTodo()
}
