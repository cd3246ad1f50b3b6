package co.valvomex.app.telemetria

/**
 * Topes de la cola de eventos, usados al partir lotes ([partirEnLotes]) y al recortar
 * trazas ([cortarTraza]).
 */
object LimitesEventos {
    /** Techo de bytes del cuerpo de un lote (1 MiB). */
    const val BYTES_POR_LOTE = 1_048_576
    /** Tope de eventos por lote. */
    const val EVENTOS_POR_LOTE = 200
    /** Tope en bytes estimados de la traza de un evento (32 KiB). */
    const val TRAZA_BYTES = 32_768
}
