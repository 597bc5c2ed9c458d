package com.example.bvision_app

import android.Manifest
import android.app.Activity
import android.os.Looper
import android.os.SystemClock
import com.google.ar.core.ArCoreApk
import com.google.ar.core.DepthImage
import com.google.ar.core.Frame
import com.google.ar.core.StandInDevice
import com.google.ar.core.TrackingState
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DepthMeasurementActivityTest {
    /**
     * Source of depth timestamps; depth() advances it for every image unless a stamp is passed, so
     * each wall differs from the frame before it.
     */
    private var timestamp = 0L

    @Before
    fun resetDevice() {
        // StandInDevice is an object, so queued frames and availability from an earlier test would
        // leak into the next one without this.
        StandInDevice.reset()
        shadowOf(RuntimeEnvironment.getApplication())
            .grantPermissions(Manifest.permission.CAMERA)
    }

    @Test
    fun measuresTheMedianOfFourStableFrames() {
        val activity = start()
        draw(activity, wall(1500), wall(1510), wall(1490), wall(1505))
        // Sorted, the samples are 1490, 1500, 1505, 1510; the middle pair averages 1502.5, and the
        // expected 1502 shows the fraction is dropped.
        assertSuccess(activity, 1502)
    }

    @Test
    fun reportsAMissingCameraPermission() {
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA)
        assertFailure(start(), "camera_permission_missing")
    }

    @Test
    fun framesThatDoNotQualifyAreNotCounted() {
        val activity = start()
        draw(activity, wall(1500), wall(1500), wall(1500))
        // Each of these would complete a stable window at 1500 if it were counted. In the sparse
        // frame a third of the centre is in range; the rest is 0, too far or above 32767.
        val sparse = Frame(
            TrackingState.TRACKING,
            depth { x, y -> if ((x + y) % 3 == 0) 1500 else listOf(0, 9000, 40000)[x % 3] }
        )
        val tooSmall = Frame(TrackingState.TRACKING, depth(10, 10) { _, _ -> 1500 })
        val twoSurfaces = Frame(
            TrackingState.TRACKING,
            depth { x, _ -> if (x < 74) 500 else if (x > 86) 3000 else 1500 }
        )
        // Passing the counter without advancing it repeats the stamp of twoSurfaces, the frame
        // drawn just before this one.
        val sameTimestamp = Frame(TrackingState.TRACKING, depth(stamp = timestamp) { _, _ -> 1500 })
        val notTracking = Frame(TrackingState.PAUSED, depth { _, _ -> 1500 })
        // Session.update hands this frame out, and acquireDepthImage16Bits throws
        // NotYetAvailableException for it.
        val noDepthYet = Frame(TrackingState.TRACKING, null)
        val skipped = listOf(sparse, tooSmall, twoSurfaces, sameTimestamp, notTracking, noDepthYet)
        for (frame in skipped) {
            draw(activity, frame)
            assertFalse(activity.isFinishing)
        }
        draw(activity, wall(1500))
        assertSuccess(activity, 1500)
    }

    @Test
    fun anOutlierHoldsTheWindowUntilItSlidesOut() {
        val activity = start()
        // With a window of the last four, neither [1500, 3000, 1500, 1500] nor [3000, 1500, 1500,
        // 1500] is stable; only the sixth frame pushes 3000 out.
        draw(activity, wall(1500), wall(3000), wall(1500), wall(1500), wall(1500))
        assertFalse(activity.isFinishing)
        draw(activity, wall(1500))
        assertSuccess(activity, 1500)
    }

    @Test
    fun reportsWhyArCoreCannotMeasure() {
        StandInDevice.availability = ArCoreApk.Availability.SUPPORTED_NOT_INSTALLED
        assertFailure(start(), "arcore_supported_not_installed")

        StandInDevice.reset()
        StandInDevice.depthSupported = false
        assertFailure(start(), "depth_not_supported")
    }

    @Test
    fun retriesATransientAvailabilityAndThenMeasures() {
        StandInDevice.availability = ArCoreApk.Availability.UNKNOWN_CHECKING
        val activity = start()
        StandInDevice.availability = ArCoreApk.Availability.SUPPORTED_INSTALLED
        // Advances the main looper so a recheck scheduled on it can run and now see
        // SUPPORTED_INSTALLED.
        idle(200)
        draw(activity, wall(1500), wall(1500), wall(1500), wall(1500))
        assertSuccess(activity, 1500)
    }

    @Test
    fun timesOutAfterSixSecondsWithoutStableFrames() {
        val created = SystemClock.uptimeMillis()
        val activity = start()
        // Depth 0 is out of range, so these frames add nothing to the window while time passes.
        draw(activity, wall(0), wall(0))
        // Starting the activity moves the clock on a little; the timeout counts from creation.
        idle(created + 5_999 - SystemClock.uptimeMillis())
        assertFalse(activity.isFinishing)
        idle(1)
        assertFailure(activity, "depth_timeout")
    }

    private fun start() =
        Robolectric.buildActivity(DepthMeasurementActivity::class.java).setup().get()

    private fun idle(millis: Long) =
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    /** Plays the GL thread: one draw per frame that the device delivers. */
    private fun draw(activity: DepthMeasurementActivity, vararg frames: Frame) {
        for (frame in frames) {
            StandInDevice.frames += frame
            // Session.update dequeues one frame per call, so each draw consumes exactly the frame
            // queued just before it.
            activity.onDrawFrame(null)
        }
    }

    private fun depth(
        width: Int = 160,
        height: Int = 90,
        stamp: Long = ++timestamp,
        millimeters: (Int, Int) -> Int
    ) = DepthImage(stamp, width, height, ShortArray(width * height) {
        // Samples are row-major: index it maps to x = it % width and y = it / width; toShort wraps
        // values above 32767, so 40000 becomes -25536.
        millimeters(it % width, it / width).toShort()
    })

    private fun wall(millimeters: Int) =
        Frame(TrackingState.TRACKING, depth { _, _ -> millimeters })

    private fun assertSuccess(activity: Activity, millimeters: Int) {
        // The -1 default below makes a missing extra fail rather than match.
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        assertEquals(
            millimeters,
            shadowOf(activity).resultIntent
                .getIntExtra(DepthMeasurementActivity.EXTRA_MILLIMETERS, -1)
        )
    }

    private fun assertFailure(activity: Activity, reason: String) {
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).resultCode)
        assertEquals(
            reason,
            shadowOf(activity).resultIntent
                .getStringExtra(DepthMeasurementActivity.EXTRA_FAILURE_REASON)
        )
    }
}
