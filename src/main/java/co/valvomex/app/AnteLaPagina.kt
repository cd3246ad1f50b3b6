package co.valvomex.app

/**
 * Qué hacer ante una página que no salió lista; lo decide
 * [decidirAnteLaPagina].
 */
enum class AnteLaPagina {
    /** No hacer nada (seguir a la espera). */
    NADA,
    /** La página está pintada. */
    LISTA,
    /** Avisar al usuario. */
    AVISAR,
    /** Dar el siguiente reintento de la carga. */
    REINTENTAR,
    /** Sin red: la página no es alcanzable. */
    SIN_SENAL,
    /**
     * La página sigue sin responder al sondeo: hay que recrear el
     * visor entero.
     */
    RECREAR,
}
