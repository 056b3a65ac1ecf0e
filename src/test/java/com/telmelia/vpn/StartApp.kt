/*
 * A runnable launch rather than a check: it starts MainActivity with the launcher intent, prints
 * the shown texts and draws the window into a PNG. It has no assertions and fails only if setup,
 * drawing or the file write throws.
 */
package com.telmelia.vpn

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * The start: Android launches MainActivity; here Robolectric is that host. Prints what the screen
 * shows and saves a screenshot to target/start.png. Run with `mvn -B test -Dtest=StartApp`.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @Test
    fun start() {
        prepareHost()
        val launch = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        val activity = Robolectric.buildActivity(MainActivity::class.java, launch).setup().get()
        // With a condition that is already true, waitFor drains the looper once, so posted layout
        // work runs before the drawing.
        waitFor("the first frame") { true }
        val screen = activity.window.decorView
        println("TelmeliaVPN shows:\n  " + shownTexts(screen).joinToString("\n  "))
        val bitmap = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
        screen.draw(Canvas(bitmap))
        File("target/start.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: target/start.png")
    }
}
