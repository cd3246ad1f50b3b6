/*
 * Lets a supervisor pick one of the cached sites, check in there, watch an elapsed-time counter
 * and then open the inspection screen, and ends the visit once that screen reports success. The
 * start button sets the shared state (selected site, check-in instant and clock base). The timer
 * and the inspection button both read that state, so nothing happens until start has been pressed.
 * The timer reposts itself every second on the main looper until `onDestroy` removes it.
 */
package co.valvomex.app

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.View
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import co.valvomex.app.data.CachedSite
import co.valvomex.app.data.SessionStore
import java.time.Instant
import java.util.Locale

/**
 * Visita de Supervisor: selector de puesto → check-in (con cronómetro) →
 * revista guiada. Al guardarse la revista, la visita termina.
 */
class SupervisorVisitActivity : AppCompatActivity() {

    private lateinit var sites: List<CachedSite>
    private var selectedSite: CachedSite? = null
    private var checkInAtIso: String? = null
    /**
     * Monotonic base for the counter, so changes to the wall clock do not affect it, unlike
     * `checkInAtIso`.
     */
    private var startElapsedMs = 0L
    private lateinit var tvTimer: TextView

    private val timerHandler = Handler(Looper.getMainLooper())
    private val timerTick = object : Runnable {
        override fun run() {
            // Whole seconds since check-in, e.g. 125000 ms gives 125 s, shown as "02:05"; minutes
            // never wrap, so past an hour it reads "61:05" and so on.
            val s = (SystemClock.elapsedRealtime() - startElapsedMs) / 1000
            tvTimer.text = String.format(Locale.US, "%02d:%02d", s / 60, s % 60)
            // Rescheduling itself makes a single post start an endless one-second loop.
            timerHandler.postDelayed(this, 1000)
        }
    }

    private val revistaLauncher: ActivityResultLauncher<Intent> = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode == RESULT_OK) {
            Toast.makeText(this, R.string.sup_visit_saved, Toast.LENGTH_LONG).show()
            finish()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_supervisor_visit)

        tvTimer = findViewById(R.id.tvTimer)
        val selectGroup = findViewById<LinearLayout>(R.id.selectGroup)
        val activeGroup = findViewById<LinearLayout>(R.id.activeGroup)
        val spSite = findViewById<Spinner>(R.id.spSite)
        val tvSiteName = findViewById<TextView>(R.id.tvSiteName)

        val session = SessionStore(this)
        sites = session.sites()

        // With no sites the spinner would be empty, so the screen closes before any adapter or
        // listener is set.
        if (sites.isEmpty()) {
            Toast.makeText(this, R.string.sup_visit_no_sites, Toast.LENGTH_LONG).show()
            finish()
            return
        }

        spSite.adapter = ArrayAdapter(
            this, android.R.layout.simple_spinner_dropdown_item, sites.map { it.name }
        )

        findViewById<Button>(R.id.btnStart).setOnClickListener {
            // `getOrNull` covers the position -1 reported when nothing is selected.
            val site = sites.getOrNull(spSite.selectedItemPosition) ?: return@setOnClickListener
            selectedSite = site
            checkInAtIso = Instant.now().toString()
            startElapsedMs = SystemClock.elapsedRealtime()
            tvSiteName.text = getString(R.string.sup_visit_at, site.name)
            selectGroup.visibility = View.GONE
            activeGroup.visibility = View.VISIBLE
            // The start controls are hidden at this point, so the tick is posted only once.
            timerHandler.post(timerTick)
        }

        findViewById<Button>(R.id.btnRevista).setOnClickListener {
            // Ignored until a site has been checked in.
            val site = selectedSite ?: return@setOnClickListener
            revistaLauncher.launch(
                Intent(this, SupervisorRevistaActivity::class.java)
                    .putExtra(SupervisorRevistaActivity.EXTRA_SITE_ID, site.id)
                    .putExtra(SupervisorRevistaActivity.EXTRA_SITE_NAME, site.name)
                    .putExtra(SupervisorRevistaActivity.EXTRA_CHECK_IN_AT, checkInAtIso)
            )
        }

        findViewById<Button>(R.id.btnCancel).setOnClickListener { finish() }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Without this the self-posting tick would keep running after the activity is gone.
        timerHandler.removeCallbacks(timerTick)
    }
}
