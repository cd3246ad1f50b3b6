/*
 * Checks how the page's session bundle is cached, read back and cleared, and how that starts and
 * stops `UbicacionService`. `SessionBridge` writes the bundle, and a separate `SessionStore` over
 * the same context reads it as typed values. The second test feeds partial or malformed bundles to
 * confirm that each reader falls back to null, empty or a default instead of throwing.
 */
package co.valvomex.app

import co.valvomex.app.data.SessionStore
import co.valvomex.app.location.UbicacionService
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SesionTest {
    @Before fun antes() = Apoyo.reiniciar()

    @Test fun pageSessionIsReadBackAndClosingStopsTracking() {
        val bridge = SessionBridge(Apoyo.app)
        bridge.cacheSession(Apoyo.bundle(rol = "supervisor").toString())
        // Caching a supervisor session starts the tracking service.
        assertEquals(UbicacionService::class.java.name, shadowOf(Apoyo.app).nextStartedService.component?.className)

        val store = SessionStore(Apoyo.app)
        assertTrue(store.hasSession())
        assertTrue(store.lastUpdatedAt() > 0)
        assertEquals("u-supervisor", store.profile()?.id)
        assertTrue(store.isSupervisor)
        assertEquals("Bodega", store.site()?.name)
        // Each site exposes its client id and name in bundle order.
        assertEquals(listOf("c1" to "Logística", "c2" to "Torre SA"), store.sites().map { it.clientId to it.clientName })
        assertEquals("QR-1", store.checkpoints().single().qrToken)
        assertEquals("acceso-1", store.accessToken())

        // A token refresh keeps the same profile: tracking is not started again.
        store.updateTokens("acceso-2", "refresco-2", 99L)
        assertNull(shadowOf(Apoyo.app).nextStartedService)
        assertEquals("refresco-2", store.refreshToken())
        assertEquals(99L, store.expiresAt())

        bridge.clearSession()
        assertFalse(store.hasSession())
        // Clearing the session also stops the tracking service.
        assertEquals(UbicacionService::class.java.name, shadowOf(Apoyo.app).nextStoppedService.component?.className)
    }

    @Test fun storeFallsBackOnMissingAndMalformedData() {
        val store = SessionStore(Apoyo.app)
        // The bundle has no role, one site without client data, a non-object array entry, a null
        // expiry and an empty token.
        Apoyo.entrar(JSONObject().put("profile", JSONObject().put("id", "u1"))
            .put("sites", org.json.JSONArray().put(JSONObject().put("id", "s1")).put("no es objeto"))
            .put("session", JSONObject().put("expires_at", JSONObject.NULL).put("access_token", "")))
        // The missing role reads as "", the non-object site is skipped, and the remaining site
        // gets the "Sin cliente" default.
        assertEquals("", store.profile()?.role)
        assertNull(store.site())
        assertEquals("Sin cliente", store.sites().single().clientName)
        assertTrue(store.checkpoints().isEmpty())
        assertNull(store.expiresAt())
        // An empty access token reads as null, not as "".
        assertNull(store.accessToken())
        assertFalse(store.isRondero)

        Apoyo.entrar(JSONObject().put("profile", JSONObject().put("id", " ")))
        // A blank profile id does not count as a session.
        assertFalse(store.hasSession())
        SessionBridge(Apoyo.app).cacheSession("{roto")
        // Unparseable JSON leaves no readable profile.
        assertNull(store.profile())
        store.updateTokens("a", "r", 1L) // no readable bundle: nothing is created
        assertNull(store.accessToken())
    }
}
