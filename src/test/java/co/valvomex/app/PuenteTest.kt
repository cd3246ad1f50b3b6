/*
 * Tests the JSON message bridge between the page and phone actions. responder takes the request
 * text and an AccionesDelPuente, and returns a reply with the echoed id, an ok flag, and either
 * datos or error. antes builds MainActivity and wraps it in AccionesDelTelefono, so actions that
 * open settings show up as started activities on that activity.
 */
package co.valvomex.app

import android.provider.Settings
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PuenteTest {
    private lateinit var activity: MainActivity
    private lateinit var acciones: AccionesDelTelefono

    @Before fun antes() {
        Apoyo.reiniciar()
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        acciones = AccionesDelTelefono(activity)
    }

    private fun pedir(texto: String) = JSONObject(responder(texto, acciones))

    @Test fun bridgeAnswersThePhoneActions() {
        val identidad = pedir("""{"id":7,"accion":"identidad"}""")
        // A numeric id is echoed back unchanged.
        assertEquals(7, identidad.get("id"))
        assertEquals(Instalacion.id(activity), identidad.getJSONObject("datos").getString("instalacion_id"))
        assertEquals(1L, identidad.getJSONObject("datos").getLong("version_code"))

        val estado = pedir("""{"id":"e","accion":"estado"}""").getJSONObject("datos")
        assertTrue(estado.getJSONObject("permisos").has("ubicacion_precisa"))

        // Clears earlier starts, so the next started activity is the one this action opened.
        shadowOf(activity).clearNextStartedActivities()
        val ajuste = pedir("""{"id":2,"accion":"abrir_ajuste","params":{"cual":"ubicacion"}}""")
        assertTrue(ajuste.getJSONObject("datos").getBoolean("abierto"))
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).nextStartedActivity.action)

        // A request without an id is still carried out.
        assertTrue(pedir("""{"accion":"pedir_exencion_bateria"}""").getJSONObject("datos").getBoolean("abierto"))
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, shadowOf(activity).nextStartedActivity.action)
    }

    @Test fun bridgeRejectsBadMessages() {
        // Checks that the reply has ok false, the expected error text and the echoed id. The id is
        // JSONObject.NULL when it is missing or could not be read.
        fun rechazo(texto: String, error: String, id: Any = JSONObject.NULL) = pedir(texto).let {
            assertFalse(it.getBoolean("ok")); assertEquals(error, it.getString("error")); assertEquals(id, it.get("id"))
        }
        rechazo("no json", "El mensaje no es JSON.")
        rechazo("""{"id":3}""", "Falta la acción.", 3)
        rechazo("""{"id":"x","accion":"borrar_todo"}""", "Acción desconocida.", "x")
        rechazo("""{"id":4,"accion":"abrir_ajuste","params":{"cual":"wifi"}}""", "Ajuste desconocido.", 4)
        // A missing params object gives the same answer as an unknown setting.
        rechazo("""{"id":4,"accion":"abrir_ajuste"}""", "Ajuste desconocido.", 4)
        // An id that is neither text nor number is not echoed.
        assertEquals(JSONObject.NULL, pedir("""{"id":true,"accion":"estado"}""").get("id"))
        // A failing action becomes a rejection, never an exception.
        val roto = object : AccionesDelPuente by acciones { override fun identidad(): JSONObject = error("x") }
        assertEquals("No se pudo completar la acción.", JSONObject(responder("""{"accion":"identidad"}""", roto)).getString("error"))
    }
}
