package co.valvomex.app.sync

/** Error controlado durante la sincronización (mensaje apto para el usuario). */
class SyncException(message: String) : Exception(message)
