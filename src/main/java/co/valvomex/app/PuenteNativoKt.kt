/*
 * Decodes a JSON envelope with id, accion and params, dispatches it to AccionesDelPuente and
 * always returns a JSON string with id, ok and either datos or error. Unparseable text, a missing
 * action, unknown actions or settings, and exceptions thrown inside an action all become
 * rejections, so the caller never gets an exception from here.
 */
@file:JvmName("PuenteNativoKt")

package co.valvomex.app

import org.json.JSONObject

/**
 * Qué ajustes puede abrir el puente; uno que no esté acá se rechaza:
 *
 * - `app`: la ficha de Zenit en los ajustes.
 * - `bateria`: la optimización de batería.
 * - `ubicacion`: la ubicación.
 * - `notificaciones`: las notificaciones de Zenit.
 */
val AJUSTES_DEL_PUENTE = setOf("app", "bateria", "ubicacion", "notificaciones")

/**
 * Decodifica un mensaje del puente, lo despacha y devuelve la respuesta en JSON.
 */
fun responder(texto: String, acciones: AccionesDelPuente): String {
    // Un mensaje que no se entiende se RECHAZA, no se ignora.
    val sobre = runCatching { JSONObject(texto) }.getOrNull()
        ?: return rechazo(null, "El mensaje no es JSON.")
    // Only a string or number id is echoed back; for example {"id":true,"accion":"estado"} still
    // succeeds but replies with id null.
    val id = sobre.opt("id").let { if (it is String || it is Number) it else null }
    val accion = sobre.opt("accion") as? String
        ?: return rechazo(id, "Falta la acción.")
    val params = sobre.optJSONObject("params") ?: JSONObject()

    return runCatching {
        when (accion) {
            "identidad" -> exito(id, acciones.identidad())
            "estado" -> exito(id, acciones.estado())
            "pedir_exencion_bateria" -> exito(
                id, JSONObject().put("abierto", acciones.pedirExencionDeBateria()),
            )
            "abrir_ajuste" -> {
                val cual = params.opt("cual") as? String
                // The whitelist is checked before abrirAjuste is called, so an unknown or missing
                // value is rejected with the request's id and never reaches the phone code.
                if (cual == null || cual !in AJUSTES_DEL_PUENTE) rechazo(id, "Ajuste desconocido.")
                else exito(
                    id,
                    JSONObject().put("abierto", acciones.abrirAjuste(cual)),
                )
            }
            else -> rechazo(id, "Acción desconocida.")
        }
    }.getOrElse { rechazo(id, "No se pudo completar la acción.") }
}

private fun exito(id: Any?, datos: JSONObject): String =
    JSONObject().put("id", id ?: JSONObject.NULL).put("ok", true)
        .put("datos", datos).toString()

internal fun rechazo(id: Any?, error: String): String =
    JSONObject().put("id", id ?: JSONObject.NULL).put("ok", false)
        .put("error", error).toString()
