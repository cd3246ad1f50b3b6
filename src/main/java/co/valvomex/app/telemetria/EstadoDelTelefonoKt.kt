/*
 * Produces a stable text signature of a captured state. Two snapshots that differ only in battery
 * level, charging or network give the same string.
 */
@file:JvmName("EstadoDelTelefonoKt")

package co.valvomex.app.telemetria

import org.json.JSONObject

/**
 * Firma canónica del estado. Se excluyen el nivel y la carga de la batería y
 * la red; todo lo demás entra en la firma.
 */
fun firmaDelEstado(estado: JSONObject): String {
    // Going through text builds a separate copy, so the removals never change the caller's object.
    val copia = JSONObject(estado.toString())
    copia.optJSONObject("bateria")?.let {
        it.remove("nivel")
        it.remove("cargando")
    }
    copia.remove("red")
    return canonico(copia)
}

/**
 * Texto canónico de un valor: las claves de cada objeto van ordenadas, así el
 * orden en que se cargaron no cambia la firma.
 */
private fun canonico(v: Any?): String = when (v) {
    is JSONObject -> v.keys().asSequence().sorted()
        .joinToString(",", "{", "}") { "\"$it\":${canonico(v.opt(it))}" }
    // Kotlin null and JSONObject.NULL both print as null. Sorting keys turns {"b":1,"a":"x"} into
    // {"a":"x","b":1}.
    null, JSONObject.NULL -> "null"
    is String -> JSONObject.quote(v)
    else -> v.toString()
}
