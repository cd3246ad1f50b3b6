package co.valvomex.app

/**
 * Qué dijo el sondeo que hay en pantalla — el veredicto que leyó
 * [leerPintado].
 */
enum class Pintado { PINTADA, EN_BLANCO, SIN_RESPUESTA }
