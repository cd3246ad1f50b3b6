package co.valvomex.app.data

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Un registro hecho sin conexión, esperando subir.
 */
@Entity(tableName = "offline_records")
data class OfflineRecord(
    @PrimaryKey val clientId: String,
    val userId: String,
    val type: String,                 // marcacion | novedad | inventario | supervisor_visit | manager_visit
    val createdAt: String,            // sello de creación del registro
    val payloadJson: String,          // cuerpo del registro en JSON
    val mediaLocalPaths: String = "", // rutas a los archivos, separadas por |
    val status: String = STATUS_PENDING,
    val errorMessage: String? = null,
    val capturedAtMillis: Long = System.currentTimeMillis()
) {
    /**
     * A blank string gives an empty list, whereas split alone would return one empty path.
     */
    fun mediaList(): List<String> =
        if (mediaLocalPaths.isBlank()) emptyList() else mediaLocalPaths.split("|")

    companion object {
        // OfflineRecordDao queries match these status values as literals, so renaming one means
        // changing those queries too.
        const val STATUS_PENDING = "pending"
        const val STATUS_SYNCED = "synced"
        const val STATUS_ERROR = "error"

        // The type strings are stored as-is in the type column, so changing one leaves older rows
        // with the old value.
        const val TYPE_MARCACION = "marcacion"
        const val TYPE_NOVEDAD = "novedad"
        const val TYPE_INVENTARIO = "inventario"
        const val TYPE_SUPERVISOR_VISIT = "supervisor_visit"
        const val TYPE_MANAGER_VISIT = "manager_visit"
    }
}
