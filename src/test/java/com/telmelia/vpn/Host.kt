/*
 * Shared helpers for the Robolectric tests and StartApp. prepareHost readies the host before
 * MainActivity launches, and securePrefs reopens the app's encrypted store so tests can seed or
 * inspect it. server and storeActivation build the cached activation that the app reads at launch,
 * while waitFor, powerOn and the view walkers drive and read the screen. Any action that reaches
 * the app's worker threads must be followed by waitFor, since only it both pumps the main looper
 * and lets real time pass.
 */
@file:Suppress("DEPRECATION")

package com.telmelia.vpn

import android.content.Context
import android.content.SharedPreferences
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowVpnService
import org.robolectric.Shadows.shadowOf

/** What the host gives the app before it starts: the keystore stand-in and the servers' stand-in. */
fun prepareHost() {
    // The keystore provider goes in first, because securePrefs and the app's MasterKey both need
    // it, and install also clears keys left by the last test.
    AndroidKeyStoreStandIn.install()
    StandInServer.start()
}

/** The app's own store, opened the way MainActivity opens it. */
fun securePrefs(): SharedPreferences {
    val context: Context = RuntimeEnvironment.getApplication()
    // Any difference in file name or schemes from what the app uses would open another file or
    // fail to decrypt what the app wrote.
    val masterKey = MasterKey.Builder(context).setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build()
    return EncryptedSharedPreferences.create(context, "telmelia_secure", masterKey, EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV, EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM)
}

/**
 * Builds one cached server entry with every field filled; tests break a single field with put or
 * remove to trigger a failure.
 */
fun server(id: String, country: String, city: String, flag: String, jc: Int = 0): JSONObject = JSONObject()
    .put("id", id).put("country", country).put("city", city).put("flag", flag)
    .put("address", "10.8.0.2/32").put("dns", "1.1.1.1").put("public_key", "AAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA=")
    .put("endpoint", "$id.vpnapp.example:51820").put("allowed_ips", "0.0.0.0/0").put("persistent_keepalive", 25)
    .put("jc", jc).put("jmin", 40).put("jmax", 70).put("s1", 15).put("s2", 30)
    .put("h1", 1234567L).put("h2", 2345678L).put("h3", 3456789L).put("h4", 4567890L)

/**
 * Stores an activation as the app does after a successful activation. Without a device id the app
 * skips the background check, so the VPN screen stays.
 */
fun storeActivation(vararg servers: JSONObject, deviceId: String? = null, extra: JSONObject = JSONObject()) {
    // extra is filled in place and becomes the activation JSON, so subscription fields put into it
    // sit beside device_token and servers.
    extra.put("device_token", "token-1").put("servers", JSONArray(servers.toList()))
    // The .apply below is Kotlin's scope function, not SharedPreferences.apply, and the final
    // commit writes synchronously, so a launch right after sees the data.
    securePrefs().edit().putString("activation", extra.toString())
        .putString("private_key", "YE2brLZ3L6vP5ubqXyBsg8voB7jQW8zuV6Rx8zTq2JT=")
        .putString("license_hint", "ABCD")
        .apply { if (deviceId != null) putString("device_id", deviceId) }
        .commit()
}

/** Runs the main looper until the condition holds; the app's workers are real threads. */
fun waitFor(what: String, condition: () -> Boolean) {
    // Allows 15 seconds of wall time, checked every 20 ms; on timeout the test fails and names
    // what it was waiting for.
    val end = System.currentTimeMillis() + 15_000
    while (System.currentTimeMillis() < end) {
        // Each pass runs whatever the workers posted to the main looper before the condition is
        // checked.
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        Thread.sleep(20)
    }
    fail("timed out waiting for $what")
}

/** Taps the power button with VPN consent already given, and waits for the outcome. */
fun MainActivity.powerOn(outcome: () -> Boolean = { findViewById<TextView>(R.id.statusText).text == "ЗАЩИЩЕНО" }) {
    // A null prepare result means consent is already held, so the tap connects without starting a
    // consent activity.
    ShadowVpnService.setPrepareResult(null)
    findViewById<View>(R.id.powerButton).performClick()
    waitFor("the tunnel", outcome)
}

/**
 * setup runs create, start and resume, so the returned controller holds a resumed activity.
 */
fun launch(): ActivityController<MainActivity> = Robolectric.buildActivity(MainActivity::class.java).setup()

/** Every shown TextView under the view, in screen order. */
fun textViews(view: View): List<TextView> = when {
    // Hidden subtrees are skipped whole, so text inside a GONE panel never shows up in the list.
    !view.isShown -> emptyList()
    view is ViewGroup -> (0 until view.childCount).flatMap { textViews(view.getChildAt(it)) }
    view is TextView -> listOf(view)
    else -> emptyList()
}

/** The text of every shown TextView under the view, hints of empty fields in brackets. */
fun shownTexts(view: View): List<String> =
    textViews(view).map { if (it is EditText && it.text.isEmpty()) "[${it.hint}]" else it.text.toString() }

/** The shown view whose text contains the part, in the latest dialog when there is one showing. */
fun shown(part: String, root: View = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.window?.decorView
    ?: error("no dialog")): TextView = textViews(root).first { part in it.text }
