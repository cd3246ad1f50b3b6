/*
 * Holds the app configuration as a tree of data classes with read-only properties: feature
 * switches, which roles collect and how often, upload-lane timing, and location-tracking
 * parameters. FABRICA is the built-in fallback instance. Because these are data classes, variants
 * can be made with copy and compared by value.
 *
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
 * Configuración de Valvomex. [FABRICA] trae los valores por defecto,
 * usados cuando no hay otra configuración disponible.
 */
data class ConfigApk(
    val configVersion: String,

    val interruptores: Interruptores,
    val recoleccion: Recoleccion,
    val carga: Carga,
    val ubicacion: Ubicacion,
) {
    /** Interruptores de funciones de la app. */
    data class Interruptores(
        val cierres: Boolean,
        val estado: Boolean,
        val eventos: Boolean,
        val watchdogV2: Boolean,
        val rondaPorteria: Boolean,
        val puenteV2: Boolean,
        val cargaWeb: Boolean,
    )

    /** Roles con recolección activa y minutos entre latidos. */
    data class Recoleccion(
        val roles: Set<String>,
        val latidoMin: Int,
    )

    /** Parámetros del carril de carga, en segundos salvo los reintentos. */
    data class Carga(
        val watchdogS: Int,
        val reintentosAuto: Int,
        val esperaReintentoS: Int,
        val chequeoS: Int,
    )

    /** Parámetros del rastreo de ubicación. */
    data class Ubicacion(
        /** Intervalo entre lecturas de ubicación, en segundos. */
        val intervaloS: Int,

        /** Intervalo mínimo entre dos lecturas, en segundos. */
        val intervaloMinimoS: Int,

        /** Distancia mínima entre lecturas, en metros. */
        val distanciaMinimaM: Int,

        /** Tiempo máximo sin lectura antes de forzar una, en segundos. */
        val intervaloForzadoS: Int,

        /** Cada cuánto drenar la cola local, en segundos. */
        val drenajeS: Int,
    )

    /**
     * These compile-time labels give configVersion known values. FABRICA carries
     * VERSION_DE_FABRICA, so comparing configVersion against it shows whether the defaults are in
     * effect.
     */
    companion object {
        const val VERSION_DESCONOCIDA: String = "desconocida"
        const val VERSION_DE_FABRICA: String = "fabrica"

        /**
         * Every switch is on, and only the supervisor role collects, with a heartbeat every 15
         * minutes. The upload lane uses a 12 s watchdog, one automatic retry after a 20 s wait,
         * and a check every 15 s. Location is read every 60 s, no more often than every 30 s, with
         * a 25 m minimum distance and a forced fix after 120 s. The local queue drains every 300
         * s.
         */
        val FABRICA: ConfigApk = ConfigApk(
            configVersion = VERSION_DE_FABRICA,
            interruptores = Interruptores(
                cierres = true,
                estado = true,
                eventos = true,
                watchdogV2 = true,
                rondaPorteria = true,
                puenteV2 = true,
                cargaWeb = true,
            ),
            recoleccion = Recoleccion(
                roles = setOf("supervisor"),
                latidoMin = 15,
            ),
            carga = Carga(
                watchdogS = 12,
                reintentosAuto = 1,
                esperaReintentoS = 20,
                chequeoS = 15,
            ),
            ubicacion = Ubicacion(
                intervaloS = 60,
                intervaloMinimoS = 30,
                distanciaMinimaM = 25,
                intervaloForzadoS = 120,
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
        ?: ConfigApk.VERSION_DESCONOCIDA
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
 * also lie in the given range, so reintentos_auto 4 yields the factory 1.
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
