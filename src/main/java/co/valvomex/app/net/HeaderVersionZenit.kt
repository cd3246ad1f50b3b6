/*
 * Intercepts each outgoing OkHttp request and checks its host against esHostDeZenit. A request
 * only gets the version header when both a version code and a matching host are present; otherwise
 * it is forwarded as it came. The factory in the companion reads that code once from the
 * application context.
 */
package co.valvomex.app.net

import android.content.Context
import co.valvomex.app.VersionDeLaApp
import okhttp3.Interceptor
import okhttp3.Response

/**
 * Interceptor OkHttp que estampa la versión del cliente (`X-Zenit-Version-Code`) SOLO en las
 * llamadas a los hosts de Zenit ([HOSTS_DE_ZENIT]). Sin versión conocida, la petición sigue intacta.
 *
 * La versión leída es snapshot de arranque ([VersionDeLaApp.codigo]).
 */
internal class HeaderVersionZenit(
    private val versionCode: Long?,
) : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        // A null code ends the check before the host is looked at. esHostDeZenit lowercases the
        // host first, so "APP.EMPRESA.EXAMPLE" still matches.
        return if (versionCode == null || !esHostDeZenit(request.url.host)) {
            chain.proceed(request)
        } else {
            // header() replaces any value already set under this name, so a caller-supplied one is
            // overwritten rather than duplicated.
            chain.proceed(
                request.newBuilder()
                    .header(HEADER, versionCode.toString())
                    .build(),
            )
        }
    }

    companion object {
        const val HEADER = "X-Zenit-Version-Code"

        /** Fábrica que lee la versión desde el contexto de la aplicación. */
        fun para(context: Context): HeaderVersionZenit =
            HeaderVersionZenit(VersionDeLaApp.codigo(context.applicationContext))
    }
}
