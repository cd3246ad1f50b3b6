/*
 * Validates a required description, then stores it with the photo paths from getPhotoPaths as one
 * novedad through OfflineCapture inside lifecycleScope. On success it shows a confirmation and
 * closes. On failure it shows the error and lets the user try again.
 */
package co.valvomex.app

import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import co.valvomex.app.data.OfflineCapture
import kotlinx.coroutines.launch

/**
 * Formulario de novedad: una descripción obligatoria y fotos opcionales,
 * guardadas localmente mediante OfflineCapture.
 */
class NovedadFormActivity : PhotoFormActivity() {

    private lateinit var etDescription: EditText
    private lateinit var tvPhotoCount: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_novedad_form)
        etDescription = findViewById(R.id.etDescription)
        tvPhotoCount = findViewById(R.id.tvPhotoCount)

        findViewById<Button>(R.id.btnAddPhoto).setOnClickListener { capturePhoto() }
        findViewById<Button>(R.id.btnSave).setOnClickListener { save() }
    }

    override fun onPhotosChanged(count: Int) {
        // A count of zero clears the label rather than showing a zero count.
        tvPhotoCount.text = if (count == 0) "" else getString(R.string.form_photo_count, count)
    }

    private fun save() {
        // Trimming first means input of only spaces counts as empty and is rejected before
        // anything is stored.
        val description = etDescription.text.toString().trim()
        if (description.isEmpty()) {
            Toast.makeText(this, R.string.form_description_required, Toast.LENGTH_SHORT).show()
            return
        }
        // Off while saving, so a second tap stores no second record.
        val btnSave = findViewById<Button>(R.id.btnSave).apply { isEnabled = false }
        lifecycleScope.launch {
            try {
                OfflineCapture(this@NovedadFormActivity)
                    .saveNovedad(description, getPhotoPaths().toList())

                Toast.makeText(this@NovedadFormActivity, R.string.form_saved, Toast.LENGTH_SHORT)
                    .show()
                // The form closes only after saveNovedad returns without throwing.
                finish()
            } catch (e: Exception) {
                // Turning the button back on allows a retry, and the typed description stays in
                // the field.
                btnSave.isEnabled = true
                // When the exception has no message, the generic save error is shown instead.
                Toast.makeText(
                    this@NovedadFormActivity,
                    e.message ?: getString(R.string.form_save_error),
                    Toast.LENGTH_LONG
                ).show()
            }
        }
    }
}
