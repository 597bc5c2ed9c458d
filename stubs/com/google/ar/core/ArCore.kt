// Stand-in for the ARCore SDK and the phone's depth camera, which no registry reached here serves
// and no phone runs here. Only the members that DepthMeasurementActivity calls, plus the device
// state in StandInDevice that a run or a test sets.
package com.google.ar.core

import android.content.Context
import android.graphics.ImageFormat
import android.media.Image
import com.google.ar.core.exceptions.NotYetAvailableException
import java.nio.ByteBuffer
import java.nio.ByteOrder

/** What the device reports and delivers: availability, depth support and the frames to come. */
object StandInDevice {
    var availability = ArCoreApk.Availability.SUPPORTED_INSTALLED
    var depthSupported = true
    val frames = ArrayDeque<Frame>()

    fun reset() {
        availability = ArCoreApk.Availability.SUPPORTED_INSTALLED
        depthSupported = true
        frames.clear()
    }
}

class ArCoreApk private constructor() {
    enum class Availability {
        SUPPORTED_INSTALLED,
        SUPPORTED_NOT_INSTALLED,
        UNKNOWN_CHECKING;

        val isTransient: Boolean
            get() = this == UNKNOWN_CHECKING
    }

    fun checkAvailability(context: Context): Availability = StandInDevice.availability

    companion object {
        private val instance = ArCoreApk()

        @JvmStatic
        fun getInstance() = instance
    }
}

class Config {
    enum class DepthMode { DISABLED, AUTOMATIC }
    enum class FocusMode { FIXED, AUTO }
    enum class UpdateMode { LATEST_CAMERA_IMAGE, BLOCKING }

    var depthMode = DepthMode.DISABLED
    var focusMode = FocusMode.FIXED
    var updateMode = UpdateMode.LATEST_CAMERA_IMAGE
}

enum class TrackingState { TRACKING, PAUSED, STOPPED }

class Camera(val trackingState: TrackingState)

/** A camera frame; depth is null while the device has no depth image for it yet. */
class Frame(trackingState: TrackingState, private val depth: DepthImage?) {
    val camera = Camera(trackingState)

    fun acquireDepthImage16Bits(): Image = depth ?: throw NotYetAvailableException()
}

/** A DEPTH16 image: one plane of 16-bit millimetre samples in native byte order, row by row. */
class DepthImage(
    private val depthTimestamp: Long,
    private val depthWidth: Int,
    private val depthHeight: Int,
    samples: ShortArray
) : Image() {
    private val plane = object : Plane() {
        private val buffer = ByteBuffer.allocateDirect(samples.size * 2)
            .order(ByteOrder.nativeOrder())
            .apply { asShortBuffer().put(samples) }

        override fun getRowStride() = depthWidth * 2
        override fun getPixelStride() = 2
        override fun getBuffer(): ByteBuffer = buffer
    }

    override fun getFormat() = ImageFormat.DEPTH16
    override fun getWidth() = depthWidth
    override fun getHeight() = depthHeight
    override fun getTimestamp() = depthTimestamp
    override fun getTransform() = 0
    override fun getScalingMode() = 0
    override fun getPlanes(): Array<Plane> = arrayOf(plane)
    override fun close() {}
}

class Session(context: Context) {
    // Before the device delivers any frame, the camera tracks but has no depth yet. After the
    // last queued frame, the latest one is delivered again, as ARCore repeats its latest depth.
    private var latestFrame = Frame(TrackingState.TRACKING, null)

    var config = Config()
        private set

    fun isDepthModeSupported(mode: Config.DepthMode) = StandInDevice.depthSupported

    fun configure(config: Config) {
        this.config = config
    }

    fun resume() {}

    fun pause() {}

    fun close() {}

    fun setDisplayGeometry(rotation: Int, width: Int, height: Int) {}

    fun setCameraTextureNames(textureIds: IntArray) {}

    fun update(): Frame {
        latestFrame = StandInDevice.frames.removeFirstOrNull() ?: latestFrame
        return latestFrame
    }
}
