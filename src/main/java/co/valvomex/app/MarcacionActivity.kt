package co.valvomex.app

import android.os.Bundle
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import co.valvomex.app.data.OfflineCapture
import co.valvomex.app.data.SessionStore
import com.journeyapps.barcodescanner.ScanContract
import com.journeyapps.barcodescanner.ScanOptions
import kotlinx.coroutines.launch

/**
 * Marcación de puntos de recorrido leyendo el QR de cada checkpoint. Se
 * escanea en lote: el botón "Escanear" queda vivo para registrar varios
 * puntos seguidos sin salir de la pantalla.
 *
 * Cada lectura se guarda como marcación mediante OfflineCapture. El nombre
 * del punto se busca en local entre los checkpoints de la sesión solo para
 * mostrarlo; un QR desconocido también se guarda.
 */
class MarcacionActivity : AppCompatActivity() {

    /**
     * Registered as a field so it exists before the activity starts. Null contents means the scan
     * was cancelled and nothing is recorded.
     */
    private val scanLauncher: ActivityResultLauncher<ScanOptions> = registerForActivityResult(ScanContract()) { result ->
        result.contents?.let { handleScan(it.trim()) }
    }

    private lateinit var tvCount: TextView
    private lateinit var tvLast: TextView
    private var scannedThisSession = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_marcacion)
        tvCount = findViewById(R.id.tvCount)
        tvLast = findViewById(R.id.tvLast)
        updateCount()
        findViewById<Button>(R.id.btnScan).setOnClickListener { launchScanner() }
        findViewById<Button>(R.id.btnDone).setOnClickListener { finish() }
    }

    private fun launchScanner() {
        val options = ScanOptions()
            .setDesiredBarcodeFormats(ScanOptions.QR_CODE)
            .setPrompt(getString(R.string.marcacion_prompt))
            .setBeepEnabled(true)
            .setOrientationLocked(false)
            .setCaptureActivity(QrCaptureActivity::class.java)
        scanLauncher.launch(options)
    }

    private fun handleScan(token: String) {
        if (token.isEmpty()) return
        // The lookup only picks the name to display. A token that matches no checkpoint is still
        // saved.
        val checkpoint = SessionStore(this).checkpoints().firstOrNull { it.qrToken == token }
        lifecycleScope.launch {
            try {
                OfflineCapture(this@MarcacionActivity).saveMarcacion(token)
                // Counts only saves that succeeded in this activity instance. It is a plain field,
                // so it starts again at zero whenever the activity is created.
                scannedThisSession += 1
                updateCount()
                tvLast.text = if (checkpoint != null) {
                    getString(R.string.marcacion_ok, checkpoint.nombre)
                } else {
                    getString(R.string.marcacion_ok_unknown)
                }
            } catch (e: Exception) {
                // On failure the count and the last-point text stay unchanged. The scan button
                // stays active so the point can be scanned again.
                Toast.makeText(
                    this@MarcacionActivity,
                    e.message ?: getString(R.string.form_save_error),
                    Toast.LENGTH_LONG
                ).show()
            }
        }
    }

    private fun updateCount() {
        tvCount.text = getString(R.string.marcacion_count, scannedThisSession)
    }
}
