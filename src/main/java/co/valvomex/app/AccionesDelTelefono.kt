/*
 * Carries out the bridge's phone actions on the given activity: identity and status are built as
 * JSON, and settings screens are opened by firing system intents. Every intent launch is wrapped
 * in runCatching, so a missing screen or a refused launch becomes false instead of an exception
 * reaching the bridge.
 */
package co.valvomex.app

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import co.valvomex.app.telemetria.EstadoDelTelefono
import org.json.JSONObject

/** La implementación real: actúa sobre la actividad. */
internal class AccionesDelTelefono(private val activity: Activity) : AccionesDelPuente {

    override fun identidad(): JSONObject = JSONObject().apply {
        put("instalacion_id", Instalacion.id(activity))
        // Version code and name become JSON null when VersionDeLaApp cannot read them, so both
        // keys are always present in the identity.
        put("version_code", VersionDeLaApp.codigo(activity) ?: JSONObject.NULL)
        put("version_name", VersionDeLaApp.nombre(activity) ?: JSONObject.NULL)
        put("android_sdk", Build.VERSION.SDK_INT)
        put("fabricante", Build.MANUFACTURER)
        put("modelo", Build.MODEL)
    }

    override fun estado(): JSONObject = EstadoDelTelefono.capturar(activity)

    override fun abrirAjuste(cual: String): Boolean {
        val paquete = activity.packageName
        // Any name outside the four handled here returns false before anything is launched; the
        // notification and app-details screens are scoped to this package.
        val intento = when (cual) {
            // La pantalla de optimización de batería del sistema.
            "bateria" -> Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)
            "ubicacion" -> Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)
            "notificaciones" -> Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                .putExtra(Settings.EXTRA_APP_PACKAGE, paquete)
            // La ficha de Zenit en los ajustes.
            "app" -> Intent(
                Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.parse("package:$paquete"),
            )
            else -> return false
        }
        return runCatching { activity.startActivity(intento) }.isSuccess
    }

    override fun pedirExencionDeBateria(): Boolean {
        // El diálogo del propio sistema, para esta app; si no se puede abrir,
        // se cae a la pantalla general de batería.
        val intento = Intent(
            Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
            Uri.parse("package:${activity.packageName}"),
        )
        // Two attempts in order: the per-app request dialog first, then the general
        // battery-optimization list; the result is true if either one opens.
        if (runCatching { activity.startActivity(intento) }.isSuccess) return true
        return runCatching {
            activity.startActivity(
                Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS),
            )
        }.isSuccess
    }
}
