package co.valvomex.app.data

/**
 * The spinner shows name; id and name are passed to revista.
 */
data class CachedSite(
    val id: String,
    val name: String,
    val postType: String,
    // Cliente/mandante del puesto; el id puede ser nulo.
    val clientId: String? = null,
    val clientName: String = "",
)
