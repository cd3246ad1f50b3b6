/*
 * Turns each paint probe of the page into an action: SCRIPT_PINTADO runs in the page, leerPintado
 * maps its result to Pintado, and decidirAnteLaPagina combines that with load state, reachability
 * and retry counters. The constants and the ConfigApk.Carga times limit how often retries and
 * recreations happen.
 */
@file:JvmName("WatchdogDeCargaKt")

package co.valvomex.app

import co.valvomex.app.config.ConfigApk

/** Lo mínimo que tiene que pasar entre dos recreaciones del visor. */
const val RECREAR_CADA_MS = 10 * 60_000L

/** A partir de tantos sondeos sin respuesta seguidos, recrear el visor. */
const val SIN_RESPUESTA_PARA_RECREAR = 2

/**
 * El sondeo que lee el DOM vivo: devuelve 1 si el body tiene texto o algún
 * elemento visible con tamaño, y 0 si está en blanco o no hay body.
 */
const val SCRIPT_PINTADO =
    "(function(){var b=document.body;if(!b)return 0;" +
    "if((b.innerText||'').trim().length>0)return 1;" +
    "var q=b.querySelectorAll('img,svg,canvas,video,input,textarea,select,button,iframe');" +
    "for(var i=0;i<q.length;i++){var r=q[i].getBoundingClientRect();" +
    "if(r.width>0&&r.height>0)return 1;}return 0;})()"

/** Si toca reintentar solo una página en blanco después de haber avisado. */
fun tocaReintentoAutomatico(
    hechos: Int,
    carga: ConfigApk.Carga,
    msDesdeAviso: Long,
    paginaEnBlanco: Boolean,
): Boolean = paginaEnBlanco && hechos < carga.reintentosAuto &&
    msDesdeAviso >= carga.esperaReintentoS * 1000L

/** Lee el resultado de [SCRIPT_PINTADO]; cualquier otra cosa es que no respondió. */
fun leerPintado(resultado: String?): Pintado = when (resultado?.trim()) {
    "1" -> Pintado.PINTADA
    "0" -> Pintado.EN_BLANCO
    else -> Pintado.SIN_RESPUESTA
}

/** Qué hacer ante el último sondeo de la página. */
fun decidirAnteLaPagina(
    pintado: Pintado,
    cargaEnCurso: Boolean,
    yaPintoEstaCarga: Boolean,
    alcanzable: Boolean,
    hechos: Int,
    carga: ConfigApk.Carga,
    msDesdeUltimoReintento: Long,
    sinRespuestaSeguidas: Int = 1,
    msDesdeUltimaRecreacion: Long = Long.MAX_VALUE,
    msDesdeCargaPedida: Long? = null,
): AnteLaPagina = when {
    // Order matters: a painted page wins over everything, and a load still in progress suppresses
    // every other verdict.
    pintado == Pintado.PINTADA -> AnteLaPagina.LISTA
    cargaEnCurso -> AnteLaPagina.NADA
    pintado == Pintado.SIN_RESPUESTA -> when {
        yaPintoEstaCarga -> AnteLaPagina.NADA
        // Recreation needs two consecutive unanswered probes and ten minutes since the previous
        // one; with the defaults, a single missed probe only warns.
        sinRespuestaSeguidas >= SIN_RESPUESTA_PARA_RECREAR &&
            msDesdeUltimaRecreacion >= RECREAR_CADA_MS -> AnteLaPagina.RECREAR
        else -> AnteLaPagina.AVISAR
    }
    // Página en blanco: se le da el tiempo del watchdog a la carga pedida.
    msDesdeCargaPedida != null && msDesdeCargaPedida < carga.watchdogS * 1000L -> AnteLaPagina.NADA
    // Reached only for a blank page with no load timestamp or past its watchdog time; lack of
    // network is reported before any retry.
    !alcanzable -> AnteLaPagina.SIN_SENAL
    msDesdeCargaPedida != null -> AnteLaPagina.AVISAR
    // The first retry is immediate; later ones wait esperaReintentoS, for example 5 means
    // msDesdeUltimoReintento must reach 5000.
    hechos < carga.reintentosAuto &&
        (hechos == 0 || msDesdeUltimoReintento >= carga.esperaReintentoS * 1000L) -> AnteLaPagina.REINTENTAR
    else -> AnteLaPagina.AVISAR
}
