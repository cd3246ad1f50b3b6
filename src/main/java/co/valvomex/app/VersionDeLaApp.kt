/*
 * Reads this package's versionName and versionCode from PackageManager, turning lookup failures,
 * blank names and non-positive codes into null.
 */
package co.valvomex.app

import android.content.Context
import android.os.Build

/**
 * La versión con la que se instaló esta build (`versionName`/`versionCode`).
 *
 * `null` si no se puede leer, si el nombre está en blanco o si el código no
 * es positivo. Va en el User-Agent (ver [userAgentZenit]) y en la identidad
 * del puente.
 */
object VersionDeLaApp {

    fun nombre(context: Context): String? = runCatching {
        context.packageManager.getPackageInfo(context.packageName, 0).versionName
    }.getOrNull()?.takeUnless { it.isBlank() }

    fun codigo(context: Context): Long? = runCatching {
        val info = context.packageManager.getPackageInfo(context.packageName, 0)
        // From API 28 the long code is read directly; older releases widen the int versionCode, so
        // both paths yield a Long.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) info.longVersionCode
        else @Suppress("DEPRECATION") info.versionCode.toLong()
    }.getOrNull()?.takeIf { it > 0 }
}
