/*
 * Drives the connection screen's once-a-second refresh: each run updates the elapsed-time label
 * and, off the UI thread, fetches tunnel byte counts from the backend, then turns the difference
 * from the last sample into download and upload speeds. The sampling state lives on MainActivity
 * and is read and written only inside UI-thread callbacks.
 */
package com.telmelia.vpn

import android.os.SystemClock
import android.widget.TextView
import java.util.Locale

internal class MetricsTick(
    private val activity: MainActivity,
) : Runnable {
    override fun run() {
        if (!activity.visible) return
        if (activity.connected) {
            // For example, 3725 seconds shows as 01:02:05.
            val seconds = (SystemClock.elapsedRealtime() - activity.startedElapsed) / 1000
            activity.findViewById<TextView>(R.id.connectionTimer).text = String.format(
                Locale.US,
                "%02d:%02d:%02d",
                seconds / 3600,
                (seconds / 60) % 60,
                seconds % 60,
            )
            // Only one statistics request runs at a time, and the flag is cleared on the UI thread
            // when it returns.
            if (!activity.samplePending) {
                activity.samplePending = true
                // Captured so that a result from an older connection is dropped by the check
                // below.
                val session = activity.session
                activity.metricsWorker.execute {
                    val statistics = runCatching { activity.backend.getStatistics(activity.tunnel) }.getOrNull()
                    val sampleAt = SystemClock.elapsedRealtime()
                    activity.runOnUiThread {
                        activity.samplePending = false
                        if (activity.connected && session == activity.session && statistics != null) {
                            val rx = statistics.totalRx()
                            val tx = statistics.totalTx()
                            // The first sample only sets the baseline; after that, 1,250,000 new
                            // bytes over 1000 ms shows as 10.0.
                            if (activity.previousSample > 0) {
                                val elapsedMillis = (sampleAt - activity.previousSample).coerceAtLeast(1)
                                // Bytes per millisecond times 0.008 gives Mbit/s.
                                val downloadMbps = (rx - activity.previousRx).coerceAtLeast(0) * 0.008 / elapsedMillis
                                val uploadMbps = (tx - activity.previousTx).coerceAtLeast(0) * 0.008 / elapsedMillis
                                activity.findViewById<TextView>(R.id.connectionSpeed).text =
                                    String.format(Locale.getDefault(), "↓ %.1f · ↑ %.1f Мбит/с", downloadMbps, uploadMbps)
                            }
                            activity.previousRx = rx
                            activity.previousTx = tx
                            activity.previousSample = sampleAt
                        }
                    }
                }
            }
        }
        // Skipped when the activity is hidden, which stops the loop.
        activity.metricsHandler.postDelayed(this, 1_000)
    }
}
