/*
 * Runs a single-screen VPN client: it trades a license key for an activation record, keeps that
 * record and the device's private key in encrypted preferences, and builds a tunnel config for the
 * chosen server. On start, onCreate calls restore, which calls showActivated to parse the server
 * list; selectServer then turns one server into a parsed Config, and setTunnel hands that Config
 * to GoBackend on the worker thread. Network calls and tunnel changes run off the main thread, and
 * their results come back through runOnUiThread. The session counter lets late async results see
 * that a newer connect or disconnect has happened and drop themselves. While the screen is
 * visible, a one-second tick samples traffic statistics for the timer and speed labels.
 */
package com.telmelia.vpn

import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.net.VpnService
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import java.io.ByteArrayInputStream
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.UUID
import java.util.concurrent.Executors
import javax.net.ssl.HttpsURLConnection
import org.amnezia.awg.backend.GoBackend
import org.amnezia.awg.backend.Tunnel
import org.amnezia.awg.config.Config
import org.amnezia.awg.crypto.Key
import org.amnezia.awg.crypto.KeyPair
import org.json.JSONObject

/**
 * All state lives in this one activity, and every view update happens on the main thread through
 * runOnUiThread. Background work uses three paths: the worker executor, the metricsWorker executor
 * and the plain Thread started in refreshProfile.
 */
class MainActivity : AppCompatActivity() {
    /**
     * Holds one entry of the "servers" array from the activation JSON. The fields through
     * keepalive are required, because showActivated reads them with getString or getInt, which
     * throw if they are missing. The fields after keepalive are read with opt* calls, so a missing
     * key becomes 0 or an empty string. selectServer writes those later fields into the config
     * only when jc is above 0.
     */
    data class Server(
        val id: String,
        val country: String,
        val city: String,
        val flag: String,
        val address: String,
        val dns: String,
        val publicKey: String,
        val endpoint: String,
        val allowedIps: String,
        val keepalive: Int,
        val jc: Int = 0,
        val jmin: Int = 0,
        val jmax: Int = 0,
        val s1: Int = 0,
        val s2: Int = 0,
        val h1: Long = 0L,
        val h2: Long = 0L,
        val h3: Long = 0L,
        val h4: Long = 0L,
        val s3: Int = 0,
        val s4: Int = 0,
        val headerProtectionKey: String = "",
        val rekeyAfterTime: String = "",
        val rekeyTimeout: String = "",
        val rejectAfterTime: String = "",
        val keepaliveTimeout: String = "",
        val maxHandshakeAttempts: String = "",
        val randomTrailers: String = "",
        val disableCookies: String = "",
    )

    /**
     * Runs activation, the config refresh and setTunnel's backend.setState one at a time, in the
     * order they were submitted. A connect request queued behind a slow activation waits for it to
     * finish.
     */
    private val worker = Executors.newSingleThreadExecutor()
    /**
     * Used for the statistics and public-IP lookups, so those never wait behind the worker's long
     * network timeouts. onDestroy shuts it down.
     */
    val metricsWorker = Executors.newSingleThreadExecutor()
    /**
     * Posts metricsTick on the main looper, so the tick itself can touch views directly.
     */
    val metricsHandler = Handler(Looper.getMainLooper())
    lateinit var backend: GoBackend
    private lateinit var prefs: SharedPreferences
    private var servers = emptyList<Server>()
    private var selected = 0
    private var config: Config? = null
    /**
     * Volatile because setTunnel writes it from the worker thread, while the main thread and the
     * metrics callbacks read it.
     */
    @Volatile var connected = false
    /**
     * Set true in onResume and false in onPause. metricsTick checks it first and stops
     * rescheduling itself once it is false.
     */
    internal var visible = false
    /**
     * updateSession increments this on every connect and disconnect. Each async callback captures
     * the value and ignores its result if the value has changed. For example, an IP lookup started
     * in session 3 is discarded after a disconnect moves the counter to 4.
     */
    var session = 0
    private var startedAt = 0L
    /**
     * Uses elapsedRealtime so the connection timer is not affected by changes to the wall clock.
     * startedAt is used only for the displayed connect date.
     */
    var startedElapsed = 0L
    /**
     * previousRx, previousTx and previousSample hold the last statistics sample. A previousSample
     * of 0 means there is no baseline yet, so no speed is shown.
     */
    var previousRx = 0L
    var previousTx = 0L
    var previousSample = 0L
    /**
     * Set when the tunnel comes up, so the first sample only records a baseline and is not turned
     * into a speed.
     */
    var samplePending = false
    private lateinit var activationPanel: LinearLayout
    private lateinit var vpnPanel: LinearLayout
    private lateinit var licenseInput: EditText
    private lateinit var activateButton: TextView
    private lateinit var powerButton: TextView
    private lateinit var statusText: TextView
    private lateinit var serverFlag: TextView
    private lateinit var serverName: TextView
    private lateinit var serverCity: TextView
    private lateinit var bottomNavigation: LinearLayout
    /**
     * The profile view fields point at views inside the open profile dialog. The dismiss listener
     * clears only profileDialog, which is why refreshProfile checks profileDialog?.isShowing
     * before writing to these views.
     */
    private var profileDialog: AlertDialog? = null
    private var profileStatus: TextView? = null
    private var profilePlan: TextView? = null
    private var profileExpiry: TextView? = null
    private var profileDevices: TextView? = null
    /**
     * Stops a second profile request from starting while one is running. Only the main thread
     * reads or changes it.
     */
    private var profileRefreshing = false

    // Раз в секунду обновляет таймер и скорость соединения, пока экран виден.
    private val metricsTick = object : Runnable {
        override fun run() {
            if (!visible) return
            if (connected) {
                // Converts the time since startedElapsed into hours, minutes and seconds. For
                // example, 3725 s becomes 01:02:05.
                val elapsed = (SystemClock.elapsedRealtime() - startedElapsed) / 1000
                findViewById<TextView>(R.id.connectionTimer).text =
                    String.format(Locale.ROOT, "%02d:%02d:%02d", elapsed / 3600, elapsed / 60 % 60, elapsed % 60)
                val current = session
                // getStatistics runs on metricsWorker. The result is applied on the main thread
                // only if the session is unchanged and the tunnel is still connected.
                metricsWorker.execute {
                    val stats = runCatching { backend.getStatistics(tunnel) }.getOrNull() ?: return@execute
                    val now = SystemClock.elapsedRealtime()
                    runOnUiThread {
                        if (!connected || current != session) return@runOnUiThread
                        val rx = stats.totalRx()
                        val tx = stats.totalTx()
                        // Speed is the byte delta times 8, divided by the seconds between samples
                        // and by 1,000,000, which gives Mbit/s. For example, 2,500,000 bytes
                        // received over 2.0 s gives 10.0 Mbit/s down.
                        if (!samplePending && previousSample > 0L && now > previousSample) {
                            val seconds = (now - previousSample) / 1000.0
                            val down = (rx - previousRx) * 8 / seconds / 1_000_000
                            val upload = (tx - previousTx) * 8 / seconds / 1_000_000
                            findViewById<TextView>(R.id.connectionSpeed).text =
                                String.format(Locale.getDefault(), "↓ %.1f · ↑ %.1f Мбит/с", down, upload)
                        }
                        // Every accepted sample becomes the new baseline, including the first
                        // sample after connecting, which skips the speed update.
                        samplePending = false
                        previousRx = rx
                        previousTx = tx
                        previousSample = now
                    }
                }
            }
            // Reschedules itself every second while visible, even when disconnected. The timer and
            // speed are updated only while connected.
            metricsHandler.postDelayed(this, 1000)
        }
    }

    /**
     * Receives tunnel state callbacks from GoBackend. The callback may arrive off the main thread,
     * so all handling is posted to the main thread.
     */
    val tunnel = object : Tunnel {
        override fun getName() = "telmelia-vpn"
        override fun onStateChange(newState: Tunnel.State) {
            runOnUiThread {
                connected = newState == Tunnel.State.UP
                // DOWN resets the labels and bumps the session. UP starts a new session only when
                // a config exists.
                if (newState == Tunnel.State.DOWN) updateSession(false)
                if (newState == Tunnel.State.UP && config != null) updateSession(true)
                // After UP, the next statistics sample only sets a baseline, so bytes counted
                // before the connect are not turned into a speed.
                if (newState == Tunnel.State.UP) samplePending = true
                powerButton.isSelected = connected
                powerButton.text = if (connected) "OFF" else "ON"
                statusText.text = if (connected) "ЗАЩИЩЕНО" else "НЕ ПОДКЛЮЧЕНО"
                statusText.setTextColor(getColor(if (connected) R.color.green else R.color.muted))
            }
        }
    }

    /**
     * Receives the result of the system VPN consent screen. Only RESULT_OK goes on to connect.
     */
    private val vpnPermission = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        if (it.resultCode == RESULT_OK) setTunnel(true)
    }

    override fun onResume() {
        super.onResume()
        visible = true
        // Removes any pending tick before posting a new one, so repeated resumes never start two
        // tick chains.
        metricsHandler.removeCallbacks(metricsTick)
        metricsHandler.post(metricsTick)
    }

    override fun onPause() {
        visible = false
        // Stops the tick chain. Ticks already running return early because visible is now false.
        metricsHandler.removeCallbacks(metricsTick)
        super.onPause()
    }

    override fun onDestroy() {
        metricsHandler.removeCallbacks(metricsTick)
        metricsWorker.shutdown()
        super.onDestroy()
    }

    /**
     * Bumps the session, clears the speed baseline and resets the timer, speed, date and IP
     * labels. On connect it also records the start times and looks up the public IP on
     * metricsWorker.
     */
    private fun updateSession(up: Boolean) {
        session++
        previousSample = 0L
        findViewById<TextView>(R.id.connectionTimer).text = "00:00:00"
        findViewById<TextView>(R.id.connectionSpeed).text = "↓ — · ↑ — Мбит/с"
        findViewById<TextView>(R.id.connectionDate).text = if (up) {
            // startedAt is wall-clock time and feeds only the displayed date. startedElapsed
            // drives the running timer.
            startedAt = System.currentTimeMillis()
            startedElapsed = SystemClock.elapsedRealtime()
            "Подключено: " + SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.getDefault()).format(Date(startedAt))
        } else {
            "Подключено: —"
        }
        findViewById<TextView>(R.id.connectionIp).text = if (up) "IP: проверяем…" else "IP: —"
        if (up) {
            val current = session
            metricsWorker.execute {
                // The lookup uses 5 s connect and read timeouts. Any failure, including a body
                // without "ip", becomes null and is shown as a fallback message.
                val ip = runCatching {
                    val connection = URL("https://api.ipify.org?format=json").openConnection() as HttpsURLConnection
                    connection.connectTimeout = 5000
                    connection.readTimeout = 5000
                    connection.useCaches = false
                    try {
                        JSONObject(connection.inputStream.bufferedReader().use { it.readText() }).getString("ip")
                    } finally {
                        connection.disconnect()
                    }
                }.getOrNull()
                runOnUiThread {
                    // The result is written only if the tunnel is still up and no newer session
                    // has started since the lookup began.
                    if (connected && current == session) {
                        findViewById<TextView>(R.id.connectionIp).text = "IP: ${ip ?: "не удалось проверить"}"
                    }
                }
            }
        }
    }

    /**
     * The order of setup matters: backend, prefs and all view fields must be set before restore(),
     * because restore reads prefs and may call showActivated, which changes those views.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        backend = GoBackend(applicationContext)
        // The master key protects an encrypted preferences file. This activity stores device_id,
        // private_key, activation, license_hint and selected_server there.
        val masterKey = MasterKey.Builder(this).setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build()
        prefs = EncryptedSharedPreferences.create(this, "telmelia_secure", masterKey, EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV, EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM)
        activationPanel = findViewById(R.id.activationPanel)
        vpnPanel = findViewById(R.id.vpnPanel)
        licenseInput = findViewById(R.id.licenseInput)
        activateButton = findViewById(R.id.activateButton)
        powerButton = findViewById(R.id.powerButton)
        statusText = findViewById(R.id.statusText)
        serverFlag = findViewById(R.id.serverFlag); serverName = findViewById(R.id.serverName); serverCity = findViewById(R.id.serverCity)
        bottomNavigation = findViewById(R.id.bottomNavigation)
        findViewById<TextView>(R.id.versionText).text = "v${BuildConfig.VERSION_NAME}"
        restore()
        activateButton.setOnClickListener { activate() }
        findViewById<View>(R.id.serverPanel).setOnClickListener { chooseServer() }
        powerButton.setOnClickListener {
            // VpnService.prepare returns an intent while user consent is still needed, and that
            // intent is launched. It returns null once consent exists, and then the tunnel is
            // connected directly.
            if (connected) setTunnel(false) else VpnService.prepare(this)?.let(vpnPermission::launch) ?: setTunnel(true)
        }
        // Every support, key and info link goes through openTelegram.
        findViewById<View>(R.id.getKeyButton).setOnClickListener { openTelegram("https://t.me/example_vpn_bot?start=app") }
        findViewById<View>(R.id.activationSupportButton).setOnClickListener { openSupport() }
        findViewById<View>(R.id.profileButton).setOnClickListener { showProfile() }
        findViewById<View>(R.id.supportButton).setOnClickListener { openSupport() }
        findViewById<View>(R.id.infoButton).setOnClickListener { showInformation() }
    }

    private fun activate() {
        // The key is trimmed and upper-cased before the length check. For example, "
        // abcd-efgh-ijkl " becomes "ABCD-EFGH-IJKL", which has 14 characters and passes.
        val key = licenseInput.text.toString().trim().uppercase()
        if (key.length < 12) { licenseInput.error = "Введите ключ доступа"; return }
        activateButton.isEnabled = false
        activateButton.text = "АКТИВАЦИЯ…"
        worker.execute {
            try {
                var deviceId = prefs.getString("device_id", null)
                // The device id is generated once and then kept, so every later activation, config
                // and profile request sends the same id.
                if (deviceId == null) { deviceId = UUID.randomUUID().toString(); prefs.edit().putString("device_id", deviceId).apply() }
                val stored = prefs.getString("private_key", null)
                // A stored private key is reused, so the public key sent to the server stays the
                // same across re-activations. A new pair is made only when no key is stored.
                val keys = if (stored == null) KeyPair() else KeyPair(Key.fromBase64(stored))
                val request = JSONObject().put("license_key", key).put("device_id", deviceId).put("public_key", keys.publicKey.toBase64()).put("protocol", "amneziawg").put("dynamic_servers", true)
                val connection = (URL("https://api.vpnapp.example/v1/activate").openConnection() as HttpsURLConnection).apply {
                    // Writing to outputStream sends the POST body. The timeouts are 12 s to
                    // connect and 20 s to read.
                    requestMethod = "POST"; connectTimeout = 12000; readTimeout = 20000; setRequestProperty("Content-Type", "application/json"); doOutput = true
                    outputStream.use { it.write(request.toString().toByteArray()) }
                }
                val code = connection.responseCode
                // Non-2xx bodies come from errorStream. The server's "detail" field becomes the
                // toast text; if the body is not JSON or has no "detail", the generic message is
                // used instead.
                val body = (if (code in 200..299) connection.inputStream else connection.errorStream).bufferedReader().use { it.readText() }
                // Any non-2xx code ends up in the catch block below, which shows the message as a
                // toast and re-enables the button.
                if (code !in 200..299) throw IllegalStateException(runCatching { JSONObject(body).optString("detail").ifEmpty { null } }.getOrNull() ?: "Ошибка активации")
                // The private key is saved only after a 2xx response. If a first activation fails,
                // nothing is stored, and the next attempt generates a fresh pair.
                val privateKey = keys.privateKey.toBase64()
                prefs.edit()
                    .putString("private_key", privateKey)
                    .putString("activation", body)
                    .putString("license_hint", key.takeLast(4))
                    .apply()
                // A response whose servers showActivated refuses leaves the activation screen up.
                runOnUiThread { try { showActivated(body, privateKey) } catch (_: Exception) { showActivationRequired("Ошибка активации") } }
            } catch (e: Exception) {
                // Restores the button so the user can try again. A null exception message falls
                // back to a generic text.
                runOnUiThread { activateButton.isEnabled = true; activateButton.text = "ДОБАВИТЬ КЛЮЧ"; Toast.makeText(this, e.message ?: "Ошибка подключения", Toast.LENGTH_LONG).show() }
            }
        }
    }

    /**
     * Shows the cached activation at once and then checks it in the background. Both the
     * activation record and the private key must be present; otherwise the activation panel is
     * shown.
     */
    private fun restore() {
        val rawAuth = prefs.getString("activation", null); val key = prefs.getString("private_key", null)
        if (rawAuth != null && key != null) {
            try {
                showActivated(rawAuth, key)
                // Runs only if the cached record parsed, so a broken cache leads straight to the
                // activation screen without a network call.
                refreshConfiguration(rawAuth, key)
            } catch (_: Exception) {
                showActivationRequired("Не удалось загрузить сохранённое подключение")
            }
        } else {
            activationPanel.visibility = View.VISIBLE
            vpnPanel.visibility = View.GONE
            bottomNavigation.visibility = View.GONE
        }
    }

    /**
     * Asks the server for current servers using the device_token from the cached record. Network
     * failures and unexpected codes keep the cached view unchanged.
     */
    private fun refreshConfiguration(cachedAuth: String, privateKey: String) {
        worker.execute {
            try {
                val deviceToken = JSONObject(cachedAuth).getString("device_token")
                // Without a stored device id there is nothing to send, so the refresh is skipped
                // silently.
                val deviceId = prefs.getString("device_id", null) ?: return@execute
                val request = JSONObject()
                    .put("device_id", deviceId)
                    .put("device_token", deviceToken)
                    .put("protocol", "amneziawg")
                    .put("dynamic_servers", true)
                val connection = (URL("https://api.vpnapp.example/v1/config").openConnection() as HttpsURLConnection).apply {
                    requestMethod = "POST"
                    connectTimeout = 12000
                    readTimeout = 20000
                    setRequestProperty("Content-Type", "application/json")
                    doOutput = true
                    outputStream.use { it.write(request.toString().toByteArray()) }
                }
                val code = connection.responseCode
                // 401 or 403 removes only the activation record. The private key and device id
                // remain, so the next activate reuses them.
                if (code == 401 || code == 403) {
                    prefs.edit().remove("activation").apply()
                    runOnUiThread { showActivationRequired("Подписка закончилась или ключ был заменён. Введите действующий ключ.") }
                    return@execute
                }
                if (code !in 200..299) return@execute
                val fresh = connection.inputStream.bufferedReader().use { it.readText() }
                // A body that showActivated refuses is not saved, and the cached servers are shown
                // again.
                runOnUiThread {
                    // The fresh body is saved only after showActivated accepts it.
                    try { showActivated(fresh, privateKey); prefs.edit().putString("activation", fresh).apply() } catch (_: Exception) { showActivated(cachedAuth, privateKey) }
                }
            } catch (_: Exception) {
                // Сохранённая конфигурация уже отображена; ошибка фоновой проверки не должна блокировать доступ.
            }
        }
    }

    /**
     * Replaces the server list from the record's "servers" array and switches the screen to the
     * VPN panel. A missing required field throws JSONException, and an empty array makes coerceIn
     * throw on the empty range. In both cases callers fall back to their error path.
     */
    private fun showActivated(raw: String, privateKey: String) {
        val array = JSONObject(raw).getJSONArray("servers")
        servers = (0 until array.length()).map { i -> val o = array.getJSONObject(i); Server(
            o.getString("id"), o.getString("country"), o.getString("city"), o.getString("flag"), o.getString("address"),
            o.getString("dns"), o.getString("public_key"), o.getString("endpoint"), o.getString("allowed_ips"),
            o.getInt("persistent_keepalive"),
            o.optInt("jc"), o.optInt("jmin"), o.optInt("jmax"), o.optInt("s1"), o.optInt("s2"),
            o.optLong("h1"), o.optLong("h2"), o.optLong("h3"), o.optLong("h4"), o.optInt("s3"), o.optInt("s4"),
            o.optString("header_protection_key"), o.optString("rekey_after_time"), o.optString("rekey_timeout"), o.optString("reject_after_time"), o.optString("keepalive_timeout"),
            o.optString("max_handshake_attempts"), o.optString("random_trailers"), o.optString("disable_cookies")
        ) }
        // Restores the server saved by id. An id that is no longer in the list falls back to index
        // 0.
        selected = servers.indexOfFirst { it.id == prefs.getString("selected_server", null) }.let { if (it < 0) 0 else it }
        activationPanel.visibility = View.GONE
        vpnPanel.visibility = View.VISIBLE
        bottomNavigation.visibility = View.VISIBLE
        selectServer(selected.coerceIn(servers.indices), privateKey)
    }

    /**
     * Stores the choice, updates the server labels and builds the interface/peer config text,
     * which Config.parse turns into the config used on the next connect. If parsing throws, config
     * keeps its previous value, but selected and the saved id have already changed.
     */
    private fun selectServer(index: Int, privateKey: String = prefs.getString("private_key", "")!!) {
        selected = index; val s = servers[index]; prefs.edit().putString("selected_server", s.id).apply()
        serverFlag.text = s.flag; serverName.text = s.country; serverCity.text = s.city
        // The extra parameter block is written only when jc is above 0.
        val amnezia = if (s.jc > 0) "Jc = ${s.jc}\nJmin = ${s.jmin}\nJmax = ${s.jmax}\nS1 = ${s.s1}\nS2 = ${s.s2}\nH1 = ${s.h1}\nH2 = ${s.h2}\nH3 = ${s.h3}\nH4 = ${s.h4}\nS3 = ${s.s3}\nS4 = ${s.s4}\nHeaderProtectionKey = ${s.headerProtectionKey}\nRekeyAfterTime = ${s.rekeyAfterTime}\nRekeyTimeout = ${s.rekeyTimeout}\nRejectAfterTime = ${s.rejectAfterTime}\nKeepaliveTimeout = ${s.keepaliveTimeout}\nMaxHandshakeAttempts = ${s.maxHandshakeAttempts}\nRandomTrailers = ${s.randomTrailers}\nDisableCookies = ${s.disableCookies}\n" else ""
        val text = "[Interface]\nPrivateKey = $privateKey\nAddress = ${s.address}\nDNS = ${s.dns}\nMTU = 1280\n$amnezia\n[Peer]\nPublicKey = ${s.publicKey}\nAllowedIPs = ${s.allowedIps}\nEndpoint = ${s.endpoint}\nPersistentKeepalive = ${s.keepalive}\n"
        // Replacing config does not affect a tunnel that is already up; the new value is used only
        // by the next setTunnel(true).
        config = Config.parse(ByteArrayInputStream(text.toByteArray()))
    }

    private fun chooseServer() {
        // Does nothing until a server list has been loaded.
        if (servers.isEmpty()) return
        val content = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(18), dp(8), dp(18), dp(20))
        }
        // lateinit because the row click listeners are created before the dialog exists. They can
        // run only after show(), by which time dialog is assigned.
        lateinit var dialog: AlertDialog

        servers.forEachIndexed { index, server ->
            content.addView(TextView(this).apply {
                // A check mark follows the currently selected server.
                text = "${server.flag}   ${server.country}\n      ${server.city}" + if (index == selected) "    ✓" else ""
                textSize = 17f; setTextColor(getColor(R.color.white)); setPadding(dp(18), dp(14), dp(18), dp(14)); setBackgroundResource(R.drawable.server_panel)
                setOnClickListener {
                    // The running tunnel is brought down first, because the newly selected config
                    // only takes effect on the next connect. A server whose config fails to parse
                    // is not taken, and the previous one is selected again.
                    if (connected) setTunnel(false)
                    val previous = selected
                    try { selectServer(index) } catch (_: Exception) { selectServer(previous) }
                    dialog.dismiss()
                }
            }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { setMargins(0, dp(6), 0, dp(6)) })
        }
        dialog = AlertDialog.Builder(this, R.style.TelmeliaDialogTheme)
            .setTitle("Выберите страну")
            .setView(content)
            .setNegativeButton("Закрыть", null)
            .create()
        dialog.show()
        // Called after show() so the buttons it recolors exist. Its null-safe calls skip any
        // button that is absent.
        styleDialog(dialog)
    }

    /**
     * Disconnects first so no tunnel stays up behind the activation screen. setTunnel does nothing
     * if config was never built.
     */
    private fun showActivationRequired(message: String) {
        if (connected) setTunnel(false)
        activationPanel.visibility = View.VISIBLE
        vpnPanel.visibility = View.GONE
        bottomNavigation.visibility = View.GONE
        activateButton.isEnabled = true
        activateButton.text = "ДОБАВИТЬ КЛЮЧ"
        Toast.makeText(this, message, Toast.LENGTH_LONG).show()
    }

    /**
     * Fills the dialog from the cached activation record first, then calls refreshProfile to
     * overwrite the lines with server data. Missing or unparsable cache fields show placeholders.
     */
    private fun showProfile() {
        val auth = prefs.getString("activation", null)?.let { raw ->
            runCatching { JSONObject(raw) }.getOrNull()
        }
        // This is null when the key is absent, which shows the "updating" text rather than active
        // or inactive.
        val subscriptionActive = auth?.takeIf { it.has("subscription_active") }?.optBoolean("subscription_active")
        // expires_at is in epoch seconds. Zero or a missing value shows "Не указан".
        val expiresAt = auth?.optLong("expires_at", 0L) ?: 0L
        val expires = if (expiresAt > 0L) formatDate(expiresAt) else "Не указан"
        val plan = planTitle(auth?.optString("plan").orEmpty())
        val used = auth?.optInt("devices_used", 0) ?: 0
        val limit = auth?.optInt("device_limit", 0) ?: 0
        // Из ключа показываются только последние четыре сохранённых символа.
        val hint = prefs.getString("license_hint", null)
        // For example, a saved hint of "7F3K" is shown as "••••-••••-7F3K".
        val licenseText = if (hint == null) "Скрыт" else "••••-••••-$hint"
        val content = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(dp(26), dp(8), dp(26), dp(8)) }
        val statusText = when (subscriptionActive) {
            true -> "Активна"
            false -> "Неактивна"
            null -> "Обновляем данные…"
        }
        // These views are kept in fields so refreshProfile can rewrite them in place.
        profileStatus = profileLine("СТАТУС ПОДПИСКИ", statusText).also { content.addView(it) }
        profilePlan = profileLine("ТАРИФ", plan).also { content.addView(it) }
        profileExpiry = profileLine("ДЕЙСТВУЕТ ДО", expires).also { content.addView(it) }
        profileDevices = profileLine("УСТРОЙСТВА", if (limit > 0) "$used из $limit" else "Обновляем данные…").also { content.addView(it) }
        content.addView(profileLine("КЛЮЧ", licenseText))

        content.addView(profileAction("КУПИТЬ ИЛИ ПРОДЛИТЬ") {
            openTelegram("https://t.me/example_vpn_bot?start=subscription")
        }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { setMargins(0, 14, 0, 8) })
        content.addView(profileAction("ЗАМЕНИТЬ КЛЮЧ") {
            openTelegram("https://t.me/example_vpn_bot?start=rotate")
        }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { setMargins(0, 8, 0, 8) })
        content.addView(profileAction("ОБНОВИТЬ ДАННЫЕ") { refreshProfile() })
        val dialog = AlertDialog.Builder(this, R.style.TelmeliaDialogTheme)
            .setTitle("Личный профиль")
            .setView(content)
            .setPositiveButton("Закрыть", null)
            .create()
        profileDialog = dialog
        // Clearing the field on dismiss makes a late refresh result skip the view updates and the
        // toast.
        dialog.setOnDismissListener { profileDialog = null }
        dialog.show()
        styleDialog(dialog)
        // Starts a refresh right away. The profileRefreshing guard turns a quick tap on "ОБНОВИТЬ
        // ДАННЫЕ" into a no-op.
        refreshProfile()
    }

    /**
     * Puts the label and value on two lines. refreshProfile rebuilds the text in the same
     * "label\nvalue" form. Padding is in raw pixels, not dp.
     */
    private fun profileLine(label: String, value: String): TextView {
        return TextView(this).apply {
            text = "$label\n$value"
            textSize = 16f
            setTextColor(getColor(R.color.white))
            setPadding(8, 14, 8, 14)
        }
    }

    private fun profileAction(label: String, click: () -> Unit): TextView {
        return TextView(this).apply {
            text = label
            textSize = 15f
            gravity = Gravity.CENTER
            setTextColor(getColor(R.color.gold_light))
            setPadding(14, 18, 14, 18)
            setBackgroundResource(R.drawable.action_button)
            setOnClickListener { click() }
        }
    }

    /**
     * Fetches subscription details on a separate thread and merges them into the stored activation
     * record. If the record, device id or device token is missing, it returns before setting the
     * guard.
     */
    private fun refreshProfile() {
        if (profileRefreshing) return
        val raw = prefs.getString("activation", null) ?: return
        val deviceId = prefs.getString("device_id", null) ?: return
        val deviceToken = runCatching { JSONObject(raw).getString("device_token") }.getOrNull() ?: return
        profileRefreshing = true
        Thread {
            try {
                val connection = URL("https://api.vpnapp.example/v1/device/profile").openConnection() as HttpsURLConnection
                try {
                    connection.apply {
                        requestMethod = "POST"
                        connectTimeout = 8000
                        readTimeout = 8000
                        doOutput = true
                        setRequestProperty("Content-Type", "application/json")
                        outputStream.use {
                            it.write(
                                JSONObject()
                                    .put("device_id", deviceId)
                                    .put("device_token", deviceToken)
                                    .toString()
                                    .toByteArray()
                            )
                        }
                    }
                    val code = connection.responseCode
                    // Non-2xx codes, and every other failure, go to the catch block, which shows a
                    // toast only if the dialog is open.
                    if (code !in 200..299) throw IllegalStateException("Профиль временно недоступен")
                    val response = connection.inputStream.bufferedReader().use { it.readText() }
                    val profile = JSONObject(response)
                    // require throws IllegalArgumentException when a key is missing, so such a
                    // response is handled as a failure and nothing is saved.
                    require(
                        profile.has("subscription_active") &&
                            profile.has("device_limit") &&
                            profile.has("devices_used")
                    )
                    // Re-reads the current record, which refreshConfiguration may have replaced
                    // meanwhile, and falls back to the copy read at the start.
                    val auth = JSONObject(prefs.getString("activation", raw)!!)
                    // profile.get throws if any of these five keys is absent, including plan and
                    // expires_at, which require does not check.
                    listOf("subscription_active", "plan", "expires_at", "device_limit", "devices_used")
                        .forEach { key -> auth.put(key, profile.get(key)) }
                    prefs.edit().putString("activation", auth.toString()).apply()
                    runOnUiThread {
                        if (profileDialog?.isShowing == true) {
                            profileStatus?.text = "СТАТУС ПОДПИСКИ\n${if (profile.getBoolean("subscription_active")) "Активна" else "Неактивна"}"
                            profilePlan?.text = "ТАРИФ\n${planTitle(profile.optString("plan"))}"
                            // A JSON null expires_at means no end date. The cached view in
                            // showProfile shows "Не указан" for any value that is not positive.
                            profileExpiry?.text = "ДЕЙСТВУЕТ ДО\n${if (profile.isNull("expires_at")) "Без ограничения" else formatDate(profile.getLong("expires_at"))}"
                            profileDevices?.text = "УСТРОЙСТВА\n${profile.getInt("devices_used")} из ${profile.getInt("device_limit")}"
                        }
                    }
                } finally {
                    connection.disconnect()
                }
            } catch (_: Exception) {
                // При ошибке в диалоге остаются сохранённые данные.
                runOnUiThread {
                    if (profileDialog?.isShowing == true) {
                        Toast.makeText(
                            this,
                            "Не удалось обновить профиль. Показаны сохранённые данные.",
                            Toast.LENGTH_LONG
                        ).show()
                    }
                }
            } finally {
                // Clears the flag on the main thread whether the request succeeded or failed.
                runOnUiThread { profileRefreshing = false }
            }
        }.start()
    }

    private fun openSupport() {
        openTelegram("https://t.me/example_vpn_bot?start=support")
    }

    private fun openTelegram(url: String) {
        val uri = Uri.parse(url)
        val segments = uri.pathSegments
        val username = segments.firstOrNull() ?: return
        // Only t.me links go through Telegram; other links open as they are.
        val telegramUri = if (uri.host != "t.me") uri else Uri.Builder()
            .scheme("tg")
            .authority("resolve")
            .appendQueryParameter("domain", username)
            .apply { uri.getQueryParameter("start")?.let { appendQueryParameter("start", it) } }
            .build()
        try {
            startActivity(Intent(Intent.ACTION_VIEW, telegramUri))
        } catch (_: ActivityNotFoundException) {
            try {
                startActivity(Intent(Intent.ACTION_VIEW, uri))
            } catch (_: ActivityNotFoundException) {
                Toast.makeText(this, "Установите Telegram или браузер", Toast.LENGTH_LONG).show()
            }
        }
    }

    /**
     * Builds a dialog with the app description and link buttons. All links go through
     * openTelegram, so non-t.me links open as they are.
     */
    private fun showInformation() {
        val content = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(26), dp(8), dp(26), dp(8))
        }
        content.addView(informationText(
            "TelmeliaVPN\nВерсия ${BuildConfig.VERSION_NAME}\n\n" +
                "Безопасное подключение и защита интернет-трафика. Для начала работы получите ключ в Telegram-боте, добавьте его в приложение и выберите сервер."
        ))
        content.addView(
            informationAction("КАНАЛ SOCRATVPN", "https://t.me/example_vpn_channel"),
            LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                .apply { setMargins(0, 10, 0, 8) }
        )
        content.addView(
            informationAction("ПУБЛИЧНАЯ ОФЕРТА", "https://bot.vpnapp.example/offer"),
            LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                .apply { setMargins(0, 8, 0, 8) }
        )
        content.addView(
            informationAction("КОНФИДЕНЦИАЛЬНОСТЬ", "https://bot.vpnapp.example/privacy"),
            LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                .apply { setMargins(0, 8, 0, 8) }
        )
        content.addView(
            informationAction("ПРОВЕРИТЬ ОБНОВЛЕНИЕ", "https://api.vpnapp.example/download/VpnApp.apk"),
            LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                .apply { setMargins(0, 8, 0, 8) }
        )

        val dialog = AlertDialog.Builder(this, R.style.TelmeliaDialogTheme)
            .setTitle("Информация")
            .setView(content)
            .setPositiveButton("Закрыть", null)
            .create()
        dialog.show()
        styleDialog(dialog)
    }

    private fun informationText(value: String) = TextView(this).apply {
        text = value
        textSize = 16f
        setTextColor(getColor(R.color.white))
        setPadding(8, 14, 8, 14)
    }

    /**
     * Each button opens its link through openTelegram when tapped.
     */
    private fun informationAction(label: String, link: String) =
        TextView(this).apply {
            text = label
            textSize = 15f
            gravity = Gravity.CENTER
            setTextColor(getColor(R.color.gold_light))
            setPadding(14, 18, 14, 18)
            setBackgroundResource(R.drawable.action_button)
            setOnClickListener { openTelegram(link) }
        }

    /**
     * Unknown plan codes are shown as they are, and a blank code is shown as "Не указан".
     */
    private fun planTitle(value: String) = when (value) {
        "trial" -> "Тестовый период"
        "paid_1m" -> "1 месяц"
        "paid_3m" -> "3 месяца"
        "paid_6m" -> "6 месяцев"
        "paid_12m" -> "12 месяцев"
        else -> value.ifBlank { "Не указан" }
    }

    /**
     * Converts epoch seconds to milliseconds before formatting. For example, 1,700,000,000 becomes
     * 1,700,000,000,000 ms.
     */
    private fun formatDate(epochSeconds: Long): String =
        SimpleDateFormat("dd.MM.yyyy", Locale.getDefault()).apply { timeZone = TimeZone.getDefault() }
            .format(Date(epochSeconds * 1000))

    private fun styleDialog(dialog: AlertDialog) {
        dialog.window?.setBackgroundDrawableResource(R.drawable.dialog_background)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE)?.setTextColor(getColor(R.color.gold_light))
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE)?.setTextColor(getColor(R.color.gold_light))
    }

    /**
     * Multiplies by the screen density and truncates. For example, at density 2.75, dp(18) is
     * 49.5, which becomes 49.
     */
    private fun dp(value: Int) = (value * resources.displayMetrics.density).toInt()

    /**
     * Does nothing when no config has been built. Otherwise it disables the power button and calls
     * backend.setState on the worker, passing null as the config when bringing the tunnel down. On
     * success it updates connected, the labels and the session; on failure it shows the error and
     * leaves connected unchanged.
     */
    private fun setTunnel(up: Boolean) {
        val current = config ?: return
        powerButton.isEnabled = false; statusText.text = if (up) "ПОДКЛЮЧЕНИЕ…" else "ОТКЛЮЧЕНИЕ…"
        worker.execute {
            try {
                backend.setState(tunnel, if (up) Tunnel.State.UP else Tunnel.State.DOWN, if (up) current else null)
                // Written from the worker thread, which is why the field is volatile.
                connected = up
                runOnUiThread { updateSession(up); powerButton.isSelected = up; powerButton.text = if (up) "OFF" else "ON"; statusText.text = if (up) "ЗАЩИЩЕНО" else "НЕ ПОДКЛЮЧЕНО"; statusText.setTextColor(getColor(if (up) R.color.green else R.color.muted)); powerButton.isEnabled = true }
            } catch (e: Exception) { runOnUiThread { statusText.text = "ОШИБКА ПОДКЛЮЧЕНИЯ"; powerButton.isEnabled = true; Toast.makeText(this, e.message ?: "Ошибка VPN", Toast.LENGTH_LONG).show() } }
        }
    }

}
