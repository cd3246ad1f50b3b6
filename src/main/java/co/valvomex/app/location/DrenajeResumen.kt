package co.valvomex.app.location

/**
 * Conteos de lo que el drenaje resolvió en una corrida: `subidas`, `rechazadas` y `pendientes`.
 */
data class DrenajeResumen(val subidas: Int, val rechazadas: Int, val pendientes: Int)
