package co.valvomex.app.net

/**
 * Lógica pura del veredicto de la base propia: decide si una respuesta HTTP cuenta como "hay red".
 *
 * Una respuesta cuenta como "hay red" si:
 *  - es un despacho con sentido (2xx/3xx/4xx), y
 *  - en modo v2 ([watchdogV2]) no es 403 ni 429. Sin v2, 403/429 también cuentan como "hay red".
 *
 * 5xx o sin respuesta NO cuentan como "hay red".
 */
internal fun respuestaCuentaComoRed(codigo: Int, watchdogV2: Boolean): Boolean =
    codigo in 200..499 && (
        !watchdogV2 || (codigo != 403 && codigo != 429)
    )
