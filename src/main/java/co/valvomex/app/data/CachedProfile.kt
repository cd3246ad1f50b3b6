/*
 * Cached user profile in which only the id and role are non-nullable.
 */
package co.valvomex.app.data

data class CachedProfile(
    val id: String,
    val role: String,
    val fullName: String?,
    val organizationId: String?,
    val zoneId: String?,
    val siteId: String?,
)
