/*
 * Runs a supervisor's inspection of a guard at a site, then stores it offline as one JSON payload
 * keyed by site id and check-in time. onCreate gives each spinner a label list whose positions
 * match a value list held in the class, and save turns selected positions into stored values
 * through those lists. save checks the required choices and both signatures first, writes each
 * signature to a PNG file, builds the payload and hands it to OfflineCapture inside
 * lifecycleScope. Weapon photo paths collect in armaFotos through the camera callback and are sent
 * only when the weapon switch is on.
 */
package co.valvomex.app

import android.os.Bundle
import android.os.Environment
import android.view.View
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import co.valvomex.app.data.OfflineCapture
import java.io.File
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/**
 * Revista del guarda durante la visita del supervisor: identificación firmada,
 * salud física/emocional, armamento (con foto), radio, linterna, pánico y
 * estado de instalaciones.
 */
class SupervisorRevistaActivity : PhotoFormActivity() {

    /**
     * Intent extra keys: a missing site id or check-in time closes the screen, while a missing
     * site name shows as an empty name.
     */
    companion object { const val EXTRA_SITE_ID = "site_id"; const val EXTRA_SITE_NAME = "site_name"; const val EXTRA_CHECK_IN_AT = "check_in_at" }

    private lateinit var siteId: String
    private lateinit var checkInAt: String

    private lateinit var spPresentacion: Spinner
    private lateinit var spSalud: Spinner
    private lateinit var spEmocional: Spinner
    private lateinit var spArmaTipo: Spinner
    private lateinit var spArmaEstado: Spinner
    private lateinit var spBateria: Spinner
    private lateinit var spLinterna: Spinner
    private lateinit var spEstadoGeneral: Spinner
    private lateinit var swArma: Switch
    private lateinit var sigGuarda: SignaturePadView
    private lateinit var sigSupervisor: SignaturePadView
    private lateinit var tvArmaFotos: TextView

    /**
     * Each capture appends one path and nothing removes them, so turning the weapon switch off and
     * on again keeps earlier photos.
     */
    private val armaFotos = mutableListOf<String>()
    /**
     * Index 0 is null to match the "— Selecciona —" label, so position 2 ("Aceptable") stores
     * "aceptable"; required spinners block position 0 in save.
     */
    private val presentacionVals = listOf(null, "excelente", "aceptable", "deficiente")
    /**
     * Used by both the health and the emotional spinners, which share the same three labels.
     */
    private val saludVals = listOf(null, "bien", "novedad")
    private val armaTipoVals = listOf(null, "revolver", "pistola", "escopeta", "revolver_fogueo", "pistola_traumatica", "otro")
    private val armaEstadoVals = listOf(null, "operativa", "sucia", "novedad")
    /**
     * Positions map "Óptima" to 90, "Media" to 50 and "Baja" to 20; "No aplica" gives null, and
     * the battery key is then left out.
     */
    private val bateriaVals = listOf<Int?>(null, 90, 50, 20)
    /**
     * Has no null entry, so a flashlight state is always stored, with "na" for "No aplica".
     */
    private val linternaVals = listOf("na", "funciona", "sin_pilas")
    private val estadoGenVals = listOf(null, "operativo", "critico")

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_supervisor_revista)
        // finish() returns Unit, so the elvis also leaves onCreate early and no views or listeners
        // get bound.
        siteId = intent.getStringExtra(EXTRA_SITE_ID) ?: return finish()
        checkInAt = intent.getStringExtra(EXTRA_CHECK_IN_AT) ?: return finish()
        findViewById<TextView>(R.id.tvSite).text = getString(R.string.sup_visit_at, intent.getStringExtra(EXTRA_SITE_NAME) ?: "")

        spPresentacion = bind(R.id.spPresentacion, listOf("— Selecciona —", "Excelente", "Aceptable", "Deficiente"))
        spSalud = bind(R.id.spSalud, listOf("— Selecciona —", "Bien", "Novedad"))
        spEmocional = bind(R.id.spEmocional, listOf("— Selecciona —", "Bien", "Novedad"))
        spArmaTipo = bind(R.id.spArmaTipo, listOf("— Selecciona —", "Revólver", "Pistola", "Escopeta", "Revólver fogueo", "Pistola traumática", "Otro"))
        spArmaEstado = bind(R.id.spArmaEstado, listOf("— Selecciona —", "Operativa", "Sucia", "Novedad"))
        spBateria = bind(R.id.spBateria, listOf("No aplica", "Óptima", "Media", "Baja"))
        spLinterna = bind(R.id.spLinterna, listOf("No aplica", "Funciona", "Sin pilas"))
        spEstadoGeneral = bind(R.id.spEstadoGeneral, listOf("— Selecciona —", "Operativo", "Crítico"))

        swArma = findViewById(R.id.swArma)
        sigGuarda = findViewById(R.id.sigGuarda)
        sigSupervisor = findViewById(R.id.sigSupervisor)
        tvArmaFotos = findViewById(R.id.tvArmaFotos)

        val armaGroup = findViewById<LinearLayout>(R.id.armaGroup)
        // Only hides or shows the group; save reads the weapon fields only when the switch is on,
        // whatever they hold.
        swArma.setOnCheckedChangeListener { _, on -> armaGroup.visibility = if (on) View.VISIBLE else View.GONE }

        findViewById<Button>(R.id.btnArmaFoto).setOnClickListener {
            // The count label is refreshed after each photo, so it always matches armaFotos.size.
            capturePhotoTo { path -> armaFotos.add(path); tvArmaFotos.text = getString(R.string.form_photo_count, armaFotos.size) }
        }
        findViewById<Button>(R.id.btnClearGuarda).setOnClickListener { sigGuarda.clear() }
        findViewById<Button>(R.id.btnClearSupervisor).setOnClickListener { sigSupervisor.clear() }
        findViewById<Button>(R.id.btnSave).setOnClickListener { save() }
    }

    /**
     * A new adapter starts at position 0, so every required spinner begins unselected and fails
     * validation until changed.
     */
    private fun bind(id: Int, labels: List<String>): Spinner =
        findViewById<Spinner>(id).apply {
            adapter = ArrayAdapter(this@SupervisorRevistaActivity, android.R.layout.simple_spinner_dropdown_item, labels)
        }

    private fun save() {
        // Checks run in this order and the first one that fails shows its message and stops,
        // before any file is written.
        if (spPresentacion.selectedItemPosition == 0) { toast(R.string.rev_req_presentacion); return }
        if (spSalud.selectedItemPosition == 0) { toast(R.string.rev_req_salud); return }
        if (spEmocional.selectedItemPosition == 0) { toast(R.string.rev_req_emocional); return }
        if (spEstadoGeneral.selectedItemPosition == 0) { toast(R.string.rev_req_estado); return }
        if (sigGuarda.isEmpty || sigSupervisor.isEmpty) { toast(R.string.rev_req_firmas); return }
        val hasArma = swArma.isChecked
        // Type, serial and state are required only with a weapon; magazine and reserve counts stay
        // optional.
        if (hasArma && (spArmaTipo.selectedItemPosition == 0 || findViewById<EditText>(R.id.etArmaSerial).text.isBlank()
                || spArmaEstado.selectedItemPosition == 0)) { toast(R.string.rev_req_arma); return }

        // Signatures are written only after all checks pass; a failed write shows the same message
        // as an unsigned pad.
        val firmaGuarda = saveSignature(sigGuarda) ?: run { toast(R.string.rev_req_firmas); return }
        val firmaSup = saveSignature(sigSupervisor) ?: run { toast(R.string.rev_req_firmas); return }

        val payload = JSONObject().apply {
            putStr("guard_name_at_revista", findViewById<EditText>(R.id.etGuard).text.toString())
            put("presentacion", presentacionVals[spPresentacion.selectedItemPosition])
            put("salud", saludVals[spSalud.selectedItemPosition])
            putStr("salud_observacion", findViewById<EditText>(R.id.etSaludObs).text.toString())
            put("emocional", saludVals[spEmocional.selectedItemPosition])
            putStr("emocional_observacion", findViewById<EditText>(R.id.etEmocionalObs).text.toString())

            put("tiene_armamento", hasArma)
            if (hasArma) {
                put("arma_tipo", armaTipoVals[spArmaTipo.selectedItemPosition])
                putStr("arma_serial", findViewById<EditText>(R.id.etArmaSerial).text.toString())
                // Non-numeric or empty text gives null, and org.json removes the key on a null
                // value, so "12" stores 12 and "" leaves no key.
                put("arma_cacerina", findViewById<EditText>(R.id.etArmaCacerina).text.toString().toIntOrNull())
                put("arma_reserva", findViewById<EditText>(R.id.etArmaReserva).text.toString().toIntOrNull())
                put("arma_estado", armaEstadoVals[spArmaEstado.selectedItemPosition])
                if (armaFotos.isNotEmpty()) put("arma_fotos", JSONArray(armaFotos))
            }

            put("radio_recibe", findViewById<Switch>(R.id.swRadio).isChecked)
            // let adds the percentage only when the chosen position maps to a number.
            bateriaVals[spBateria.selectedItemPosition]?.let { put("radio_bateria_pct", it) }
            put("linterna_estado", linternaVals[spLinterna.selectedItemPosition])
            put("panico_probado", findViewById<Switch>(R.id.swPanico).isChecked)
            putStr("dotacion_novedad", findViewById<EditText>(R.id.etDotacion).text.toString())

            // Each ticked box adds one fixed code, and the array is left out when no box is
            // ticked.
            val checks = JSONArray()
            if (findViewById<CheckBox>(R.id.cbDesaseo).isChecked) checks.put("desaseo")
            if (findViewById<CheckBox>(R.id.cbElectricos).isChecked) checks.put("danos_electricos")
            if (findViewById<CheckBox>(R.id.cbNoAutorizados).isChecked) checks.put("elementos_no_autorizados")
            if (findViewById<CheckBox>(R.id.cbIluminacion).isChecked) checks.put("iluminacion_deficiente")
            if (findViewById<CheckBox>(R.id.cbCerraduras).isChecked) checks.put("cerraduras_danadas")
            if (checks.length() > 0) put("instalaciones", checks)

            put("principios_repasados", findViewById<Switch>(R.id.swPrincipios).isChecked)
            put("estado_general", estadoGenVals[spEstadoGeneral.selectedItemPosition])
            // Holds the local absolute path returned by saveSignature.
            put("firma_guarda_url", firmaGuarda)
            put("firma_supervisor_url", firmaSup)
            putStr("observaciones_cierre", findViewById<EditText>(R.id.etObservaciones).text.toString())
        }

        // RESULT_OK is set and the screen closes only after the offline store accepts the visit.
        // On an exception the form stays open with its input intact.
        // Off while saving, so a second tap stores no second record.
        val btnSave = findViewById<Button>(R.id.btnSave).apply { isEnabled = false }
        // The coroutine is tied to the activity's lifecycle, so it ends if the screen is destroyed
        // before the store answers.
        lifecycleScope.launch {
            try {
                OfflineCapture(this@SupervisorRevistaActivity).saveSupervisorVisit(siteId, checkInAt, payload)
                setResult(RESULT_OK); finish()
            } catch (e: Exception) {
                btnSave.isEnabled = true
                // Shows the exception's own message, or the generic save-error string when it has
                // none.
                Toast.makeText(this@SupervisorRevistaActivity, e.message ?: getString(R.string.form_save_error), Toast.LENGTH_LONG).show()
            }
        }
    }

    private fun saveSignature(pad: SignaturePadView): String? {
        // createTempFile adds a random part after the millisecond prefix, so two signatures saved
        // in the same millisecond still get separate files; a null directory falls back to the
        // system temp directory.
        val f = File.createTempFile("SIG_${System.currentTimeMillis()}_", ".png", getExternalFilesDir(Environment.DIRECTORY_PICTURES))
        // Returns null when the pad cannot write the image, which save treats as a missing
        // signature.
        return if (pad.saveToFile(f)) f.absolutePath else null
    }

    /**
     * Trims the value and stores it only if something is left, so "  ok " stores "ok" and a blank
     * field adds no key.
     */
    private fun JSONObject.putStr(key: String, value: String) { val v = value.trim(); if (v.isNotEmpty()) put(key, v) }
    /**
     * Short toast from a string resource, used for each validation message.
     */
    private fun toast(resId: Int) = Toast.makeText(this, resId, Toast.LENGTH_SHORT).show()
}
