/*
 * Maps an ApplicationExitInfo reason code to its constant name in capitals, which is used as the
 * motivo field of queued exit events. A code that matches no branch gives null, and the caller
 * stores that as JSON null.
 */
@file:JvmName("CierresDelProcesoKt")

package co.valvomex.app.telemetria

import android.app.ApplicationExitInfo

/**
 * Nombre de un motivo de cierre; null si el código no está en la tabla.
 */
fun nombreDelMotivo(codigo: Int): String? = when (codigo) {
    ApplicationExitInfo.REASON_SIGNALED -> "SIGNALED"
    ApplicationExitInfo.REASON_EXIT_SELF -> "EXIT_SELF"
    ApplicationExitInfo.REASON_CRASH -> "CRASH"
    ApplicationExitInfo.REASON_CRASH_NATIVE -> "CRASH_NATIVE"
    ApplicationExitInfo.REASON_ANR -> "ANR"
    ApplicationExitInfo.REASON_LOW_MEMORY -> "LOW_MEMORY"
    ApplicationExitInfo.REASON_DEPENDENCY_DIED -> "DEPENDENCY_DIED"
    ApplicationExitInfo.REASON_INITIALIZATION_FAILURE -> "INITIALIZATION_FAILURE"
    ApplicationExitInfo.REASON_PERMISSION_CHANGE -> "PERMISSION_CHANGE"
    ApplicationExitInfo.REASON_EXCESSIVE_RESOURCE_USAGE -> "EXCESSIVE_RESOURCE_USAGE"
    ApplicationExitInfo.REASON_USER_REQUESTED -> "USER_REQUESTED"
    ApplicationExitInfo.REASON_USER_STOPPED -> "USER_STOPPED"
    ApplicationExitInfo.REASON_FREEZER -> "FREEZER"
    ApplicationExitInfo.REASON_PACKAGE_STATE_CHANGE -> "PACKAGE_STATE_CHANGE"
    ApplicationExitInfo.REASON_PACKAGE_UPDATED -> "PACKAGE_UPDATED"
    ApplicationExitInfo.REASON_OTHER -> "OTHER"
    // UNKNOWN is matched as its own branch, so it keeps a name. Only codes that match none of the
    // branches return null.
    ApplicationExitInfo.REASON_UNKNOWN -> "UNKNOWN"
    else -> null
}
