/*
 * Shows the offline-mode menu for the signed-in profile, opens the capture screens that the
 * session's role flags allow, and sends pending records to the server. Nothing is set up without a
 * stored profile: only a no-session notice appears and the buttons get no handlers. The pending
 * count is read from OfflineDatabase for the profile's id and decides whether the sync button is
 * enabled. A sync checks reachability, runs SyncClient, shows its inserted, duplicate and error
 * counts, then re-reads the pending count.
 */
package co.valvomex.app

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope

import co.valvomex.app.data.OfflineDatabase
import co.valvomex.app.data.SessionStore
import co.valvomex.app.net.ConnectivityMonitor
import co.valvomex.app.sync.SyncClient
import co.valvomex.app.sync.SyncException

import kotlinx.coroutines.launch

/**
 * Selector de modo offline. Menú principal: módulos operativo, de supervisión
 * y de gestión filtrados por rol, más la sincronización de todo lo capturado.
 */
class OfflineActivity : AppCompatActivity() {

    /**
     * Supplies the profile, the site and the rondero, supervisor and manager role flags read in
     * onCreate.
     */
    private lateinit var session: SessionStore
    private lateinit var connectivity: ConnectivityMonitor

    private lateinit var tvSubheader: TextView
    private lateinit var tvPending: TextView
    private lateinit var tvNoSession: TextView
    private lateinit var tvResult: TextView
    private lateinit var llModules: LinearLayout
    private lateinit var btnSync: Button
    private lateinit var syncProgress: ProgressBar

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_offline)

        session = SessionStore(this)
        connectivity = ConnectivityMonitor(this)
        tvSubheader = findViewById(R.id.tvSubheader)
        tvPending = findViewById(R.id.tvPending)
        tvNoSession = findViewById(R.id.tvNoSession)
        tvResult = findViewById(R.id.tvResult)
        llModules = findViewById(R.id.llModules)
        btnSync = findViewById(R.id.btnSync)
        syncProgress = findViewById(R.id.syncProgress)

        // With no profile the method returns before any listener is attached, so the hidden
        // buttons stay inert.
        val profile = session.profile()
        if (profile == null) {
            tvSubheader.visibility = View.GONE
            tvPending.visibility = View.GONE
            llModules.visibility = View.GONE
            btnSync.visibility = View.GONE
            tvNoSession.visibility = View.VISIBLE
            return
        }
        val site = session.site()
        // Name "Ana" and site "Norte" give "Ana · Norte". With no site only the name shows, and a
        // null name becomes "Usuario".
        tvSubheader.text = buildString {
            append(profile.fullName ?: "Usuario")
            if (site != null) append(" · ").append(site.name)
        }

        // Operativo: solo para rondero.
        llModules.visibility = if (session.isRondero) View.VISIBLE else View.GONE
        // Supervisión y gestión: cada bloque según su rol.
        findViewById<LinearLayout>(R.id.llSupervisor).visibility =
            if (session.isSupervisor) View.VISIBLE else View.GONE
        findViewById<LinearLayout>(R.id.llManager).visibility =
            if (session.isManager) View.VISIBLE else View.GONE

        findViewById<Button>(R.id.btnMarcacion).setOnClickListener {
            startActivity(Intent(this, MarcacionActivity::class.java))
        }
        findViewById<Button>(R.id.btnInventario).setOnClickListener {
            startActivity(Intent(this, InventarioFormActivity::class.java))
        }
        findViewById<Button>(R.id.btnNovedad).setOnClickListener {
            startActivity(Intent(this, NovedadFormActivity::class.java))
        }
        findViewById<Button>(R.id.btnVisita).setOnClickListener {
            startActivity(Intent(this, SupervisorVisitActivity::class.java))
        }
        findViewById<Button>(R.id.btnVisitaCliente).setOnClickListener {
            startActivity(Intent(this, ManagerVisitActivity::class.java))
        }

        btnSync.setOnClickListener { runSync() }

        refreshPendingCount()
    }

    override fun onResume() {
        super.onResume()
        // Runs on every return to this screen, so records saved in the opened forms show up in the
        // count.
        refreshPendingCount()
    }

    /**
     * Without a profile it returns and leaves the label and the button untouched.
     */
    private fun refreshPendingCount() {
        val profile = session.profile() ?: return
        lifecycleScope.launch {
            val n = OfflineDatabase.get(this@OfflineActivity).records().pendingCount(profile.id)
            tvPending.text = if (n == 0) getString(R.string.offline_no_pending)
                else getString(R.string.offline_pending_count, n)
            // With 0 pending the no-pending text shows and sync stays disabled. With 3 pending the
            // count text shows and the button is enabled.
            btnSync.isEnabled = n > 0
        }
    }

    private fun runSync() {
        tvResult.text = ""
        syncProgress.visibility = View.VISIBLE
        // Disabling the button before the coroutine starts stops a second tap from launching a
        // parallel sync.
        btnSync.isEnabled = false
        lifecycleScope.launch {
            try {
                if (!connectivity.isReachable()) {
                    // Thrown as SyncException so this message reaches the user through the same
                    // catch as SyncClient's own errors.
                    throw SyncException("Sin conexión. Intenta cuando tengas señal estable.")
                }
                val summary = SyncClient(this@OfflineActivity).sync()
                tvResult.text = getString(
                    R.string.offline_sync_result,
                    summary.inserted, summary.duplicate, summary.error,
                )
            } catch (e: SyncException) {
                tvResult.text = e.message
            } catch (e: Exception) {
                // Any other failure shows a generic string instead of the exception's message.
                tvResult.text = getString(R.string.offline_sync_error)
            } finally {
                syncProgress.visibility = View.GONE
                // Re-enables the button only if records are still pending. When everything is
                // sent, it stays disabled.
                refreshPendingCount()
            }
        }
    }

}
