/*
 * Measures the distance to whatever sits at the center of the camera view using ARCore depth
 * images, and returns it in millimeters as the activity result. onCreate builds a GL surface with
 * a progress label and starts a timeout. onResume checks the camera permission, then creates and
 * resumes a depth-enabled session, retrying while availability is transient. On the GL thread,
 * onDrawFrame reduces each new depth image to one central median and keeps the last four. When
 * those four agree, it finishes with their median; a timeout, an unsupported device or any error
 * finishes with RESULT_CANCELED and a reason string, and isFinished lets only the first finish
 * call take effect.
 */
package com.example.bvision_app

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.media.Image
import android.opengl.GLES20
import android.opengl.GLSurfaceView
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.TextView
import com.google.ar.core.ArCoreApk
import com.google.ar.core.Config
import com.google.ar.core.Session
import com.google.ar.core.TrackingState
import com.google.ar.core.exceptions.NotYetAvailableException
import java.nio.ByteOrder
import javax.microedition.khronos.egl.EGLConfig
import javax.microedition.khronos.opengles.GL10
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

class DepthMeasurementActivity : Activity(), GLSurfaceView.Renderer {
    private lateinit var surfaceView: GLSurfaceView
    private var session: Session? = null
    private var isSessionResumed = false
    private var isFinished = false
    /**
     * Width and height start at 1 and are later clamped to at least 1, so setDisplayGeometry never
     * receives a zero size.
     */
    private var surfaceWidth = 1
    private var surfaceHeight = 1
    /**
     * Starts at -1 so the first depth image is never skipped; images repeating the last timestamp
     * are ignored so one image is not counted twice.
     */
    private var lastDepthTimestamp = -1L
    /**
     * Sliding window of per-image medians, oldest first, holding at most REQUIRED_STABLE_FRAMES
     * entries.
     */
    private val frameMedians = mutableListOf<Int>()
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Posted in onCreate and removed by either finish method or onDestroy.
     */
    private val timeoutRunnable = Runnable {
        finishWithFailure("depth_timeout")
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        surfaceView = GLSurfaceView(this).apply {
            preserveEGLContextOnPause = true
            setEGLContextClientVersion(2)
            // Requests 8-bit red, green and blue, no alpha, a 16-bit depth buffer and no stencil.
            setEGLConfigChooser(8, 8, 8, 0, 16, 0)
            setRenderer(this@DepthMeasurementActivity)
            renderMode = GLSurfaceView.RENDERMODE_CONTINUOUSLY
        }

        val progress = ProgressBar(this)
        val label = TextView(this).apply {
            text = "Medindo distância…"
            contentDescription = text
            setTextColor(Color.WHITE)
            textSize = 20f
            gravity = Gravity.CENTER
        }

        val root = FrameLayout(this).apply {
            setBackgroundColor(Color.rgb(7, 17, 31))
            addView(
                surfaceView,
                FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT
                )
            )
            addView(
                progress,
                FrameLayout.LayoutParams(72, 72, Gravity.CENTER).apply {
                    bottomMargin = 72
                }
            )
            addView(
                label,
                FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    Gravity.CENTER
                ).apply {
                    topMargin = 96
                    marginStart = 24
                    marginEnd = 24
                }
            )
        }

        setContentView(root)
        // The timeout starts here, so the 6 seconds also cover permission, availability and
        // session setup.
        mainHandler.postDelayed(timeoutRunnable, TIMEOUT_MILLIS)
    }

    override fun onResume() {
        super.onResume()
        if (isFinished) return

        // An existing session is only resumed, so returning to the activity never creates a second
        // Session.
        session?.let {
            resumeSession(it)
            return
        }

        if (checkSelfPermission(Manifest.permission.CAMERA) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            finishWithFailure("camera_permission_missing")
            return
        }

        initializeSession(attempt = 0)
    }

    private fun initializeSession(attempt: Int) {
        // Stops duplicate or late retries once a session exists or the activity is ending.
        if (isFinished || isFinishing || session != null) return

        val availability = ArCoreApk.getInstance().checkAvailability(this)
        // Transient availability is retried every 200 ms; attempts 0 to 9 post a retry, so attempt
        // 10 falls through and fails after about 2 seconds, with a reason such as
        // "arcore_unsupported_device_not_capable".
        if (availability.isTransient && attempt < 10) {
            mainHandler.postDelayed({ initializeSession(attempt + 1) }, 200)
            return
        }
        if (availability != ArCoreApk.Availability.SUPPORTED_INSTALLED) {
            finishWithFailure("arcore_${availability.name.lowercase()}")
            return
        }

        var newSession: Session? = null
        try {
            newSession = Session(this)
            if (!newSession.isDepthModeSupported(Config.DepthMode.AUTOMATIC)) {
                // The field is not yet set, so this session must be closed here; onDestroy would
                // not see it.
                newSession.close()
                finishWithFailure("depth_not_supported")
                return
            }

            val config = newSession.config
            config.depthMode = Config.DepthMode.AUTOMATIC
            config.focusMode = Config.FocusMode.AUTO
            // BLOCKING makes update() wait for the next camera frame rather than returning
            // immediately.
            config.updateMode = Config.UpdateMode.BLOCKING
            newSession.configure(config)

            // Assigned before resuming so onPause and onDestroy can still pause and close it if
            // resume throws.
            session = newSession
            resumeSession(newSession)
        } catch (error: Throwable) {
            newSession?.close()
            session = null
            Log.w(TAG, "DISTANCE_DEPTH_FAILED: session_initialization", error)
            finishWithFailure("session_initialization_${error.javaClass.simpleName}")
        }
    }

    private fun resumeSession(activeSession: Session) {
        if (isSessionResumed || isFinished) return

        try {
            activeSession.resume()
            isSessionResumed = true
            // The GL thread starts only after the session is running, so onDrawFrame never updates
            // a paused session.
            surfaceView.onResume()
        } catch (error: Throwable) {
            Log.w(TAG, "DISTANCE_DEPTH_FAILED: session_resume", error)
            finishWithFailure("session_resume_${error.javaClass.simpleName}")
        }
    }

    override fun onPause() {
        if (::surfaceView.isInitialized) {
            // The GL thread is paused before the session so no update() call races the session
            // pause.
            surfaceView.onPause()
        }
        if (isSessionResumed) {
            // Pause errors are ignored so super.onPause still runs.
            runCatching { session?.pause() }
            isSessionResumed = false
        }
        super.onPause()
    }

    override fun onDestroy() {
        // Clears both the timeout and any pending initializeSession retry.
        mainHandler.removeCallbacksAndMessages(null)
        session?.close()
        session = null
        super.onDestroy()
    }

    override fun onSurfaceCreated(gl: GL10?, config: EGLConfig?) {
        // These values are the root background rgb(7, 17, 31) divided by 255.
        GLES20.glClearColor(0.027f, 0.067f, 0.122f, 1.0f)
    }

    override fun onSurfaceChanged(gl: GL10?, width: Int, height: Int) {
        surfaceWidth = max(width, 1)
        surfaceHeight = max(height, 1)
        GLES20.glViewport(0, 0, surfaceWidth, surfaceHeight)
    }

    override fun onDrawFrame(gl: GL10?) {
        GLES20.glClear(
            GLES20.GL_COLOR_BUFFER_BIT or GLES20.GL_DEPTH_BUFFER_BIT
        )
        if (isFinished) return

        val activeSession = session ?: return

        try {
            activeSession.setDisplayGeometry(
                currentRotation(),
                surfaceWidth,
                surfaceHeight
            )
            // No camera preview is drawn, so texture name 0 is passed.
            activeSession.setCameraTextureNames(intArrayOf(0))

            val frame = activeSession.update()
            // Frames without tracking are skipped; only the timeout ends a measurement that never
            // tracks.
            if (frame.camera.trackingState != TrackingState.TRACKING) return

            val depthImage = try {
                frame.acquireDepthImage16Bits()
            } catch (e: NotYetAvailableException) {
                // No depth data yet; the next frame tries again.
                return
            }

            // use is inline, so the returns inside it leave onDrawFrame but still close the image.
            depthImage.use { image ->
                if (image.timestamp == lastDepthTimestamp) return
                lastDepthTimestamp = image.timestamp

                // A rejected image leaves the window unchanged rather than resetting it.
                val median = centralMedianMillimeters(image) ?: return
                frameMedians += median
                if (frameMedians.size > REQUIRED_STABLE_FRAMES) {
                    frameMedians.removeAt(0)
                }
                if (frameMedians.size == REQUIRED_STABLE_FRAMES && readingsAreStable()) {
                    // For example, medians 1000, 1020, 990 and 1010 sort to 990, 1000, 1010, 1020
                    // and give (1000 + 1010) / 2 = 1005.
                    finishWithSuccess(frameMedians.median())
                }
            }
        } catch (error: Throwable) {
            // Any exception from the ARCore calls ends the measurement with its class name as the
            // reason.
            Log.w(TAG, "DISTANCE_DEPTH_FAILED: frame_processing", error)
            finishWithFailure("frame_processing_${error.javaClass.simpleName}")
        }
    }

    /**
     * Samples a grid over the central fifth of the image. For 640x480, x runs from 256 to 384 in
     * steps of 7 (19 columns) and y from 192 to 288 in steps of 5 (20 rows), giving 380 samples.
     * It returns null when too few samples are valid or they spread too widely.
     */
    private fun centralMedianMillimeters(image: Image): Int? {
        val plane = image.planes.firstOrNull() ?: return null
        // A duplicate leaves the image buffer's position untouched, and native order is set
        // because a duplicate starts big-endian.
        val buffer = plane.buffer.duplicate().order(ByteOrder.nativeOrder())
        val width = image.width
        val height = image.height
        val halfWidth = max(width / 10, 2)
        val halfHeight = max(height / 10, 2)
        val startX = max(width / 2 - halfWidth, 0)
        val endX = min(width / 2 + halfWidth, width - 1)
        val startY = max(height / 2 - halfHeight, 0)
        val endY = min(height / 2 + halfHeight, height - 1)
        val stepX = max((endX - startX) / 18, 1)
        val stepY = max((endY - startY) / 18, 1)
        val values = mutableListOf<Int>()
        var possibleSamples = 0

        for (y in startY..endY step stepY) {
            for (x in startX..endX step stepX) {
                possibleSamples += 1
                val byteIndex = y * plane.rowStride + x * plane.pixelStride
                // Out-of-range offsets are skipped but still counted in possibleSamples, which
                // lowers the valid share.
                if (byteIndex < 0 || byteIndex + 1 >= buffer.limit()) continue
                // The mask reads the sample as unsigned; values outside 150..8000 mm, including 0,
                // are dropped.
                val millimeters = buffer.getShort(byteIndex).toInt() and 0xffff
                if (millimeters in MIN_DISTANCE_MM..MAX_DISTANCE_MM) {
                    values += millimeters
                }
            }
        }

        // At least 48 valid samples and at least 35% of the grid are needed; 380 samples require
        // 133.
        if (values.size < 48 || values.size * 100 < possibleSamples * 35) return null

        values.sort()
        val quartileRange =
            values[values.size * 3 / 4] - values[values.size / 4]
        val center = values.median()
        // The interquartile range may be at most 180 mm or 22% of the median: 440 mm at 2000 mm,
        // but 180 mm at 600 mm.
        val allowedSpread = max(180, (center * 0.22).toInt())
        if (quartileRange > allowedSpread) return null

        return center
    }

    private fun readingsAreStable(): Boolean {
        val center = frameMedians.median()
        // Allowed spread is at least 100 mm, or 15% of the center; for a center of 1005 that gives
        // 150, so readings spanning 990 to 1020 pass.
        val allowedSpread = max(100, (center * 0.15).toInt())
        val highest = frameMedians.maxOrNull() ?: return false
        val lowest = frameMedians.minOrNull() ?: return false
        val spread = highest - lowest
        if (spread > allowedSpread) return false
        return frameMedians.count { abs(it - center) <= allowedSpread } ==
            frameMedians.size
    }

    /**
     * sorted() returns a new list, so frameMedians keeps its oldest-first order for removeAt(0).
     * Even sizes average the two middle values with integer division. Callers here pass at least
     * four values.
     */
    private fun MutableList<Int>.median(): Int {
        val sorted = sorted()
        val middle = sorted.size / 2
        return if (sorted.size % 2 == 0) {
            (sorted[middle - 1] + sorted[middle]) / 2
        } else {
            sorted[middle]
        }
    }

    /**
     * Supplies the display rotation for setDisplayGeometry; from API 30 the activity's display is
     * used, with 0 if it is null.
     */
    private fun currentRotation(): Int {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            display?.rotation ?: 0
        } else {
            @Suppress("DEPRECATION")
            windowManager.defaultDisplay.rotation
        }
    }

    /**
     * Runs on the GL thread, so setting the result and finishing are posted to the UI thread.
     */
    private fun finishWithSuccess(millimeters: Int) {
        if (isFinished) return
        isFinished = true
        mainHandler.removeCallbacks(timeoutRunnable)
        runOnUiThread {
            Log.i(TAG, "DISTANCE_MODE: ARCORE_DEPTH")
            setResult(RESULT_OK, Intent().putExtra(EXTRA_MILLIMETERS, millimeters))
            finish()
        }
    }

    /**
     * May run on the UI thread (timeout, onResume) or the GL thread; the reason is returned in
     * EXTRA_FAILURE_REASON.
     */
    private fun finishWithFailure(reason: String) {
        if (isFinished) return
        isFinished = true
        mainHandler.removeCallbacks(timeoutRunnable)
        Log.w(TAG, "DISTANCE_DEPTH_FAILED: $reason")
        runOnUiThread {
            setResult(RESULT_CANCELED, Intent().putExtra(EXTRA_FAILURE_REASON, reason))
            finish()
        }
    }

    companion object {
        const val EXTRA_MILLIMETERS = "millimeters"
        const val EXTRA_FAILURE_REASON = "failure_reason"
        private const val TAG = "BVisionDistance"
        private const val TIMEOUT_MILLIS = 6_000L
        private const val MIN_DISTANCE_MM = 150
        private const val MAX_DISTANCE_MM = 8_000
        /**
         * Number of distinct depth images whose medians must agree before finishing.
         */
        private const val REQUIRED_STABLE_FRAMES = 4
    }
}
