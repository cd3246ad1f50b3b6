package co.valvomex.app.net

/**
 * Hosts controlados por Zenit: los ÚNICOS a los que se estampa `X-Zenit-Version-Code`.
 */
internal val HOSTS_DE_ZENIT: Set<String> = setOf(
    "app.empresa.example",
    "plataforma-web.example",
)

/** `true` si [host] es un host controlado por Zenit (case-insensitive). */
internal fun esHostDeZenit(host: String): Boolean = host.lowercase() in HOSTS_DE_ZENIT
