/*
 * Robolectric tests of key entry on the activation screen and of what a stored activation does at
 * launch. Each test begins with prepareHost. It drives MainActivity through the activate helper,
 * which types a key and taps the button, and then reads the button, the latest toast and the
 * encrypted prefs that securePrefs opens. The app answers on worker threads, so waitFor pumps the
 * main looper until a toast appears, and that toast is the sign that the request came back.
 */
package com.telmelia.vpn

import android.view.View
import android.widget.EditText
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ActivationTest {
    /**
     * Runs before each test, so keys made by an earlier test are cleared before MainActivity opens
     * its store.
     */
    @Before fun host() = prepareHost()

    /**
     * The key is set exactly as given, spaces included, so any trimming is left to the app, as
     * keyLengthIsCountedAfterTrimming checks.
     */
    private fun MainActivity.activate(key: String) {
        findViewById<EditText>(R.id.licenseInput).setText(key)
        findViewById<View>(R.id.activateButton).performClick()
    }

    @Test
    fun licenceServerRefusesTheKey() {
        val activity = launch().get()
        activity.activate("tlm-2024-abcd-efgh")
        val button = activity.findViewById<TextView>(R.id.activateButton)
        // Read straight after the click, before the looper runs, so this is the busy label shown
        // while the request is in flight.
        assertEquals("АКТИВАЦИЯ…", button.text)
        waitFor("the refusal") { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("Ключ не найден или больше не действует", ShadowToast.getTextOfLatestToast())
        assertEquals("ДОБАВИТЬ КЛЮЧ", button.text)
        assertEquals(true, button.isEnabled)
        // A refusal leaves a device id behind but no key pair or activation, so a refused key is
        // never half-activated.
        assertNotNull(securePrefs().getString("device_id", null))
        assertNull(securePrefs().getString("private_key", null))
        assertNull(securePrefs().getString("activation", null))
    }

    @Test
    fun keyLengthIsCountedAfterTrimming() {
        val activity = launch().get()
        val input = activity.findViewById<EditText>(R.id.licenseInput)
        // Each trims to fewer than 12 characters: 0, 11, and 11 again (the last is 17 with its
        // spaces), so each must be refused before any request.
        for (short in listOf("", "ABCDEFGHIJK", "   abcdefghijk   ")) {
            // Cleared first so the assertion below sees the error set by this click, not one left
            // by the previous pass.
            input.error = null
            activity.activate(short)
            assertEquals("Введите ключ доступа", input.error)
        }
        // A device id is stored only once a request is made (see licenceServerRefusesTheKey), so
        // its absence shows that no short key was sent.
        assertNull("no request for a short key", securePrefs().getString("device_id", null))
        input.error = null
        // Trimmed, this is exactly 12 characters, the shortest length that passes.
        activity.activate(" abcdefghijkl ")
        assertNull(input.error)
        waitFor("a 12-character key to be sent") { ShadowToast.getTextOfLatestToast() != null }
        assertNotNull(securePrefs().getString("device_id", null))
    }

    @Test
    fun refusedRefreshDropsTheStoredActivation() {
        // Given a device id, the launch refresh runs and is refused, which drops only the
        // activation, while the device id and private key stay.
        storeActivation(server("de", "Германия", "Франкфурт", "🇩🇪"), deviceId = "device-1")
        val activity = launch().get()
        waitFor("the activation screen") { activity.findViewById<View>(R.id.activationPanel).visibility == View.VISIBLE }
        assertEquals(View.GONE, activity.findViewById<View>(R.id.vpnPanel).visibility)
        assertEquals("Подписка закончилась или ключ был заменён. Введите действующий ключ.", ShadowToast.getTextOfLatestToast())
        assertNull(securePrefs().getString("activation", null))
        assertEquals("device-1", securePrefs().getString("device_id", null))
        assertNotNull(securePrefs().getString("private_key", null))
    }

    @Test
    fun cachedServersStayWhenTheServerIsDown() {
        // Stopped before storing and launching, so the launch refresh cannot succeed and the
        // cached activation must carry the screen.
        StandInServer.stop()
        storeActivation(server("de", "Германия", "Франкфурт", "🇩🇪"), deviceId = "device-1")
        val activity = launch().get()
        assertEquals("Германия", activity.findViewById<TextView>(R.id.serverName).text)
        // The tunnel change queues behind the refresh on the same worker.
        activity.powerOn()
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.vpnPanel).visibility)
        // The failed refresh kept the activation, unlike the refusal in
        // refusedRefreshDropsTheStoredActivation.
        assertNotNull(securePrefs().getString("activation", null))
    }

    @Test
    fun malformedCachedServerIsReported() {
        // Each entry breaks one thing: a public key that is not a valid key, a non-number in a
        // numeric field, a newline that smuggles in a section or a line, an empty required value,
        // or a missing JSON field.
        val bad = listOf(
            server("x", "X", "X", "X").put("public_key", "not-a-key"),
            server("x", "X", "X", "X", jc = 4).put("rekey_after_time", "soon"),
            server("x", "X", "X", "X").put("dns", "1.1.1.1\n[Tunnel]"),
            server("x", "X", "X", "X").put("endpoint", "x:1\nListenPort = 1"),
            server("x", "X", "X", "X").put("address", ""),
            server("x", "X", "X", "X").apply { remove("city") },
        )
        for (server in bad) {
            // No device id is given, so no refresh runs, and the failure can only come from
            // loading the cached server.
            storeActivation(server)
            val activity = launch().get()
            // The JSON is the assertion message, so a failure names which malformed entry got
            // through.
            assertEquals(server.toString(), View.VISIBLE, activity.findViewById<View>(R.id.activationPanel).visibility)
            assertEquals("Не удалось загрузить сохранённое подключение", ShadowToast.getTextOfLatestToast())
        }
    }
}
