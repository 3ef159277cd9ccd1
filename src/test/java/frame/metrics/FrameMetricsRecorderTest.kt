/*
 * Drives FrameMetricsRecorder with synthetic frames sent through Robolectric's window shadow. Each
 * test starts from cleared settings and a reset recorder, registers a window, feeds frames through
 * report, then reads the counts. The tests check that counting stops once a window is stopped or
 * removed, and never starts while frame timing is switched off.
 */
package frame.metrics

import android.os.Looper
import android.view.FrameMetrics
import android.view.Window
import app.sdk.runtime.core.AppConfig
import app.sdk.runtime.core.util.FeatureGate
import com.garrolia.protectors.launch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.FrameMetricsBuilder

@RunWith(RobolectricTestRunner::class)
class FrameMetricsRecorderTest {

    // the frame's total duration is the sum of its parts
    private fun report(window: Window, drawMs: Long, gpuMs: Long = 0) {
        // Milliseconds are converted to the nanoseconds that FrameMetrics uses. Idling the main
        // looper then runs any callbacks posted there, so the frame is counted before the caller
        // asserts.
        shadowOf(window).reportOnFrameMetricsAvailable(FrameMetricsBuilder()
                .setMetric(FrameMetrics.DRAW_DURATION, drawMs * 1_000_000)
                .setMetric(FrameMetrics.COMMAND_ISSUE_DURATION, gpuMs * 1_000_000)
                .build())
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Before
    fun setUp() {
        // Settings and recorder state outlive a single test, so clearing both stops one test's
        // FRAME_TIMING switch or counted frames from leaking into the next.
        AppConfig.instance.settings().clear()
        FrameMetricsRecorder.reset()
    }

    @Test
    fun countsTheActivitysFramesUntilStopped() {
        val activity = launch(null)
        FrameMetricsRecorder.startTracking(activity)

        report(activity.window, 4, 6)
        report(activity.window, 8, 22)
        // The frames total 10 ms and 30 ms, giving averages of 20 ms render, 6 ms draw and 14 ms
        // GPU. One janky frame out of two gives 50%. Taking the snapshot must also zero the
        // recorder's count.
        val snapshot = FrameMetricsRecorder.takeSnapshot()

        assertEquals(2, snapshot.totalFrames)
        assertEquals(1, snapshot.jankyFrames)
        assertEquals(50f, snapshot.jankyPercent, 0.01f)
        assertEquals(20f, snapshot.renderDuration, 0.01f)
        assertEquals(6f, snapshot.drawDuration, 0.01f)
        assertEquals(14f, snapshot.gpuDuration, 0.01f)
        assertTrue(snapshot.toString(), snapshot.toString().startsWith(
                "frames rendered: 2\njanky frames: 1 (50.00% of all frames)\naverage render duration: 20.00 ms\n"))
        assertEquals(0, FrameMetricsRecorder.totalFrames)

        FrameMetricsRecorder.stopTracking(activity)
        report(activity.window, 10)
        assertEquals(0, FrameMetricsRecorder.totalFrames)
    }

    @Test
    fun tracksEachListedWindowOnceUntilItIsRemoved() {
        val activity = launch(null)
        val other = launch(null).window
        FrameMetricsRecorder.startTracking(activity)

        // The activity's window is already tracked and the string is not a window, so the two
        // reports below must give exactly two frames.
        FrameMetricsRecorder.trackWindows(listOf(activity.window, other, "not a window"))
        report(activity.window, 10)
        report(other, 10)
        assertEquals(2, FrameMetricsRecorder.totalFrames)

        FrameMetricsRecorder.removeListener(other)
        report(other, 10)
        assertEquals(2, FrameMetricsRecorder.totalFrames)
    }

    @Test
    fun frameTimingSwitchedOffTracksNothing() {
        AppConfig.instance.settings()[FeatureGate.FRAME_TIMING] = false
        val activity = launch(null)

        FrameMetricsRecorder.startTracking(activity)
        report(activity.window, 10)

        assertEquals(0, FrameMetricsRecorder.totalFrames)
    }
}
