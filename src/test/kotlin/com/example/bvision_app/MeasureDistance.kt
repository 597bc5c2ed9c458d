package com.example.bvision_app

import android.Manifest
import android.app.Activity
import android.os.Looper
import android.os.SystemClock
import com.google.ar.core.DepthImage
import com.google.ar.core.Frame
import com.google.ar.core.StandInDevice
import com.google.ar.core.TrackingState
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The start: plays the host and the calling screen for DepthMeasurementActivity on the depth
 * frames of a plain PGM (P2) file, and prints the result that the activity sets.
 * Run by name: mvn -q test -Dtest=MeasureDistance -Ddepth=FILE
 */
@RunWith(RobolectricTestRunner::class)
class MeasureDistance {
    @Test
    fun measure() {
        val numbers = File(System.getProperty("depth")).readText().split(Regex("\\s+"))
            .filter { it.isNotEmpty() }.iterator()
        var timestamp = 0L
        while (numbers.hasNext()) {
            require(numbers.next() == "P2") { "each image must be a plain PGM (P2)" }
            val width = numbers.next().toInt()
            val height = numbers.next().toInt()
            numbers.next() // maxval
            val samples = ShortArray(width * height) { numbers.next().toInt().toShort() }
            StandInDevice.frames +=
                Frame(TrackingState.TRACKING, DepthImage(++timestamp, width, height, samples))
        }

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
        val activity = Robolectric.buildActivity(DepthMeasurementActivity::class.java).setup().get()
        // The GL thread: one frame about every 33 ms of the main looper's clock, for up to 7 s.
        val end = SystemClock.uptimeMillis() + 7_000
        while (!activity.isFinishing && SystemClock.uptimeMillis() < end) {
            activity.onDrawFrame(null)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(33))
        }

        val result = shadowOf(activity)
        println(
            if (result.resultCode == Activity.RESULT_OK) {
                "RESULT_OK millimeters=" +
                    result.resultIntent.getIntExtra(DepthMeasurementActivity.EXTRA_MILLIMETERS, 0)
            } else {
                "RESULT_CANCELED failure_reason=" +
                    result.resultIntent
                        ?.getStringExtra(DepthMeasurementActivity.EXTRA_FAILURE_REASON)
            }
        )
    }
}
