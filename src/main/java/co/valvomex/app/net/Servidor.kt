package co.valvomex.app.net

import okhttp3.HttpUrl.Companion.toHttpUrl

/**
 * The setting that points the app's fixed URLs at another server: when the Java system property
 * `zenit.servidor` (for example http://127.0.0.1:8787) is set, its scheme, host and port replace
 * those of [url]; unset, [url] stays as written.
 */
fun apuntarAlServidor(url: String): String {
    val servidor = System.getProperty("zenit.servidor")?.takeIf { it.isNotBlank() }?.toHttpUrl()
        ?: return url
    return url.toHttpUrl().newBuilder()
        .scheme(servidor.scheme).host(servidor.host).port(servidor.port)
        .build().toString()
}
