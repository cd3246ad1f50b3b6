package co.valvomex.app.sync

/** Resumen de una sincronización. */
data class SyncSummary(
    val inserted: Int,
    val duplicate: Int,
    val error: Int
) {
    /**
     * This counts reconciled results, not the records that were sent.
     */
    val total: Int get() = inserted + duplicate + error
}
