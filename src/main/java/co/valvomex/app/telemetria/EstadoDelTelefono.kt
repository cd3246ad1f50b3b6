/*
 * Builds one JSON snapshot of the phone's state in four groups: permisos, bateria, sistema and
 * red. Each reading is wrapped in optional, which turns both a thrown exception and a null into
 * JSONObject.NULL. Because of this, every key is always present. A missing service, or an API
 * level below what a reading needs, shows up as null instead of removing the key. firmaDelEstado
 * relies on this shape when it drops bateria.nivel, bateria.cargando and red.
 */
package co.valvomex.app.telemetria

import android.Manifest
import android.app.ActivityManager
import android.app.usage.UsageStatsManager
import android.content.Context
import android.content.pm.PackageManager
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.BatteryManager
import android.os.Build
import android.os.PowerManager
import android.provider.Settings
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.core.location.LocationManagerCompat
import org.json.JSONException
import org.json.JSONObject

/**
 * Estado de sistema del teléfono: permisos, batería, ajustes del sistema y red.
 *
 * Cada lectura puede fallar por separado y entonces queda en null (`optional`):
 * ninguna lectura rota se lleva puesto al resto.
 */
object EstadoDelTelefono {

    @Throws(JSONException::class)
    fun capturar(context: Context): JSONObject {
        val app = context.applicationContext
        // The as? casts leave a manager null when the service is missing. Each reading that uses
        // that manager then becomes JSON null.
        val pm = app.getSystemService(Context.POWER_SERVICE) as? PowerManager
        val lm = app.getSystemService(Context.LOCATION_SERVICE) as? LocationManager
        val bm = app.getSystemService(Context.BATTERY_SERVICE) as? BatteryManager

        return JSONObject()
            .put(
                "permisos",
                JSONObject()
                    .put("ubicacion_precisa", optional { concedido(app, Manifest.permission.ACCESS_FINE_LOCATION) })
                    // Antes de Q no había permiso aparte para la ubicación en segundo plano.
                    .put(
                        "ubicacion_fondo",
                        optional {
                            // From Q on, the separate background-location permission is checked.
                            // On older versions the fine-location grant is reported in its place.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                                concedido(app, Manifest.permission.ACCESS_BACKGROUND_LOCATION)
                            } else {
                                concedido(app, Manifest.permission.ACCESS_FINE_LOCATION)
                            }
                        },
                    )
                    .put("notificaciones", optional { NotificationManagerCompat.from(app).areNotificationsEnabled() }),
            )
            .put(
                "bateria",
                JSONObject()
                    .put("exenta", optional { pm?.isIgnoringBatteryOptimizations(app.packageName) })
                    .put(
                        "restringida",
                        optional {
                            // Before P this reading is always null, so the key is still written.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                                app.getSystemService(ActivityManager::class.java)?.isBackgroundRestricted
                            } else {
                                null
                            }
                        },
                    )
                    .put("ahorro_activo", optional { pm?.isPowerSaveMode })
                    .put(
                        "nivel",
                        optional {
                            // A capacity outside 0..100 is stored as null instead of as a
                            // percentage.
                            bm?.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY)?.takeIf { it in 0..100 }
                        },
                    )
                    .put("cargando", optional { bm?.isCharging }),
            )
            .put(
                "sistema",
                JSONObject()
                    .put("ubicacion_encendida", optional { lm?.let { LocationManagerCompat.isLocationEnabled(it) } })
                    .put("gps_disponible", optional { lm?.isProviderEnabled(LocationManager.GPS_PROVIDER) })
                    .put(
                        "hora_automatica",
                        optional {
                            // A missing setting reads as the default 0, and so reports false.
                            Settings.Global.getInt(app.contentResolver, Settings.Global.AUTO_TIME, 0) == 1
                        },
                    )
                    .put(
                        "opciones_desarrollador",
                        optional {
                            Settings.Global.getInt(app.contentResolver, Settings.Global.DEVELOPMENT_SETTINGS_ENABLED, 0) == 1
                        },
                    )
                    // Bucket de App Standby del paquete.
                    .put(
                        "standby_bucket",
                        optional {
                            // The bucket is reported as the raw integer from UsageStatsManager,
                            // and as null before P.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                                app.getSystemService(UsageStatsManager::class.java)?.appStandbyBucket
                            } else {
                                null
                            }
                        },
                    ),
            )
            .put(
                "red",
                JSONObject()
                    .put("tipo", optional { tipoDeRed(app) }),
            )
    }

    /** "wifi" | "datos" | "otra" | "ninguna", según el transporte de la red activa. */
    private fun tipoDeRed(c: Context): String {
        // Without a connectivity service the type is "otra". A missing active network or missing
        // capabilities give "ninguna" instead.
        val cm = c.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
            ?: return "otra"
        val caps = cm.getNetworkCapabilities(cm.activeNetwork) ?: return "ninguna"
        return when {
            // Wi-Fi is checked first, so a network with both Wi-Fi and cellular transports reports
            // "wifi".
            caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "wifi"
            caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "datos"
            else -> "otra"
        }
    }

    /**
     * Returns true only for PERMISSION_GRANTED. A denial or any other result gives false.
     */
    private fun concedido(c: Context, permiso: String): Boolean =
        ContextCompat.checkSelfPermission(c, permiso) == PackageManager.PERMISSION_GRANTED

    /** Una lectura rota no debe llevarse puesto al resto del estado. */
    private inline fun optional(block: () -> Any?): Any =
        runCatching(block).getOrNull() ?: JSONObject.NULL
}
