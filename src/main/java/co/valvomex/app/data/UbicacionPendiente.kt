package co.valvomex.app.data

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Un reporte de ubicación encolado, esperando subir.
 */
@Entity(tableName = "ubicaciones_pendientes")
data class UbicacionPendiente(
    @PrimaryKey val id: String,
    val userId: String,
    /** Instante de captura en ISO 8601. */
    val capturedAtIso: String,
    val lat: Double,
    val lng: Double,
    val precisionM: Double? = null,
    val velocidadMps: Double? = null,
    /** Si la ubicación se reportó como simulada. */
    val esSimulada: Boolean = false,
    val bateriaPct: Int? = null,
    val dispositivo: String? = null,
    /** Instante de captura en milisegundos; ordena la subida y la poda. */
    val capturedAtMillis: Long,
)
