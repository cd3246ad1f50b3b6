/*
 * Bounds, inclusive at both ends, for each remote numeric parameter; entero in ConfigApk.kt checks
 * values against them before accepting server data.
 */
package co.valvomex.app.config

/**
 * Rangos ACOTADOS de cada parámetro numérico remoto.
 *
 * Un valor fuera de rango no entra: el campo cae a su valor de fábrica.
 */
object RangosApk {
    val latidoMin = 5..60
    val watchdogS = 8..60
    val reintentosAuto = 0..3
    val esperaReintentoS = 5..120
    val chequeoS = 5..60
    val intervaloS = 30..300
    val intervaloMinimoS = 15..300
    val distanciaMinimaM = 10..200
    val intervaloForzadoS = 60..900
    val drenajeS = 60..1800
}
