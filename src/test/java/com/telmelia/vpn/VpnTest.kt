/*
 * Robolectric tests of the tunnel: choosing a server, consent, connecting and disconnecting, a
 * failing backend, and the timer and speed shown while connected. Before tapping power, the tests
 * replace the activity's backend with a GoBackend subclass so they can record configs, supply
 * growing byte counters or throw. powerOn from Host waits for the connected status. Other outcomes
 * are awaited with waitFor, because the app changes state on worker threads.
 */
package com.telmelia.vpn

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import java.time.Duration
import org.amnezia.awg.backend.GoBackend
import org.amnezia.awg.backend.Statistics
import org.amnezia.awg.backend.Tunnel
import org.amnezia.awg.config.Config
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowVpnService

@RunWith(RobolectricTestRunner::class)
class VpnTest {
    private val germany = server("de", "Германия", "Франкфурт", "🇩🇪")
    private val finland = server("fi", "Финляндия", "Хельсинки", "🇫🇮", jc = 4)

    @Before fun host() = prepareHost()

    private fun MainActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    /** Records the configs it is given; its counters grow by 1,250,000 bytes down, 250,000 up a read. */
    class Traffic(context: Context) : GoBackend(context) {
        // Kept as a field so the test can read it after the connect, which runs on a worker, has
        // finished.
        val configs = mutableListOf<Config?>()
        private var reads = 0L

        override fun setState(tunnel: Tunnel, state: Tunnel.State, config: Config?): Tunnel.State =
            super.setState(tunnel, state, config).also { configs += config }

        override fun getStatistics(tunnel: Tunnel): Statistics {
            // read is captured per call, so each Statistics object keeps the values of the read
            // that made it, even after later reads.
            val read = ++reads
            return object : Statistics() {
                override fun totalRx() = read * 1_250_000
                override fun totalTx() = read * 250_000
            }
        }
    }

    @Test
    fun chosenServerIsShownKeptAndConnected() {
        // With no choice saved, the first stored server is the one shown.
        storeActivation(germany, finland)
        val activity = launch().get()
        assertEquals("Германия", activity.text(R.id.serverName))
        // Connected first, so the later server change has a tunnel to bring down.
        activity.powerOn()
        activity.findViewById<View>(R.id.serverPanel).performClick()
        // The row of the server in use ends with a check mark, and the others do not.
        assertTrue(shown("Германия").text.endsWith("✓"))
        assertFalse(shown("Финляндия").text.endsWith("✓"))
        shown("Финляндия").performClick()
        assertEquals(listOf("🇫🇮", "Финляндия", "Хельсинки"), listOf(R.id.serverFlag, R.id.serverName, R.id.serverCity).map { activity.text(it) })
        // Switching servers while connected ends with the tunnel down, not reconnected to the new
        // server.
        waitFor("the tunnel to go down") { activity.text(R.id.statusText) == "НЕ ПОДКЛЮЧЕНО" }

        // A new launch from the same store shows the server picked before, so the choice was
        // saved.
        val again = launch().get()
        assertEquals("Финляндия", again.text(R.id.serverName))
        // Set before powerOn so that the connect goes through Traffic; exactly one non-null config
        // means one setState call brought the tunnel up.
        val backend = Traffic(again).also { again.backend = it }
        again.powerOn()
        assertTrue(backend.configs.single() != null)

        // A server whose config fails to parse is not taken; the one in use stays.
        storeActivation(germany, server("x", "X", "X", "X").put("public_key", "not-a-key"))
        val third = launch().get()
        third.findViewById<View>(R.id.serverPanel).performClick()
        shown("X").performClick()
        // The name did not change to X even though X was clicked.
        assertEquals("Германия", third.text(R.id.serverName))
    }

    @Test
    fun consentThenConnectAndDisconnect() {
        storeActivation(germany)
        val controller = launch()
        val activity = controller.get()
        val consent = Intent("android.net.vpn.action.CONSENT")
        // A non-null prepare result makes the power tap start the consent activity for a result
        // instead of connecting.
        ShadowVpnService.setPrepareResult(consent)
        activity.findViewById<View>(R.id.powerButton).performClick()
        // Robolectric recorded the started intent, and answering it with RESULT_OK acts as the
        // user accepting.
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_OK, null)
        waitFor("the tunnel") { activity.text(R.id.statusText) == "ЗАЩИЩЕНО" }
        assertEquals("OFF", activity.text(R.id.powerButton))
        assertTrue(activity.findViewById<View>(R.id.powerButton).isSelected)
        // Only the format of the date and time is checked, not the moment itself.
        assertTrue(activity.text(R.id.connectionDate).matches(Regex("Подключено: \\d\\d\\.\\d\\d\\.\\d{4} \\d\\d:\\d\\d")))
        // The address fills in separately from the status, so it needs its own wait.
        waitFor("the address") { activity.text(R.id.connectionIp) == "IP: 127.0.0.1" }

        activity.findViewById<View>(R.id.powerButton).performClick()
        waitFor("the tunnel to go down") { activity.text(R.id.statusText) == "НЕ ПОДКЛЮЧЕНО" }
        // All three rows reset together, so none keeps the finished session's values.
        assertEquals(listOf("ON", "Подключено: —", "IP: —"), listOf(R.id.powerButton, R.id.connectionDate, R.id.connectionIp).map { activity.text(it) })

        // A backend whose setState throws shows how a failed connect is handled: the exception's
        // message becomes the toast and the power button works again.
        activity.backend = object : GoBackend(activity) {
            override fun setState(tunnel: Tunnel, state: Tunnel.State, config: Config?) = throw IllegalStateException("Нет интерфейса")
        }
        // The default outcome of powerOn would never come here, so it waits for the error status
        // instead.
        activity.powerOn { activity.text(R.id.statusText) == "ОШИБКА ПОДКЛЮЧЕНИЯ" }
        assertEquals("Нет интерфейса", ShadowToast.getTextOfLatestToast())
        assertTrue(activity.findViewById<View>(R.id.powerButton).isEnabled)
    }

    @Test
    fun timerAndSpeedTickWhileVisible() {
        storeActivation(germany)
        val controller = launch()
        val activity = controller.get()
        // Set before connecting so that speed comes from Traffic's growing counters rather than
        // the zero counters of the default backend.
        activity.backend = Traffic(activity)
        activity.powerOn()
        val looper = shadowOf(Looper.getMainLooper())
        // The activity is paused for three seconds of looper time, and the timer must not redraw
        // while it is not resumed.
        controller.pause()
        looper.idleFor(Duration.ofSeconds(3))
        assertEquals("00:00:00", activity.text(R.id.connectionTimer))
        controller.resume()
        looper.idle()
        // The timer catches up to the full 3 seconds as soon as the activity resumes, so it is
        // worked out from the connection start, not counted tick by tick.
        assertEquals("00:00:03", activity.text(R.id.connectionTimer))
        // previousSample is set by the first statistics read, and until a second read the speed
        // line shows dashes.
        waitFor("the baseline sample") { activity.previousSample > 0 }
        assertEquals("↓ — · ↑ — Мбит/с", activity.text(R.id.connectionSpeed))
        // One more second of looper time moves the timer to 4 and lets the second sample be taken.
        looper.idleFor(Duration.ofSeconds(1))
        assertEquals("00:00:04", activity.text(R.id.connectionTimer))
        // 1,250,000 bytes down and 250,000 up between samples about 1 s apart (idling moves the clock a little).
        waitFor("the speed") { activity.text(R.id.connectionSpeed) != "↓ — · ↑ — Мбит/с" }
        val (down, up) = Regex("↓ (\\d+\\.\\d) · ↑ (\\d+\\.\\d) Мбит/с").matchEntire(activity.text(R.id.connectionSpeed))!!.destructured
        // 1,250,000 bytes is 10,000,000 bits, so over one second that is 10.0 Mbit/s, and 250,000
        // bytes gives 2.0; the tolerances absorb a sample gap that is not exactly 1 s.
        assertEquals(10.0, down.toDouble(), 0.3)
        assertEquals(2.0, up.toDouble(), 0.1)
    }
}
