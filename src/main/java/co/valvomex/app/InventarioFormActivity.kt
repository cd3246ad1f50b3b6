/*
 * Runs the inventory form: a plate, a vehicle, a location, observations, a damage switch with its
 * description, and photos. Photo capture comes from PhotoFormActivity. The add-photo button calls
 * capturePhoto, onPhotosChanged keeps the count label current, and getPhotoPaths supplies the
 * paths at save time. save checks the required fields first, then writes the record through
 * OfflineCapture in a coroutine tied to the activity lifecycle.
 */
package co.valvomex.app

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast

import androidx.lifecycle.lifecycleScope

import co.valvomex.app.data.OfflineCapture

import kotlinx.coroutines.launch

class InventarioFormActivity : PhotoFormActivity() {

    private lateinit var etPlate: EditText
    private lateinit var etVehiculo: EditText
    private lateinit var etUbicacion: EditText
    private lateinit var etObservaciones: EditText
    private lateinit var swNovedad: Switch
    private lateinit var etNovedad: EditText
    private lateinit var tvPhotoCount: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_inventario_form)

        etPlate = findViewById(R.id.etPlate)
        etVehiculo = findViewById(R.id.etVehiculo)
        etUbicacion = findViewById(R.id.etUbicacion)
        etObservaciones = findViewById(R.id.etObservaciones)
        swNovedad = findViewById(R.id.swNovedad)
        etNovedad = findViewById(R.id.etNovedad)
        tvPhotoCount = findViewById(R.id.tvPhotoCount)

        // The description field is only hidden when the switch is off, not cleared, so save still
        // passes its text along.
        swNovedad.setOnCheckedChangeListener { _, checked ->
            etNovedad.visibility = if (checked) View.VISIBLE else View.GONE
        }

        findViewById<Button>(R.id.btnAddPhoto).setOnClickListener { capturePhoto() }
        findViewById<Button>(R.id.btnSave).setOnClickListener { save() }
    }

    override fun onPhotosChanged(count: Int) {
        // Zero photos clears the label instead of showing a count; for example, a count of 3 fills
        // form_photo_count with 3.
        tvPhotoCount.text = if (count == 0) "" else getString(R.string.form_photo_count, count)
    }

    private fun save() {
        // Input is trimmed so that whitespace-only entries count as empty in the checks below.
        val plate = etPlate.text.toString().trim()
        val ubicacion = etUbicacion.text.toString().trim()
        val hasDamage = swNovedad.isChecked
        val novedadDesc = etNovedad.text.toString().trim()

        // Checks run in order (plate, location, damage description), and the first failure
        // returns, so only one message shows per tap.
        if (plate.isEmpty()) {
            Toast.makeText(this, R.string.form_plate_required, Toast.LENGTH_SHORT).show()
            return
        }
        if (ubicacion.isEmpty()) {
            Toast.makeText(this, R.string.form_location_required, Toast.LENGTH_SHORT).show()
            return
        }
        // A description is required only while the switch is on.
        if (hasDamage && novedadDesc.isEmpty()) {
            Toast.makeText(this, R.string.form_damage_required, Toast.LENGTH_SHORT).show()
            return
        }

        // finish() runs only after saveInventario returns. On an exception the screen stays open
        // with its input and photos, and the exception message is shown, or the generic error if
        // it has none.
        // Off while saving, so a second tap stores no second record.
        val btnSave = findViewById<Button>(R.id.btnSave).apply { isEnabled = false }
        lifecycleScope.launch {
            try {
                // The vehicle and observations fields are optional and may be sent as empty
                // strings; toList passes a separate list of the current photo paths.
                OfflineCapture(this@InventarioFormActivity).saveInventario(
                    plate = plate,
                    vehiculo = etVehiculo.text.toString().trim(),
                    ubicacion = ubicacion,
                    observaciones = etObservaciones.text.toString().trim(),
                    conNovedad = hasDamage,
                    novedadDescripcion = novedadDesc,
                    photoPaths = getPhotoPaths().toList(),
                )
                Toast.makeText(this@InventarioFormActivity, R.string.form_saved, Toast.LENGTH_SHORT).show()
                finish()
            } catch (e: Exception) {
                btnSave.isEnabled = true
                Toast.makeText(
                    this@InventarioFormActivity,
                    e.message ?: getString(R.string.form_save_error),
                    Toast.LENGTH_LONG,
                ).show()
            }
        }
    }
}
