/*
 * Extracts profile.id from a bundle's JSON text, giving null for a blank id or text that fails to
 * parse.
 */
@file:JvmName("SessionBridgeKt")

package co.valvomex.app

import org.json.JSONObject

/**
 * El id del perfil del bundle, si lo trae; `null` si no es JSON o no hay id.
 */
internal fun perfilDelBundle(json: String): String? = runCatching {
    JSONObject(json).optJSONObject("profile")?.optString("id")?.takeIf { it.isNotBlank() }
}.getOrNull()
