package co.valvomex.app

import org.json.JSONObject

/**
 * Lo que el puente puede HACER en el teléfono. Una **interfaz** y no
 * `MainActivity`: así [responder] no depende de la actividad.
 *
 * [AccionesDelTelefono] es la implementación real; vive sobre la actividad
 * porque todo lo que toca es suyo (`startActivity`, el contexto de la app).
 */
interface AccionesDelPuente {
    /** Quién es la app: id de la instalación, versión y teléfono. */
    fun identidad(): JSONObject

    /** El chequeo del teléfono ([EstadoDelTelefono]). */
    fun estado(): JSONObject

    /** Abre un ajuste del teléfono; `false` si no se pudo abrir. */
    fun abrirAjuste(cual: String): Boolean

    /** Pide la exclusión de la optimización de batería; `false` si no se pudo abrir nada. */
    fun pedirExencionDeBateria(): Boolean
}
