/*
 * Tests QualityUtils' refresh-rate calls against a Robolectric default display given three modes
 * at 59.94, 90 and 120 Hz: listing the rates, picking a mode by a rounded rate, and picking one by
 * mode id.
 */
package com.garrolia.quality

import android.os.Looper
import android.view.Display
import com.garrolia.protectors.launch
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDisplayManager

@RunWith(RobolectricTestRunner::class)
class QualityUtilsTest {

    @Before
    fun setUp() {
        ShadowDisplayManager.setSupportedModes(Display.DEFAULT_DISPLAY,
                Display.Mode(1, 1080, 2400, 59.94f), Display.Mode(2, 1080, 2400, 90f), Display.Mode(3, 1080, 2400, 120f))
    }

    @Test
    fun availableRefreshRatesListEachMode() {
        assertArrayEquals(floatArrayOf(59.94f, 90f, 120f), QualityUtils.GetAvailableRefreshRates(launch(null)), 0f)
    }

    @Test
    fun setRefreshRatePicksTheModeWhoseRateRoundsToTheRate() {
        val activity = launch(null)
        val current = activity.windowManager.defaultDisplay.mode.modeId

        // Returns the mode id in use before the call; 59.94 rounds to 60, so mode 1 is asked for,
        // and it is set on the window once the main looper runs.
        assertEquals(current, QualityUtils.SetRefreshRate(activity, 60))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(1, activity.window.attributes.preferredDisplayModeId)

        // No mode rounds to 75, so the preferred mode stays 1.
        QualityUtils.SetRefreshRate(activity, 75)
        assertEquals(1, activity.window.attributes.preferredDisplayModeId)
    }

    @Test
    fun setRefreshRateModeSetsAModeTheDisplayHas() {
        val activity = launch(null)
        val current = activity.windowManager.defaultDisplay.mode.modeId

        assertEquals(current, QualityUtils.SetRefreshRateMode(activity, 2))
        assertEquals(2, activity.window.attributes.preferredDisplayModeId)

        // Id 7 is not a mode of the display, so -1 comes back and mode 2 stays preferred.
        assertEquals(-1, QualityUtils.SetRefreshRateMode(activity, 7))
        assertEquals(2, activity.window.attributes.preferredDisplayModeId)
    }
}
