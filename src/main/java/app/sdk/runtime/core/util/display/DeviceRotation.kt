package app.sdk.runtime.core.util.display

import app.di.DependencyContainer

import android.content.Context
import android.hardware.display.DisplayManager
import android.view.Display

object DeviceRotation {

    /**
     * The default display's Surface.ROTATION_*, null where there is no display.
     */
    fun currentRotation(): Int? {
        val displayManager = DependencyContainer.getContext().getSystemService(Context.DISPLAY_SERVICE) as DisplayManager
        return displayManager.getDisplay(Display.DEFAULT_DISPLAY)?.rotation
    }
}
