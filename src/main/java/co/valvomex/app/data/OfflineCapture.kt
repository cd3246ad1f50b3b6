package co.valvomex.app.data

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject
import java.time.Instant
import java.util.UUID

/**
 * Recolector offline: captura reportes sin red y los deja en la cola local.
 *
 * Cada guardado toma la identidad de la sesión local cacheada (offline, sin red).
 */
class OfflineCapture(context: Context) {

    private val appContext = context.applicationContext
    private val dao = OfflineDatabase.get(appContext).records()
    private val session = SessionStore(appContext)

    /** Guarda una novedad capturada offline. [photoPaths] son rutas de fotos en disco. */
    suspend fun saveNovedad(description: String, photoPaths: List<String>) {
        // Without a cached profile nothing is queued and NoSessionException propagates to the
        // caller.
        val profile = session.profile() ?: throw NoSessionException()
        val data = JSONObject()
            .put("description", description)
            .put("site_id", profile.siteId)
        insert(OfflineRecord.TYPE_NOVEDAD, data, photoPaths, profile.id)
    }

    /**
     * Guarda un inventario/revisión vehicular capturado offline.
     * Las [photoPaths] son rutas de fotos en disco (igual que saveNovedad).
     */
    suspend fun saveInventario(
        plate: String,
        vehiculo: String,
        ubicacion: String,
        observaciones: String,
        conNovedad: Boolean,
        novedadDescripcion: String,
        photoPaths: List<String>,
    ) {
        val profile = session.profile() ?: throw NoSessionException()
        val data = JSONObject()
            .put("plate_number", plate)
            .put("driver_name", vehiculo)
            .put("destination", ubicacion)
            .put("cargo_description", observaciones.ifBlank { null })
            .put("has_damage", conNovedad)
            .put("site_id", profile.siteId)
        // novedadDescripcion is ignored unless conNovedad is true.
        if (conNovedad) data.put("vehicle_condition", novedadDescripcion)
        insert(OfflineRecord.TYPE_INVENTARIO, data, photoPaths, profile.id)
    }

    /**
     * Guarda una marcación de checkpoint capturada offline.
     * Solo necesita el [qrToken] escaneado.
     */
    suspend fun saveMarcacion(qrToken: String) {
        val profile = session.profile() ?: throw NoSessionException()
        // A marcación stores only the token: no site_id and no photos.
        val data = JSONObject().put("qr_token", qrToken)
        insert(OfflineRecord.TYPE_MARCACION, data, emptyList(), profile.id)
    }

    /**
     * Guarda una visita de Supervisor completa (check-in + revista + check-out)
     * como UNA sola entrada en cola. [checkInAtIso] se usa tal cual.
     */
    suspend fun saveSupervisorVisit(
        siteId: String,
        checkInAtIso: String,
        revista: JSONObject,
    ) {
        val profile = session.profile() ?: throw NoSessionException()
        val data = JSONObject()
            .put("site_id", siteId)
            .put("check_in_at", checkInAtIso)
            .put("check_out_at", Instant.now().toString()) // momento de guardar
            .put("revista", revista)
        insert(OfflineRecord.TYPE_SUPERVISOR_VISIT, data, emptyList(), profile.id)
    }

    /**
     * Guarda una visita de Gerente como una sola entrada en cola.
     * Los campos de texto en blanco se omiten; los demás se guardan recortados.
     */
    suspend fun saveManagerVisit(
        siteId: String,
        checkInAtIso: String,
        visitType: String,
        attendedByName: String,
        attendedByRole: String,
        topics: String,
        rating: Int?,
        nextVisitDate: String?,
        actaFinal: String,
        compromisos: List<String>,
    ) {
        val profile = session.profile() ?: throw NoSessionException()
        val data = JSONObject()
            .put("site_id", siteId)
            .put("check_in_at", checkInAtIso)
            .put("check_out_at", Instant.now().toString()) // momento de guardar
            .put("visit_type", visitType)
            .also { if (attendedByName.isNotBlank()) it.put("attended_by_name", attendedByName.trim()) }
            .also { if (attendedByRole.isNotBlank()) it.put("attended_by_role", attendedByRole.trim()) }
            .also { if (topics.isNotBlank()) it.put("topics", topics.trim()) }
            .also { if (rating != null) it.put("rating", rating) }
            .also { if (!nextVisitDate.isNullOrBlank()) it.put("next_visit_date", nextVisitDate) }
            .also { if (actaFinal.isNotBlank()) it.put("acta_final", actaFinal.trim()) }
        // Compromisos capturados como lista {description}.
        if (compromisos.isNotEmpty()) {
            val arr = JSONArray()
            // Entries are stored as given, untrimmed, and blank ones are kept.
            compromisos.forEach { c -> arr.put(JSONObject().put("description", c)) }
            data.put("compromisos", arr)
        }
        insert(OfflineRecord.TYPE_MANAGER_VISIT, data, emptyList(), profile.id)
    }

    /**
     * Every call draws a fresh random UUID, so saving the same capture twice queues two records.
     */
    private suspend fun insert(type: String, data: JSONObject, media: List<String>, userId: String) {
        dao.upsert(
            OfflineRecord(
                clientId = UUID.randomUUID().toString(),
                userId = userId,
                type = type,
                createdAt = Instant.now().toString(),
                payloadJson = data.toString(),
                mediaLocalPaths = media.joinToString("|"),
            )
        )
    }

    class NoSessionException : Exception("No hay sesión cacheada. Inicia sesión online primero.")
}
