/*
 * Robolectric tests that drive each offline capture screen through its real views, press save, and
 * then read back what was stored in the offline database. The helpers wrap activity setup and
 * single view actions. guardados reads the pending records for the profile id parsed from the
 * cached session bundle, so antes runs Apoyo.reiniciar and then Apoyo.entrar before every test.
 * Saves finish asynchronously, so each test waits with Apoyo.esperar on a visible outcome, such as
 * a count text or the activity finishing, before it queries the DAO. The last two tests cover the
 * order of validation messages and the pending-records screen with its discard flow.
 */
package co.valvomex.app

import android.Manifest
import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RatingBar
import android.widget.Spinner
import android.widget.Switch
import android.widget.TextView
import co.valvomex.app.data.OfflineDatabase
import co.valvomex.app.data.OfflineRecord
import com.google.zxing.client.android.Intents
import java.io.File
import kotlinx.coroutines.runBlocking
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
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class FormulariosTest {
    /**
     * A getter rather than a stored value, so each use calls OfflineDatabase.get again instead of
     * keeping one reference across tests.
     */
    private val dao get() = OfflineDatabase.get(Apoyo.app).records()
    /**
     * The user id is read from profile.id in the cached bundle. The !! throws when no bundle is
     * cached, so this only works after Apoyo.entrar. runBlocking lets plain test code call the DAO
     * query.
     */
    private fun guardados() = runBlocking { dao.pendingForUser(SessionBridge(Apoyo.app).cachedBundle!!.let { JSONObject(it).getJSONObject("profile").getString("id") }) }
    private fun datos(r: OfflineRecord) = JSONObject(r.payloadJson)
    /**
     * setup() takes the activity through create, start and resume. A null intent gives the
     * activity its default launch intent.
     */
    private fun <T : Activity> abrir(c: Class<T>, intent: Intent? = null) = Robolectric.buildActivity(c, intent).setup().get()
    private fun Activity.escribir(id: Int, texto: String) = findViewById<EditText>(id).setText(texto)
    private fun Activity.tocar(id: Int) = findViewById<View>(id).performClick()
    private fun Activity.elegir(id: Int, pos: Int) = findViewById<Spinner>(id).setSelection(pos)

    /**
     * Tests that need another role call Apoyo.entrar again with their own bundle, on top of this
     * default session.
     */
    @Before fun antes() { Apoyo.reiniciar(); Apoyo.entrar() }

    @Test fun marcacionScansWithTheAppsQrScreenAndSaves() {
        val a = abrir(MarcacionActivity::class.java)
        a.tocar(R.id.btnScan)
        // The scan button must start the app's own QrCaptureActivity for a result. The test
        // answers that exact request.
        val pedido = shadowOf(a).nextStartedActivityForResult
        assertEquals(QrCaptureActivity::class.java.name, pedido.intent.component?.className)
        // The scanned text has spaces around it, and the stored qr_token is "QR-1", so the screen
        // trims the scan before saving.
        shadowOf(a).receiveResult(pedido.intent, Activity.RESULT_OK, Intent().putExtra(Intents.Scan.RESULT, " QR-1 "))
        // The count text is awaited because the save runs asynchronously. The database is only
        // read once the text shows one marked point.
        Apoyo.esperar { a.findViewById<TextView>(R.id.tvCount).text == "Puntos marcados: 1" }
        assertEquals("Marcado: Portón", a.findViewById<TextView>(R.id.tvLast).text)
        assertEquals("QR-1", datos(guardados().single()).getString("qr_token"))
        // The app's QR screen opens with its scanner view.
        val qr = abrir(QrCaptureActivity::class.java, pedido.intent)
        assertTrue(qr.findViewById<View>(R.id.zxing_barcode_scanner) != null)
    }

    @Test fun novedadSavesOneRecord() {
        // Camera permission is granted first, so tapping add-photo starts the camera activity
        // instead of a permission request.
        shadowOf(Apoyo.app).grantPermissions(Manifest.permission.CAMERA)
        val forma = Robolectric.buildActivity(NovedadFormActivity::class.java).setup()
        forma.get().tocar(R.id.btnAddPhoto)
        val camara = shadowOf(forma.get()).nextStartedActivityForResult.intent
        // The screen is recreated while the camera is open: the photo still reaches the form.
        val a = forma.recreate().get()
        // The result carries no data Intent, so the form cannot take the photo from it and must
        // rely on what it prepared before opening the camera.
        shadowOf(a).receiveResult(camara, Activity.RESULT_OK, null)
        assertEquals("Fotos: 1", a.findViewById<TextView>(R.id.tvPhotoCount).text)
        // The spaces around the text are trimmed, which is why the stored description is "Puerta
        // forzada".
        a.escribir(R.id.etDescription, "  Puerta forzada ")
        a.tocar(R.id.btnSave)
        Apoyo.esperar { a.isFinishing }
        val r = guardados().single()
        assertEquals(OfflineRecord.TYPE_NOVEDAD, r.type)
        assertEquals("Puerta forzada", datos(r).getString("description"))
        // site_id is not typed on this form, yet it is still present in the payload.
        assertEquals("puesto-1", datos(r).getString("site_id"))
        // A single photo gives one .jpg path with no "|" in it.
        assertTrue(r.mediaLocalPaths.endsWith(".jpg") && "|" !in r.mediaLocalPaths)
    }

    @Test fun inventarioSavesOneRecord() {
        val a = abrir(InventarioFormActivity::class.java)
        a.escribir(R.id.etPlate, "ABC123")
        a.escribir(R.id.etUbicacion, "Patio")
        // The switch must be on for etNovedad to appear. The text is only written after the
        // visibility check.
        a.findViewById<Switch>(R.id.swNovedad).isChecked = true
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.etNovedad).visibility)
        a.escribir(R.id.etNovedad, "Rayón")
        a.tocar(R.id.btnSave)
        Apoyo.esperar { a.isFinishing }
        val d = datos(guardados().single())
        // These pairs show how fields map to payload keys: etUbicacion goes to destination, the
        // switch to the boolean has_damage, and etNovedad to vehicle_condition.
        assertEquals(listOf("ABC123", "Patio", true, "Rayón"),
            listOf(d.get("plate_number"), d.get("destination"), d.get("has_damage"), d.get("vehicle_condition")))
    }

    @Test fun supervisorVisitChecksInAndItsRevistaSavesSignatures() {
        // Signs in again with the supervisor role, replacing the default session from antes.
        Apoyo.entrar(Apoyo.bundle(rol = "supervisor"))
        val visita = abrir(SupervisorVisitActivity::class.java)
        // Starting the visit shows activeGroup with the site name, which is checked before the
        // revista can be opened.
        visita.tocar(R.id.btnStart)
        assertEquals(View.VISIBLE, visita.findViewById<View>(R.id.activeGroup).visibility)
        assertEquals("En Bodega", visita.findViewById<TextView>(R.id.tvSiteName).text)
        visita.tocar(R.id.btnRevista)
        // The revista is started for a result and receives the visit's site_id as an extra.
        val pedido = shadowOf(visita).nextStartedActivityForResult
        assertEquals("puesto-1", pedido.intent.getStringExtra("site_id"))

        val r = abrir(SupervisorRevistaActivity::class.java, pedido.intent)
        // Position 1 in each of the four required spinners. For presentacion, that position is
        // stored as "excelente" below.
        listOf(R.id.spPresentacion, R.id.spSalud, R.id.spEmocional, R.id.spEstadoGeneral).forEach { r.elegir(it, 1) }
        r.findViewById<Switch>(R.id.swArma).isChecked = true
        // Weapon type position 2 is stored as "pistola" in the assertion below.
        r.elegir(R.id.spArmaTipo, 2)
        r.elegir(R.id.spArmaEstado, 1)
        r.escribir(R.id.etArmaSerial, "S-77")
        r.findViewById<View>(R.id.cbDesaseo).performClick()
        // Both pads need a stroke, or saving stops with the signatures message, as
        // formsStopAtTheFirstEmptyField shows.
        for (id in listOf(R.id.sigGuarda, R.id.sigSupervisor)) firmar(r.findViewById(id))
        r.tocar(R.id.btnSave)
        Apoyo.esperar { r.isFinishing }
        // The revista hands RESULT_OK back to the visit screen that started it.
        assertEquals(Activity.RESULT_OK, shadowOf(r).resultCode)

        val d = datos(guardados().single())
        val revista = d.getJSONObject("revista")
        assertEquals("puesto-1", d.getString("site_id"))
        // instalaciones is an array, and the single checked box desaseo is its first entry.
        assertEquals(listOf("excelente", "pistola", "S-77", "desaseo"), listOf(revista.get("presentacion"),
            revista.get("arma_tipo"), revista.get("arma_serial"), revista.getJSONArray("instalaciones").get(0)))
        // The field named firma_guarda_url holds a local file path in the stored record, so File
        // can read it directly.
        val firma = File(revista.getString("firma_guarda_url"))
        assertEquals(0x89.toByte(), firma.readBytes()[0]) // a PNG

        // Feeding the revista's OK result back to the visit makes the visit screen finish.
        shadowOf(visita).receiveResult(pedido.intent, Activity.RESULT_OK, null)
        assertTrue(visita.isFinishing)
    }

    /**
     * Clears the pad and checks that it is empty. It then dispatches one down, move and up stroke
     * at y=40 across x from 10 to 90, all sharing the same down and event time. A non-empty pad
     * afterwards shows the stroke was recorded.
     */
    private fun firmar(pad: SignaturePadView) {
        val t = SystemClock.uptimeMillis()
        pad.clear()
        assertTrue(pad.isEmpty)
        for ((accion, x) in listOf(MotionEvent.ACTION_DOWN to 10f, MotionEvent.ACTION_MOVE to 60f, MotionEvent.ACTION_UP to 90f)) {
            pad.dispatchTouchEvent(MotionEvent.obtain(t, t, accion, x, 40f, 0))
        }
        assertFalse(pad.isEmpty)
    }

    @Test fun managerVisitSavesOneRecord() {
        Apoyo.entrar(Apoyo.bundle(rol = "manager"))
        val a = abrir(ManagerVisitActivity::class.java)
        // The manager bundle yields exactly two client entries.
        assertEquals(2, a.findViewById<Spinner>(R.id.spClient).adapter.count)
        a.escribir(R.id.etAttendedName, " Rosa ")
        // The blank middle line is dropped and the two other lines are kept, so compromisos has
        // length 2.
        a.escribir(R.id.etCompromisos, "Cambiar candado\n\n Revisar cámaras ")
        a.findViewById<RatingBar>(R.id.rbRating).rating = 4f
        a.tocar(R.id.btnSave)
        Apoyo.esperar { a.isFinishing }
        val d = datos(guardados().single())
        // visit_type "atencion_cliente" is never set by the test, so it is the form's default. The
        // name is trimmed, and the 4f rating is stored as the integer 4.
        assertEquals(listOf("puesto-1", "atencion_cliente", "Rosa", 4, 2), listOf(d.get("site_id"), d.get("visit_type"),
            d.get("attended_by_name"), d.get("rating"), d.getJSONArray("compromisos").length()))
    }

    @Test fun formsStopAtTheFirstEmptyField() {
        // Presses save and compares the latest toast with the expected string resource.
        fun toast(a: Activity, id: Int) { a.tocar(R.id.btnSave); assertEquals(a.getString(id), ShadowToast.getTextOfLatestToast()) }
        // A description made only of spaces counts as empty.
        toast(abrir(NovedadFormActivity::class.java).apply { escribir(R.id.etDescription, "   ") }, R.string.form_description_required)
        // The plate is missing while the location is filled, so the plate message comes first.
        toast(abrir(InventarioFormActivity::class.java).apply { escribir(R.id.etUbicacion, "Patio") }, R.string.form_plate_required)
        // With the damage switch on but etNovedad empty, the damage text is required.
        toast(abrir(InventarioFormActivity::class.java).apply {
            escribir(R.id.etPlate, "A1"); escribir(R.id.etUbicacion, "Patio"); findViewById<Switch>(R.id.swNovedad).isChecked = true
        }, R.string.form_damage_required)
        // The revista reads site_id and check_in_at from its intent, as the visit screen would
        // pass them.
        val intent = Intent().putExtra("site_id", "puesto-1").putExtra("check_in_at", "2026-01-01T00:00:00Z")
        // With nothing selected, the first message is for presentacion.
        toast(abrir(SupervisorRevistaActivity::class.java, intent), R.string.rev_req_presentacion)
        // With all four spinners chosen but no signatures, the message moves on to the signatures.
        toast(abrir(SupervisorRevistaActivity::class.java, intent).apply {
            listOf(R.id.spPresentacion, R.id.spSalud, R.id.spEmocional, R.id.spEstadoGeneral).forEach { elegir(it, 1) }
        }, R.string.rev_req_firmas)
        // None of the failed saves left a record behind.
        assertTrue(guardados().isEmpty())
    }

    @Test fun pendingScreenListsUnsyncedAndDiscardsLocalErrors() {
        runBlocking {
            // Four records for u-guard, one per status, with capturedAtMillis 0 to 3 so their
            // order is fixed.
            listOf("pending", "error", "error_local", "synced").forEachIndexed { i, estado ->
                dao.upsert(OfflineRecord("c$i", "u-guard", "novedad", "2026-03-0${i + 1}T10:00:00Z", "{}",
                    status = estado, errorMessage = "falló $i", capturedAtMillis = i.toLong()))
            }
        }
        val a = abrir(PendingRecordsActivity::class.java)
        val filas = a.findViewById<LinearLayout>(R.id.llRecords)
        // The synced record is not listed, which leaves three rows in insertion order.
        Apoyo.esperar { filas.childCount == 3 }
        val estados = (0 until 3).map { filas.getChildAt(it).findViewById<TextView>(R.id.tvRowStatus).text.toString() }
        assertEquals(listOf("Pendiente", "Error, se reintentará", "Error local"), estados)
        // The plain error row, which is retried, hides its discard button.
        assertEquals(View.GONE, filas.getChildAt(1).findViewById<View>(R.id.btnRowDiscard).visibility)

        // Discarding opens an AlertDialog. Only its positive button deletes the error_local record
        // c2.
        filas.getChildAt(2).findViewById<View>(R.id.btnRowDiscard).performClick()
        (ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        Apoyo.esperar { filas.childCount == 2 }
        // c0 and c1 stay unsynced, and c3 was never in this list.
        assertEquals(listOf("c0", "c1"), runBlocking { dao.listNotSynced("u-guard") }.map { it.clientId })
    }
}
