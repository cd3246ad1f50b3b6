package co.valvomex.app.data

/** Visibilidad offline del menú según el rol y el puesto de la sesión cacheada. */
data class MenuOffline(val minuta: Boolean, val marcacion: Boolean, val inventario: Boolean)
