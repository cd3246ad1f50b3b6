/*
 * Records a supervisor's visit to a client manager for one cached site. Sites come from
 * SessionStore, and an empty cache closes the screen at once. A client spinner, built from
 * distinct clients, drives a site spinner that onClientSelected rebuilds. The check-in time is
 * fixed when the screen opens. save reads the form and stores it through OfflineCapture in a
 * coroutine.
 */
package co.valvomex.app

import android.app.DatePickerDialog
import android.os.Bundle
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.RatingBar
import android.widget.Spinner
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope

import co.valvomex.app.data.CachedSite
import co.valvomex.app.data.OfflineCapture
import co.valvomex.app.data.SessionStore

import java.time.Instant
import java.util.Calendar
import java.util.Locale

import kotlinx.coroutines.launch

/**
 * Visita supervisor → gerente.
 *
 *   • tipo de encuentro, contacto atendido, temas tratados, calificación
 *   • compromisos del gerente (uno por línea)
 *   • siguiente visita propuesta (date picker)
 */
class ManagerVisitActivity : AppCompatActivity() {

    /**
     * This is the full cached list; the site spinner only ever shows a per-client subset of it.
     */
    private lateinit var sites: List<CachedSite>
    private lateinit var spClient: Spinner
    private lateinit var spSite: Spinner
    private lateinit var spVisitType: Spinner
    /**
     * Holds one entry per distinct clientId, and the first site's name wins. A null clientId is
     * kept, so all sites without a client are grouped under one entry.
     */
    private lateinit var clients: List<Pair<String?, String>> // id, name
    /**
     * This backs the site spinner, and save indexes it by spinner position, so it must be replaced
     * together with the adapter, as onClientSelected does.
     */
    private var sitesForClient: List<CachedSite> = emptyList()
    /**
     * The order matches the labels at 174, and the spinner position indexes this list. The default
     * selection 1 stores "atencion_cliente", so reordering only one list stores the wrong type.
     */
    private val visitTypeVals = listOf("atencion_novedad", "atencion_cliente", "comercial")
    /**
     * Stays null until a date is picked, and is then sent as yyyy-MM-dd.
     */
    private var nextVisitDate: String? = null
    private lateinit var checkInAt: String

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_manager_visit)
        // Instant.toString gives an ISO-8601 UTC instant, so the check-in time is when the form
        // opened, not when it was saved.
        checkInAt = Instant.now().toString()

        sites = SessionStore(this).sites()
        // finish does not stop onCreate, so the return is needed to keep the lateinit views from
        // being bound and used.
        if (sites.isEmpty()) {
            Toast.makeText(this, R.string.sup_visit_no_sites, Toast.LENGTH_LONG).show()
            finish()
            return
        }

        spClient = findViewById(R.id.spClient)
        spSite = findViewById(R.id.spSite)
        spVisitType = findViewById(R.id.spVisitType)

        clients = sites.map { it.clientId to it.clientName }.distinctBy { it.first }
        spClient.adapter = ArrayAdapter(
            this, android.R.layout.simple_spinner_dropdown_item,
            clients.map { it.second },
        )
        spClient.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(p: AdapterView<*>?, v: android.view.View?, pos: Int, id: Long) {
                onClientSelected(pos)
            }
            override fun onNothingSelected(p: AdapterView<*>?) {}
        }
        // Fills the site spinner right away instead of leaving it empty until the listener fires.
        if (clients.isNotEmpty()) onClientSelected(0)

        spVisitType.adapter = ArrayAdapter(
            this, android.R.layout.simple_spinner_dropdown_item,
            listOf("Atención de novedad", "Atención al cliente", "Comercial"),
        )
        spVisitType.setSelection(1)

        val btnDate = findViewById<Button>(R.id.btnNextDate)
        btnDate.setOnClickListener {
            val cal = Calendar.getInstance()
            // The picker opens on today's date each time, not on a date picked earlier.
            DatePickerDialog(this, { _, y, m, d ->
                val v = String.format(Locale.US, "%04d-%02d-%02d", y, m + 1, d)
                nextVisitDate = v
                btnDate.text = v
            }, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH)).show()
        }

        findViewById<Button>(R.id.btnSave).setOnClickListener { save() }
    }

    private fun onClientSelected(pos: Int) {
        // getOrNull turns an out-of-range position into a null id, which then matches the sites
        // that have no client.
        val cid = clients.getOrNull(pos)?.first
        sitesForClient = sites.filter { it.clientId == cid }
        spSite.adapter = ArrayAdapter(
            this, android.R.layout.simple_spinner_dropdown_item,
            sitesForClient.map { it.name },
        )
    }

    private fun save() {
        // If no site is selected, for example because the spinner is empty and its position is -1,
        // save returns silently and stores nothing.
        val site = sitesForClient.getOrNull(spSite.selectedItemPosition) ?: return
        // A fractional rating is truncated, so 3.5 becomes 3; a rating of 0 is later sent as null
        // through takeIf.
        val stars = findViewById<RatingBar>(R.id.rbRating).rating.toInt()
        // Each non-blank line is one commitment; "a\n\n b " gives ["a", "b"].
        val compromisos = findViewById<EditText>(R.id.etCompromisos).text.toString()
            .split("\n").map { it.trim() }.filter { it.isNotEmpty() }

        // Off while saving, so a second tap stores no second record.
        val btnSave = findViewById<Button>(R.id.btnSave).apply { isEnabled = false }
        lifecycleScope.launch {
            try {
                // The other text fields are read here, when saving, and sent untrimmed.
                OfflineCapture(this@ManagerVisitActivity).saveManagerVisit(
                    siteId = site.id,
                    checkInAtIso = checkInAt,
                    visitType = visitTypeVals[spVisitType.selectedItemPosition],
                    attendedByName = findViewById<EditText>(R.id.etAttendedName).text.toString(),
                    attendedByRole = findViewById<EditText>(R.id.etAttendedRole).text.toString(),
                    topics = findViewById<EditText>(R.id.etTopics).text.toString(),
                    rating = stars.takeIf { it > 0 },
                    nextVisitDate = nextVisitDate,
                    actaFinal = findViewById<EditText>(R.id.etActa).text.toString(),
                    compromisos = compromisos,
                )
                // The screen closes only after saveManagerVisit returns without throwing.
                Toast.makeText(this@ManagerVisitActivity, R.string.sup_visit_saved, Toast.LENGTH_LONG).show()
                finish()
            } catch (e: Exception) {
                // The button is re-enabled so the user can retry, and the screen keeps its input.
                btnSave.isEnabled = true
                Toast.makeText(
                    this@ManagerVisitActivity,
                    e.message ?: getString(R.string.form_save_error), Toast.LENGTH_LONG,
                ).show()
            }
        }
    }
}
