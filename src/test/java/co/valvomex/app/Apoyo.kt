package co.valvomex.app

import android.app.Application
import android.os.Looper
import co.valvomex.app.config.ConfigRemota
import co.valvomex.app.data.OfflineDatabase
import co.valvomex.app.sync.TokenProvider
import co.valvomex.app.telemetria.TelemetriaDatabase
import okhttp3.mockwebserver.MockWebServer
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Shared test set-up: a clean process state, a session bundle and a local server. */
object Apoyo {

    val app: Application get() = RuntimeEnvironment.getApplication()

    /** Robolectric keeps statics between tests: drop the singletons that hold the last test's files. */
    fun reiniciar() {
        fun anular(clase: Class<*>, vararg campos: String) = campos.forEach { nombre ->
            clase.getDeclaredField(nombre).apply { isAccessible = true }.let {
                it.set(null, if (it.type == Long::class.javaPrimitiveType) 0L else null)
            }
        }
        anular(OfflineDatabase::class.java, "INSTANCE")
        anular(TelemetriaDatabase::class.java, "INSTANCE")
        anular(TokenProvider::class.java, "INSTANCE")
        anular(Instalacion::class.java, "cache")
        anular(ConfigRemota::class.java, "cache", "ultimoIntento", "ultimoPerfilIntentado")
        System.clearProperty("zenit.servidor")
    }

    /** A local server that the zenit.servidor setting points every fixed URL at. */
    fun servidor(): MockWebServer = MockWebServer().also {
        it.start()
        System.setProperty("zenit.servidor", it.url("/").toString())
    }

    fun bundle(
        rol: String = "guard",
        expiraEn: Long = System.currentTimeMillis() / 1000 + 3600,
        supabase: String = "http://127.0.0.1:9/",
        postType: String = "ronda",
    ): JSONObject = JSONObject()
        .put("session", JSONObject().put("access_token", "acceso-1").put("refresh_token", "refresco-1").put("expires_at", expiraEn))
        .put("config", JSONObject().put("supabase_url", supabase).put("anon_key", "anon"))
        .put("profile", JSONObject().put("id", "u-$rol").put("role", rol).put("full_name", "Ana Ruiz").put("site_id", "puesto-1"))
        .put("site", JSONObject().put("id", "puesto-1").put("name", "Bodega").put("post_type", postType)
            .put("modulos", JSONArray(listOf("marcacion", "inventario"))))
        .put("sites", JSONArray()
            .put(JSONObject().put("id", "puesto-1").put("name", "Bodega").put("post_type", postType).put("client_id", "c1").put("client_name", "Logística"))
            .put(JSONObject().put("id", "puesto-2").put("name", "Torre").put("post_type", "porteria").put("client_id", "c2").put("client_name", "Torre SA")))
        .put("checkpoints", JSONArray().put(JSONObject().put("id", "cp-1").put("nombre", "Portón").put("qr_token", "QR-1").put("orden", 1)))

    /** Signs in as the page would. */
    fun entrar(b: JSONObject = bundle()) = SessionBridge(app).cacheSession(b.toString())

    /** Runs the main looper until [listo] holds, for work that hops through Dispatchers.IO. */
    fun esperar(listo: () -> Boolean) {
        val hasta = System.currentTimeMillis() + 10_000
        while (System.currentTimeMillis() < hasta) {
            shadowOf(Looper.getMainLooper()).idle()
            if (listo()) return
            Thread.sleep(20)
        }
        throw AssertionError("no ocurrió a tiempo")
    }
}
