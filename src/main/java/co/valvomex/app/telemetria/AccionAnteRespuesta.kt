package co.valvomex.app.telemetria

/**
 * Acción a tomar con un lote de telemetría según la respuesta del servidor.
 */
enum class AccionAnteRespuesta { BORRAR_LOS_RESPONDIDOS, PARTIR, CONSERVAR }
