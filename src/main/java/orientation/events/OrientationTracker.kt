/*
 * Buckets raw sensor degrees from OrientationEventListener into Surface rotation constants and
 * calls onRotationChanged only when the bucket differs from the last one seen. lastOrientation
 * lives in the companion, so all instances share it, and a change handled by one instance is not
 * reported again by another. Subclasses supply onRotationChanged, while enabling and disabling
 * come from the platform base class.
 */
package orientation.events

import app.sdk.runtime.core.util.display.DeviceRotation

import android.content.Context
import android.view.OrientationEventListener
import android.view.Surface

internal abstract class OrientationTracker : OrientationEventListener {

    constructor(context: Context) : super(context)

    constructor(context: Context, rate: Int) : super(context, rate)

    companion object {
        @JvmStatic
        fun init() {
            // intentionally empty
        }

        // Starts at 0, the value of Surface.ROTATION_0, so a first upright reading fires nothing.
        @JvmField
        var lastOrientation: Int = 0
    }

    abstract fun onRotationChanged(oldOrientation: Int, newOrientation: Int)

    /**
     * Returns the device rotation only when both inputs are ROTATION_0, or when the device reads
     * 90 or 270 and the physical rotation reads 90. Any other pair, including nulls, yields null,
     * and onOrientationChanged then skips the update.
     */
    fun resolveOrientation(deviceRotationOrientation: Int?, physicalRotationOrientation: Int?): Int? {
        return if ((deviceRotationOrientation == Surface.ROTATION_0 && physicalRotationOrientation == Surface.ROTATION_0) ||
            ((deviceRotationOrientation == Surface.ROTATION_270 || deviceRotationOrientation == Surface.ROTATION_90) &&
                physicalRotationOrientation == Surface.ROTATION_90)
        ) {
            deviceRotationOrientation
        } else {
            null
        }
    }

    override fun onOrientationChanged(orientation: Int) {
        if (orientation < 0) {
            // the orientation is unknown
            return
        }

        // Ranges 0–45, 136–225 and 316–359 all map to ROTATION_0, so an upside-down device counts
        // as upright; 46–135 maps to ROTATION_270 and 226–315 to ROTATION_90.
        var currentOrientation: Int? = when (orientation) {
            in 0..45 -> Surface.ROTATION_0
            in 46..135 -> Surface.ROTATION_270
            in 136..225 -> Surface.ROTATION_0
            in 226..315 -> Surface.ROTATION_90
            else -> Surface.ROTATION_0
        }
        if ("unityLite" == "nativeapp") {
            currentOrientation = resolveOrientation(currentOrientation, DeviceRotation.currentRotation())
        }
        currentOrientation?.let {
            // The callback gets the old value before it is overwritten. Example: from ROTATION_0,
            // a reading of 100 calls onRotationChanged(ROTATION_0, ROTATION_270) and stores
            // ROTATION_270, and later readings in 46–135 fire nothing.
            if (it != lastOrientation) {
                onRotationChanged(lastOrientation, it)
                lastOrientation = it
            }
        }
    }
}
