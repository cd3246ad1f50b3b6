/*
 * Shows the signed-in user's local records that have not been synced yet. It exits at once when no
 * session profile exists. Otherwise it loads those records from the offline database in a
 * lifecycle coroutine and rebuilds one row per record. Each row's status decides its label colour,
 * its error text and whether a discard button appears. Confirming a discard deletes the record by
 * clientId and then repeats the same load-and-render pass.
 */
package co.valvomex.app

import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import co.valvomex.app.data.OfflineDatabase
import co.valvomex.app.data.OfflineRecord
import co.valvomex.app.data.SessionStore
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.launch

/** Registros locales no sincronizados del usuario con sesión activa; los que tienen error local se pueden descartar. */
class PendingRecordsActivity : AppCompatActivity() {
  /**
   * Null until onCreate finds a profile; refresh does nothing while it is null.
   */
  private var userId: String? = null
  private lateinit var llRecords: LinearLayout
  private lateinit var tvEmpty: TextView

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    // Finishing before setContentView means the lateinit views are never assigned, so no code
    // after this may touch them.
    val profile = SessionStore(this).profile() ?: run {
      finish()
      return
    }
    userId = profile.id
    setContentView(R.layout.activity_pending_records)
    llRecords = findViewById(R.id.llRecords)
    tvEmpty = findViewById(R.id.tvEmpty)
    refresh()
  }

  fun refresh() {
    val uid = userId ?: return
    // lifecycleScope cancels the query if the activity is destroyed, and render runs on its
    // main-thread dispatcher, so views are only changed from the UI thread.
    lifecycleScope.launch {
      val dao = OfflineDatabase.get(this@PendingRecordsActivity).records()
      val list = dao.listNotSynced(uid)
      render(list)
    }
  }

  private fun render(records: List<OfflineRecord>) {
    // Each refresh starts from an empty container, so calling it again never duplicates rows.
    llRecords.removeAllViews()
    tvEmpty.visibility = if (records.isEmpty()) View.VISIBLE else View.GONE
    val inflater = LayoutInflater.from(this)
    for (r in records) {
      // Passing the parent with attachToRoot false applies the row's layout params, and the row is
      // added explicitly after it is filled.
      val row = inflater.inflate(R.layout.row_pending_record, llRecords, false)
      row.findViewById<TextView>(R.id.tvRowType).text = typeLabel(r.type)
      row.findViewById<TextView>(R.id.tvRowDate).text = formatLocalDate(r.createdAt)
      val tvStatus = row.findViewById<TextView>(R.id.tvRowStatus)
      val tvErr = row.findViewById<TextView>(R.id.tvRowError)
      val tvHint = row.findViewById<TextView>(R.id.tvRowHint)
      val btnDiscard = row.findViewById<Button>(R.id.btnRowDiscard)
      // The literal "error_local" is checked first, and it is the only branch that wires up the
      // discard button.
      when (r.status) {
        "error_local" -> {
          tvStatus.setText(R.string.pending_status_error)
          tvStatus.setTextColor(COLOR_ERROR)
          tvErr.visibility = View.VISIBLE
          tvErr.text = r.errorMessage.orEmpty()
          btnDiscard.visibility = View.VISIBLE
          btnDiscard.setOnClickListener { confirmDiscard(r) }
        }
        // A retryable error shows its message and a hint but sets no discard listener.
        OfflineRecord.STATUS_ERROR -> {
          tvStatus.setText(R.string.pending_status_error_retry)
          tvStatus.setTextColor(COLOR_RETRY)
          tvErr.visibility = View.VISIBLE
          tvErr.text = r.errorMessage.orEmpty()
          tvHint.visibility = View.VISIBLE
          tvHint.setText(R.string.pending_retryable_hint)
        }
        else -> {
          tvStatus.setText(R.string.pending_status_pending)
          tvStatus.setTextColor(COLOR_PENDING)
        }
      }
      llRecords.addView(row)
    }
  }

  private fun confirmDiscard(record: OfflineRecord) {
    val summary = "${typeLabel(record.type)} · ${formatLocalDate(record.createdAt)}"
    AlertDialog.Builder(this)
      .setTitle(R.string.pending_discard_title)
      .setMessage("$summary\n\n${getString(R.string.pending_discard_message)}")
      .setPositiveButton(R.string.pending_discard_confirm) { _, _ ->
        lifecycleScope.launch {
          // Instead of removing the row by hand, the list is reloaded from the database, so the
          // screen matches what is stored.
          OfflineDatabase.get(this@PendingRecordsActivity).records().delete(record.clientId)
          refresh()
        }
      }
      .setNegativeButton(R.string.pending_cancel, null)
      .show()
  }

  /**
   * An unknown type is shown as its raw string.
   */
  private fun typeLabel(type: String): String = when (type) {
    OfflineRecord.TYPE_MARCACION -> getString(R.string.offline_marcacion)
    OfflineRecord.TYPE_NOVEDAD -> getString(R.string.offline_novedad)
    OfflineRecord.TYPE_INVENTARIO -> getString(R.string.offline_inventario)
    OfflineRecord.TYPE_SUPERVISOR_VISIT -> getString(R.string.sup_visit_title)
    OfflineRecord.TYPE_MANAGER_VISIT -> getString(R.string.mgr_title)
    else -> type
  }

  /**
   * Parses an ISO-8601 instant and shows it in the device zone; for example, 14:30 UTC in a UTC-5
   * zone reads 09:30. A string that fails to parse is shown unchanged.
   */
  private fun formatLocalDate(iso: String): String = runCatching {
    val instant = Instant.parse(iso)
    DATE_FORMAT.format(instant.atZone(ZoneId.systemDefault()))
  }.getOrDefault(iso)

  companion object {
    // No year is shown, only day/month and 24-hour time.
    private val DATE_FORMAT = DateTimeFormatter.ofPattern("dd/MM HH:mm")
    private val COLOR_PENDING = Color.parseColor("#6B7280")
    private val COLOR_ERROR = Color.parseColor("#DC2626")
    private val COLOR_RETRY = Color.parseColor("#B45309")
  }
}
