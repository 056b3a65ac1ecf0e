/*
 * Robolectric tests of the profile dialog and of the buttons that send the user to a chat bot or a
 * web page. The opened helper clicks a view and returns the data of whatever activity the app
 * started, taken from Robolectric's record, so a link is checked without anything opening.
 * profileLines reads the latest dialog and keeps only the label-and-value texts. Stored
 * activations come from storeActivation, and the refresh path meets the same licence-server
 * refusal as in ActivationTest.
 */
package com.telmelia.vpn

import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.view.View
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ProfileTest {
    private val germany = server("de", "Германия", "Франкфурт", "🇩🇪")
    /**
     * Seconds since the epoch; the test formats it the same way it expects the dialog to show it.
     */
    private val expiresAt = 1_893_456_000L

    @Before fun host() = prepareHost()

    private fun MainActivity.opened(view: View): String? {
        view.performClick()
        // nextStartedActivity is consumed once read, so each call sees only what this click
        // started, and null means nothing was started.
        return shadowOf(this).nextStartedActivity?.dataString
    }

    /**
     * Only label-and-value rows contain a newline, so single-line texts such as buttons are left
     * out of the comparison.
     */
    private fun profileLines() = shownTexts(ShadowDialog.getLatestDialog().window!!.decorView).filter { "\n" in it }

    @Test
    fun profileShowsStoredSubscriptionAndItsActions() {
        // A three-month plan, 1 of 3 devices and a fixed expiry; the key row shows only the stored
        // license_hint, with the rest masked.
        storeActivation(germany, extra = JSONObject().put("subscription_active", true).put("plan", "paid_3m")
            .put("expires_at", expiresAt).put("devices_used", 1).put("device_limit", 3))
        val activity = launch().get()
        activity.findViewById<View>(R.id.profileButton).performClick()
        // expiresAt is in seconds while Date takes milliseconds, hence the factor of 1000; the
        // day-first date uses the test's default time zone.
        val date = SimpleDateFormat("dd.MM.yyyy", Locale.getDefault()).format(Date(expiresAt * 1000))
        val stored = listOf("СТАТУС ПОДПИСКИ\nАктивна", "ТАРИФ\n3 месяца", "ДЕЙСТВУЕТ ДО\n$date", "УСТРОЙСТВА\n1 из 3", "КЛЮЧ\n••••-••••-ABCD")
        assertEquals(stored, profileLines())
        assertEquals("tg://resolve?domain=example_vpn_bot&start=subscription", activity.opened(shown("КУПИТЬ ИЛИ ПРОДЛИТЬ")))
        assertEquals("tg://resolve?domain=example_vpn_bot&start=rotate", activity.opened(shown("ЗАМЕНИТЬ КЛЮЧ")))

        // With a device id the refresh asks the licence server, which refuses: the stored lines stay.
        securePrefs().edit().putString("device_id", "device-1").commit()
        shown("ОБНОВИТЬ ДАННЫЕ").performClick()
        // The toast is the only sign that the refresh finished, since after the refusal the dialog
        // shows the same rows.
        waitFor("the refusal") { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("Не удалось обновить профиль. Показаны сохранённые данные.", ShadowToast.getTextOfLatestToast())
        // The failed refresh leaves the rows unchanged, so the dialog keeps the stored data rather
        // than clearing it.
        assertEquals(stored, profileLines())
    }

    @Test
    fun profileLinesForEachPlanAndMissingData() {
        val activity = launch().get()
        // Each case pairs a stored activation with the expected status, plan, expiry and devices
        // values, in dialog order. A missing status or device count shows the refreshing text, and
        // a missing expiry or a blank plan shows another fixed text. An unknown plan is shown as
        // given.
        val cases = mapOf(
            JSONObject().put("plan", "trial").put("subscription_active", false) to listOf("Неактивна", "Тестовый период", "Не указан", "Обновляем данные…"),
            JSONObject().put("plan", "paid_1m").put("devices_used", 2).put("device_limit", 2) to listOf("Обновляем данные…", "1 месяц", "Не указан", "2 из 2"),
            JSONObject().put("plan", "paid_6m") to listOf("Обновляем данные…", "6 месяцев", "Не указан", "Обновляем данные…"),
            JSONObject().put("plan", "paid_12m") to listOf("Обновляем данные…", "12 месяцев", "Не указан", "Обновляем данные…"),
            JSONObject().put("plan", "corporate") to listOf("Обновляем данные…", "corporate", "Не указан", "Обновляем данные…"),
            JSONObject().put("plan", " ") to listOf("Обновляем данные…", "Не указан", "Не указан", "Обновляем данные…"),
        )
        for ((auth, expected) in cases) {
            // license_hint is removed, so the fifth row, the key, always shows the hidden text
            // added to each expected list.
            securePrefs().edit().putString("activation", auth.toString()).remove("license_hint").commit()
            activity.findViewById<View>(R.id.profileButton).performClick()
            // substringAfter drops each label and keeps only the value line.
            assertEquals(auth.toString(), expected + "Скрыт", profileLines().map { it.substringAfter("\n") })
            // Dismissed so that the next click opens a fresh dialog, which is the one
            // getLatestDialog returns.
            ShadowDialog.getLatestDialog().dismiss()
        }
    }

    @Test
    fun supportAndGetKeyOpenTelegramThenTheBrowser() {
        storeActivation(germany)
        val activity = launch().get()
        val support = activity.findViewById<View>(R.id.supportButton)
        // Robolectric does not check resolvers yet, so the first link the app tries is the one
        // started.
        assertEquals("tg://resolve?domain=example_vpn_bot&start=support", activity.opened(support))
        assertEquals("tg://resolve?domain=example_vpn_bot&start=app", activity.opened(activity.findViewById(R.id.getKeyButton)))

        val app = RuntimeEnvironment.getApplication()
        // From here, starting an activity that nothing resolves throws ActivityNotFoundException,
        // so the tg: link fails and the app falls back to the https link.
        shadowOf(app).checkActivities(true)
        val browser = ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "browser"; name = "Browser" } }
        // Only the https form of the support link is made resolvable, so a result here proves the
        // fallback.
        shadowOf(app.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_VIEW, Uri.parse("https://t.me/example_vpn_bot?start=support")), browser)
        assertEquals("https://t.me/example_vpn_bot?start=support", activity.opened(support))

        shadowOf(app.packageManager).removeResolveInfosForIntent(Intent(Intent.ACTION_VIEW, Uri.parse("https://t.me/example_vpn_bot?start=support")), "browser")
        // With neither link resolvable, nothing is started and the app says so with a toast.
        assertEquals(null, activity.opened(support))
        assertEquals("Установите Telegram или браузер", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun informationShowsAboutTextAndFourLinks() {
        storeActivation(germany)
        val activity = launch().get()
        activity.findViewById<View>(R.id.infoButton).performClick()
        // shown throws if no text in the showing dialog contains the version, so this line is the
        // check that the info dialog opened.
        shown("Версия 2.5.4")
        val links = mapOf(
            "КАНАЛ" to "tg://resolve?domain=example_vpn_channel",
            "ПУБЛИЧНАЯ ОФЕРТА" to "https://bot.vpnapp.example/offer",
            "КОНФИДЕНЦИАЛЬНОСТЬ" to "https://bot.vpnapp.example/privacy",
            "ПРОВЕРИТЬ ОБНОВЛЕНИЕ" to "https://api.vpnapp.example/download/VpnApp.apk",
        )
        // Each label is clicked and mapped to the link it started; comparing whole maps reports
        // every wrong link at once.
        assertEquals(links, links.mapValues { (label, _) -> activity.opened(shown(label)) })
    }
}
