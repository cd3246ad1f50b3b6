/*
 * Turns queued events into JSON and decides what happens to the queue after an upload.
 * bytesJsonEscapado and cortarTraza share pesoDe, so both measure escaped size the same way
 * without serializing. partirEnLotes splits events into contiguous index ranges, and eventoJson
 * builds each event's object. accionAnte then maps the response code to delete, split or keep.
 */
package co.valvomex.app.telemetria

import java.time.Instant
import org.json.JSONObject

/**
 * Instant.toString yields ISO-8601 in UTC with a trailing Z, e.g. 0 gives 1970-01-01T00:00:00Z.
 */
fun isoUtc(millis: Long): String = Instant.ofEpochMilli(millis).toString()

/**
 * Bytes UTF-8 estimados que ocupa [s] tras el escapado JSON: `" \ \b \f \n \r \t` pesan 2,
 * los controles < 0x20 y los sustitutos sueltos 6 (`\uXXXX`), un par sustituto válido 4 y el
 * resto su largo en UTF-8 (1-3 bytes). Sirve para partir lotes por tamaño sin serializar por evento.
 */
fun bytesJsonEscapado(s: String): Int {
    var n = 0; var i = 0
    while (i < s.length) {
        val c = s[i]
        // A valid pair counts 4 and skips both chars, while a lone surrogate falls through to
        // pesoDe and counts 6.
        if (c.isHighSurrogate() && i + 1 < s.length && s[i + 1].isLowSurrogate()) { n += 4; i += 2; continue }
        n += pesoDe(c); i++
    }
    return n
}

private fun pesoDe(c: Char): Int {
    if (c == '"' || c == '\\') return 2
    // These short escapes are tested before the generic control check, so '\n' counts 2, not 6.
    if (c == '\b' || c == '\u000C' || c == '\n' || c == '\r' || c == '\t') return 2
    if (c < ' ') return 6
    if (c.isSurrogate()) return 6
    if (c.code < 128) return 1
    return if (c.code < 0x800) 2 else 3
}

/**
 * Devuelve [s] entera si sus bytes estimados (como en [bytesJsonEscapado]) caben en [maxBytes];
 * si no, el prefijo más largo que cabe. El corte nunca parte un par sustituto.
 */
fun cortarTraza(s: String, maxBytes: Int = LimitesEventos.TRAZA_BYTES): String {
    var n = 0
    var i = 0
    while (i < s.length) {
        // Un par sustituto válido (alto + bajo) es un solo code point de 4 bytes y se avanza sobre ambos.
        val par = s[i].isHighSurrogate() && i + 1 < s.length && s[i + 1].isLowSurrogate()
        n += if (par) 4 else pesoDe(s[i])
        // Stops before the char that overflows, e.g. "ab" with maxBytes 1 reaches n=2 at i=1 and
        // returns "a"; a pair that doesn't fit is dropped whole.
        if (n > maxBytes) return s.substring(0, i)
        i += if (par) 2 else 1
    }
    return s // cabe entera
}

/**
 * Parte los eventos en lotes contiguos (rangos de índices) que no superan [maxBytes] de cuerpo
 * ni [maxEventos] eventos. [tamanos] son los bytes de cada evento y [bytesBase] los del envoltorio;
 * se suma 1 por cada coma entre elementos. Un evento que por sí solo excede el techo va en su propio lote.
 */
fun partirEnLotes(
    tamanos: List<Int>,
    bytesBase: Int,
    maxBytes: Int = LimitesEventos.BYTES_POR_LOTE,
    maxEventos: Int = LimitesEventos.EVENTOS_POR_LOTE,
): List<IntRange> {
    val lotes = ArrayList<IntRange>()
    var desde = 0
    var bytes = bytesBase
    for (i in tamanos.indices) {
        val coma = if (i - desde > 0) 1 else 0
        // With bytesBase 2, maxBytes 12 and sizes [5,5,5], the first event gives 7 and each later
        // one would make 13, so the result is 0..0, 1..1, 2..2.
        if (i - desde > 0 && (i - desde >= maxEventos || bytes + coma + tamanos[i] > maxBytes)) {
            lotes.add(desde until i)
            desde = i
            bytes = bytesBase + tamanos[i]
        } else {
            bytes += coma + tamanos[i]
        }
    }
    // Closes the last open batch; empty input yields an empty list.
    if (desde < tamanos.size) lotes.add(desde until tamanos.size)
    return lotes
}

/** Serializa un evento como objeto JSON. */
fun eventoJson(e: EventoPendiente): JSONObject = JSONObject().apply {
    put("id", e.id)
    put("tipo", e.tipo)
    put("ocurrido_at", e.ocurridoIso)
    e.elapsedMs?.let { put("elapsed_ms", it) }
    // Incluir arranques solo cuando vinieron; sin valor no se manda la clave (no se colapsa en 0).
    e.arranques?.let { put("arranques", it) }
    put("usuario_id", e.usuarioId)
    e.versionCode?.let { put("version_code", it) }
    put("config_version", e.configVersion)
    // `datos` va como objeto JSON; si datosJson no es un objeto válido se manda {}.
    put("datos", runCatching { JSONObject(e.datosJson) }.getOrDefault(JSONObject()))
}

/**
 * Qué hacer con la cola tras una respuesta de ingesta: 200 → BORRAR_LOS_RESPONDIDOS,
 * 413 → PARTIR, cualquier otro código o null → CONSERVAR.
 */
fun accionAnte(codigo: Int?): AccionAnteRespuesta = when (codigo) {
    200 -> AccionAnteRespuesta.BORRAR_LOS_RESPONDIDOS
    413 -> AccionAnteRespuesta.PARTIR
    else -> AccionAnteRespuesta.CONSERVAR
}
