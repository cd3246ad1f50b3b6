/*
 * Decides which offline menu entries a cached session shows, and reads the post's modulos array
 * that feeds that decision. leerModulos returns null when the field is missing or not an array,
 * and menuOffline then falls back to the post type alone.
 */
package co.valvomex.app.data

import org.json.JSONArray
import org.json.JSONObject

// Módulos que van dentro del puesto.
const val MODULO_INVENTARIO = "inventario"
const val MODULO_MARCACION = "marcacion"

fun menuOffline(
    rol: String?,
    siteId: String?,
    postType: String?,
    modulos: Set<String>?,
    checkpoints: Int,
    rondaPorteria: Boolean,
): MenuOffline {
    // Only a guard with a non-blank siteId has a post; any other role, or a blank site, hides all
    // three entries.
    val puestoEnLinea = rol == "guard" && !siteId.isNullOrBlank()
    if (!puestoEnLinea) return MenuOffline(minuta = false, marcacion = false, inventario = false)
    // Sin ronda de portería o sin `modulos` conocidos: todo se decide por tipo de puesto.
    if (!rondaPorteria || modulos == null) {
        val ronda = postType == "ronda"
        return MenuOffline(minuta = true, marcacion = ronda, inventario = ronda)
    }
    // Example: modulos {marcacion} with checkpoints 0 gives marcacion false and inventario false,
    // while minuta stays true.
    return MenuOffline(
        minuta = true,
        marcacion = MODULO_MARCACION in modulos && checkpoints > 0,
        inventario = MODULO_INVENTARIO in modulos,
    )
}

/** Lee la lista `modulos` del puesto, quedándose con los elementos de texto.
 *  `null` si el campo no viene como arreglo. */
fun leerModulos(site: JSONObject?): Set<String>? {
    val arr = site?.opt("modulos") as? JSONArray ?: return null
    val out = mutableListOf<String>()
    for (i in 0 until arr.length()) {
        (arr.opt(i) as? String)?.let(out::add)
    }
    return out.toSet()
}
