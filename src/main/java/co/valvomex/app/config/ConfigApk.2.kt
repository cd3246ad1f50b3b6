/*
 * Turns a remote JSON document into a fully resolved configuration for the app, where every field
 * is either a valid server value or its factory default. esConfiguracion decides whether a JSON
 * counts as configuration at all, and leerConfig then resolves it one section at a time. Within a
 * section, each field is resolved on its own by three private readers: booleano, entero and
 * textos. The numeric ranges come from RangosApk and the defaults from ConfigApk.FABRICA. A
 * missing section, a wrong type or an out-of-range number never fails; it only swaps in the
 * factory value for the fields it affects.
 */
package co.valvomex.app.config

import org.json.JSONArray
import org.json.JSONObject
import kotlin.math.abs
import kotlin.math.floor

/**
 * Configuración efectiva de la APK: cada campo YA está resuelto
 * (valor del servidor si vino y es válido, valor de fábrica si no).
 */
data class ConfigApk(
    /** Versión lógica publicada; solo para mostrarla y para diagnosticar. */
    val configVersion: String,
    val interruptores: Interruptores,
    val recoleccion: Recoleccion,
    val carga: Carga,
    val ubicacion: Ubicacion,
) {
    /**
     * Feature switches; each is taken from the server only when it arrives as a real JSON boolean.
     */
    data class Interruptores(
        val cierres: Boolean,
        val estado: Boolean,
        val eventos: Boolean,
        val watchdogV2: Boolean,
        val rondaPorteria: Boolean,
        val puenteV2: Boolean,
        val cargaWeb: Boolean,
    )

    /**
     * The roles set is replaced as a whole when the server sends an array; latidoMin must fall
     * within RangosApk.latidoMin (5..60).
     */
    data class Recoleccion(
        val roles: Set<String>,
        val latidoMin: Int,
    )

    /**
     * Every field must fall within its matching RangosApk range, otherwise the factory value
     * applies.
     */
    data class Carga(
        val watchdogS: Int,
        val reintentosAuto: Int,
        val esperaReintentoS: Int,
        val chequeoS: Int,
    )

    /**
     * Every field must fall within its matching RangosApk range; the defaults already satisfy
     * them, e.g. intervaloS 60 sits in 30..300.
     */
    data class Ubicacion(
        val intervaloS: Int,
        val intervaloMinimoS: Int,
        val distanciaMinimaM: Int,
        val intervaloForzadoS: Int,
        val drenajeS: Int,
    )

    companion object {
        /** El último recurso: los valores que la APK trae desde su construcción. */
        val FABRICA = ConfigApk(
            configVersion = "fabrica",
            interruptores = Interruptores(
                cierres = true,
                estado = true,
                eventos = true,
                watchdogV2 = false,
                rondaPorteria = false,
                puenteV2 = false,
                cargaWeb = false,
            ),
            recoleccion = Recoleccion(
                roles = setOf("porteria"),
                latidoMin = 15,
            ),
            carga = Carga(
                watchdogS = 15,
                reintentosAuto = 2,
                esperaReintentoS = 20,
                chequeoS = 15,
            ),
            ubicacion = Ubicacion(
                intervaloS = 60,
                intervaloMinimoS = 45,
                distanciaMinimaM = 25,
                intervaloForzadoS = 300,
                drenajeS = 300,
            ),
        )
    }
}

/** Un JSON es configuración solo si trae un `config_version` de texto no vacío. */
fun esConfiguracion(json: JSONObject?): Boolean =
    (json?.opt("config_version") as? String)?.isNotBlank() == true

/** Resuelve cada campo contra su rango; lo ausente o inválido cae al valor de fábrica. */
fun leerConfig(json: JSONObject?): ConfigApk {
    // leerConfig itself does not require config_version; callers check esConfiguracion before
    // calling it.
    if (json == null) return ConfigApk.FABRICA
    val fabrica = ConfigApk.FABRICA
    // optJSONObject yields null for a missing section or one that is not an object, and the
    // nullable receivers of the readers below then return factory values for every field.
    val interruptores = json.optJSONObject("interruptores")
    val recoleccion = json.optJSONObject("recoleccion")
    val carga = json.optJSONObject("carga")
    val ubicacion = json.optJSONObject("ubicacion")
    // The version is trimmed and cut to 40 characters, so "  v12  " becomes "v12". A blank or
    // non-text value becomes "desconocida".
    val version = (json.opt("config_version") as? String)
        ?.trim()
        ?.takeIf { it.isNotEmpty() }
        ?.take(40)
        ?: "desconocida"
    return ConfigApk(
        configVersion = version,
        interruptores = ConfigApk.Interruptores(
            cierres = interruptores.booleano("cierres", fabrica.interruptores.cierres),
            estado = interruptores.booleano("estado", fabrica.interruptores.estado),
            eventos = interruptores.booleano("eventos", fabrica.interruptores.eventos),
            watchdogV2 = interruptores.booleano("watchdog_v2", fabrica.interruptores.watchdogV2),
            rondaPorteria = interruptores.booleano("ronda_porteria", fabrica.interruptores.rondaPorteria),
            puenteV2 = interruptores.booleano("puente_v2", fabrica.interruptores.puenteV2),
            cargaWeb = interruptores.booleano("carga_web", fabrica.interruptores.cargaWeb),
        ),
        recoleccion = ConfigApk.Recoleccion(
            roles = recoleccion.textos("roles") ?: fabrica.recoleccion.roles,
            latidoMin = recoleccion.entero("latido_min", RangosApk.latidoMin, fabrica.recoleccion.latidoMin),
        ),
        carga = ConfigApk.Carga(
            watchdogS = carga.entero("watchdog_s", RangosApk.watchdogS, fabrica.carga.watchdogS),
            reintentosAuto = carga.entero("reintentos_auto", RangosApk.reintentosAuto, fabrica.carga.reintentosAuto),
            esperaReintentoS = carga.entero(
                "espera_reintento_s", RangosApk.esperaReintentoS, fabrica.carga.esperaReintentoS
            ),
            chequeoS = carga.entero("chequeo_s", RangosApk.chequeoS, fabrica.carga.chequeoS),
        ),
        ubicacion = ConfigApk.Ubicacion(
            intervaloS = ubicacion.entero("intervalo_s", RangosApk.intervaloS, fabrica.ubicacion.intervaloS),
            intervaloMinimoS = ubicacion.entero(
                "intervalo_minimo_s", RangosApk.intervaloMinimoS, fabrica.ubicacion.intervaloMinimoS
            ),
            distanciaMinimaM = ubicacion.entero(
                "distancia_minima_m", RangosApk.distanciaMinimaM, fabrica.ubicacion.distanciaMinimaM
            ),
            intervaloForzadoS = ubicacion.entero(
                "intervalo_forzado_s", RangosApk.intervaloForzadoS, fabrica.ubicacion.intervaloForzadoS
            ),
            drenajeS = ubicacion.entero("drenaje_s", RangosApk.drenajeS, fabrica.ubicacion.drenajeS),
        ),
    )
}

/**
 * Only a JSON boolean is accepted: "true" as text or 1 as a number falls back to the factory
 * value.
 */
private fun JSONObject?.booleano(campo: String, fabrica: Boolean): Boolean =
    (this?.opt(campo) as? Boolean) ?: fabrica

/**
 * Accepts Int and Long directly, and any other Number only if it is integral, for example 20.0
 * gives 20 while 20.5 gives the factory value. Text such as "20" is never parsed. The result must
 * also lie in the given range, so reintentos_auto 4 yields the factory 2.
 */
private fun JSONObject?.entero(campo: String, rango: IntRange, fabrica: Int): Int {
    val valor: Long = when (val v = this?.opt(campo)) {
        is Int -> v.toLong()
        is Long -> v
        is Number -> {
            // Solo se aceptan decimales enteros y finitos por debajo de 1e9.
            val d = v.toDouble()
            // The check !(abs(d) < 1e9) also turns NaN away, and it keeps d.toLong() far from Long
            // limits.
            if (d.isInfinite() || d.isNaN() || d != floor(d) || !(abs(d) < 1e9)) return fabrica
            d.toLong()
        }
        else -> return fabrica
    }
    // The range is checked on the Long before toInt. Otherwise a huge Long could wrap into a value
    // that looks valid.
    return if (valor >= rango.first && valor <= rango.last) valor.toInt() else fabrica
}

private fun JSONObject?.textos(campo: String): Set<String>? {
    // Returns null for a missing or non-array field so the caller keeps the factory set. An empty
    // array gives an empty set, and non-string entries are dropped, e.g. ["porteria", 3] gives
    // {"porteria"}.
    val array = this?.opt(campo) as? JSONArray ?: return null
    return (0 until array.length()).mapNotNull { array.opt(it) as? String }.toSet()
}
