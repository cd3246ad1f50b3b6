/*
 * Holds the app configuration as a tree of data classes with read-only properties: feature
 * switches, which roles collect and how often, upload-lane timing, and location-tracking
 * parameters. FABRICA is the built-in fallback instance. Because these are data classes, variants
 * can be made with copy and compared by value.
 */
package co.valvomex.app.config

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
