/*
 * Builds the WebView User-Agent from the base string and the app version.
 */
@file:JvmName("VersionDeLaAppKt")

package co.valvomex.app

/**
 * Matches "; wv" only when followed by ";" or ")", so "(Linux; Android 14; wv)" becomes "(Linux;
 * Android 14)".
 */
private val MARCADOR_WEBVIEW = Regex(""";\s*wv(?=\s*[;)])""")

/**
 * El User-Agent con el que se presenta el WebView, con DOS correcciones:
 *
 *   1. quitar el marcador `; wv` que pone el WebView de Android, y
 *   2. pegar la versión de la app (`" ZenitApp/<versionName>"`, o `0` si no hay).
 */
fun userAgentZenit(base: String, versionName: String?): String {
    val sinWv = base.replace(MARCADOR_WEBVIEW, "")
    val version = versionName?.takeIf { it.isNotBlank() } ?: VERSION_DESCONOCIDA
    return "$sinWv ZenitApp/$version"
}

private const val VERSION_DESCONOCIDA = "0"
