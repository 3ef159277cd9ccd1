/*
 * Collects per-frame rendering timings from Android's frame-metrics callbacks (API 24 and later)
 * and folds them into running totals that a caller turns into averaged snapshots. startTracking,
 * gated by SDK level and the FRAME_TIMING feature, creates fresh weak window maps and registers a
 * listener on the activity's window. trackWindows adds listeners to further windows not yet in the
 * map, and removeListener or stopTracking detach them. Each callback adds the frame's durations to
 * counters shared by every tracked window and stamps that window's time, and takeSnapshot averages
 * the counters and then clears them.
 */
package frame.metrics

import app.sdk.runtime.core.AppConfig
import app.sdk.runtime.core.util.FeatureGate

import android.app.Activity
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.FrameMetrics
import android.view.Window
import android.view.Window.OnFrameMetricsAvailableListener

import java.util.WeakHashMap

internal object FrameMetricsRecorder {
    /**
     * Frames counted since the last reset; it is the divisor for every average in createSnapshot.
     */
    var totalFrames = 0

    var jankyFrames = 0

    /**
     * Summed milliseconds across counted frames; the duration fields below follow the same rule,
     * each for its own phase.
     */
    var totalRenderDuration = 0.0f

    var layoutMeasureDuration = 0.0f

    var drawDuration = 0.0f

    var gpuCommandsDuration = 0.0f

    var animationDuration = 0.0f

    /**
     * Wall-clock millis of tracking start or of the window's latest frame callback; weak keys let
     * a discarded window drop out, and while the map is null, writes do nothing and reads give
     * null.
     */
    var frameStartTimes: WeakHashMap<Window, Long>? = null

    /**
     * Kept so the same listener can be handed back to removeOnFrameMetricsAvailableListener; it is
     * also the "already tracked" check in trackWindows.
     */
    var listeners: WeakHashMap<Window, OnFrameMetricsAvailableListener>? = null

    @JvmStatic
    fun takeSnapshot(): FrameSnapshot {
        // The snapshot is built before reset, so it covers the frames since the previous take and
        // counting restarts from zero.
        return createSnapshot().also {
            reset()
        }
    }

    fun startTracking(activity: Activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N &&
            FeatureGate.FRAME_TIMING.isEnabled(AppConfig.instance.settings())
        ) {
            // Both maps are replaced on every call, so windows tracked earlier are no longer in
            // them.
            listeners = WeakHashMap()
            frameStartTimes = WeakHashMap()

            val listener = createListener()

            val window = activity.window
            // Stamped before registration so getFrameStartTime has a value before the first frame
            // arrives.
            recordStartTime(window)

            try {
                // The no-arg Handler binds callbacks to the calling thread's Looper; without one
                // it throws here and nothing is registered.
                activity.window.addOnFrameMetricsAvailableListener(listener, Handler())
                // Stored only after registration succeeds, so a failed add leaves no entry to
                // remove later.
                listeners?.put(activity.window, listener)
            } catch (ignored: Exception) {
            }
        }
    }

    private fun recordStartTime(window: Window) {
        frameStartTimes?.put(window, System.currentTimeMillis())
    }

    fun getFrameStartTime(window: Window?): Long? {
        window ?: return null
        return frameStartTimes?.get(window)
    }

    /**
     * Detaches only this activity's window, then discards both maps, dropping the entries of
     * windows added through trackWindows.
     */
    fun stopTracking(activity: Activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N &&
            FeatureGate.FRAME_TIMING.isEnabled(AppConfig.instance.settings())
        ) {
            listeners?.get(activity.window)?.let { listener ->
                try {
                    activity.window.removeOnFrameMetricsAvailableListener(listener)
                } catch (ignored: Exception) {
                }
            }
            listeners = null
            frameStartTimes = null
        }
    }

    private fun createListener(): OnFrameMetricsAvailableListener {
        // Every window's callbacks feed the same counters; the time stamp is refreshed after the
        // frame is added.
        return OnFrameMetricsAvailableListener { window, frameMetrics, _ ->
            onFrameMetrics(frameMetrics)
            recordStartTime(window)
        }
    }

    private fun attachListener(window: Window) {
        val listener = createListener()

        recordStartTime(window)

        try {
            // Here callbacks always go to the main thread's looper.
            window.addOnFrameMetricsAvailableListener(listener, Handler(Looper.getMainLooper()))
            listeners?.put(window, listener)
        } catch (ignored: Exception) {
        }
    }

    /**
     * Gated by SDK level only, not the feature; remove takes the entry out, so a window is
     * detached at most once.
     */
    fun removeListener(window: Window) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            listeners?.remove(window)?.let { listener ->
                try {
                    window.removeOnFrameMetricsAvailableListener(listener)
                } catch (ignored: Exception) {
                }
            }
        }
    }

    fun trackWindows(windows: List<Any?>) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // Non-Window items are ignored and windows already holding a listener are skipped, so
            // repeated calls don't register duplicates; while the map is null, every window passes
            // the filter.
            windows.filterIsInstance<Window>().filter { listeners?.get(it) == null }
                .forEach { window ->
                    attachListener(window)
                }
        }
    }

    /**
     * The window maps and their listeners are left untouched.
     */
    fun reset() {
        totalFrames = 0
        jankyFrames = 0
        totalRenderDuration = 0.0f
        layoutMeasureDuration = 0.0f
        drawDuration = 0.0f
        gpuCommandsDuration = 0.0f
        animationDuration = 0.0f
    }

    fun createSnapshot(): FrameSnapshot {
        // With zero frames, each float division is 0/0 and yields NaN. Example: 4 frames, 1 janky,
        // 70 ms total render gives jankyPercent 25.0 and renderDuration 17.5.
        return FrameSnapshot(
            totalFrames = totalFrames,
            jankyFrames = jankyFrames,
            jankyPercent = jankyFrames / totalFrames.toFloat() * 100,
            renderDuration = totalRenderDuration / totalFrames,
            layoutDuration = layoutMeasureDuration / totalFrames,
            drawDuration = drawDuration / totalFrames,
            gpuDuration = gpuCommandsDuration / totalFrames,
            animationDuration = animationDuration / totalFrames,
        )
    }

    private fun onFrameMetrics(metrics: FrameMetrics) {
        ++totalFrames

        val totalDuration = metrics.getMetricMillis(FrameMetrics.TOTAL_DURATION)
        // a frame taking longer than 17 ms counts as janky
        if (totalDuration > 17) {
            ++jankyFrames
        }

        totalRenderDuration += totalDuration
        layoutMeasureDuration += metrics.getMetricMillis(FrameMetrics.LAYOUT_MEASURE_DURATION)
        drawDuration += metrics.getMetricMillis(FrameMetrics.DRAW_DURATION)
        gpuCommandsDuration += metrics.getMetricMillis(FrameMetrics.COMMAND_ISSUE_DURATION)
        animationDuration += metrics.getMetricMillis(FrameMetrics.ANIMATION_DURATION)
    }

    private fun FrameMetrics.getMetricMillis(identifier: Int): Float {
        // getMetric reports nanoseconds; 18,500,000 ns becomes 18.5 ms, which counts as janky.
        return (getMetric(identifier) * 1e-6).toFloat()
    }
}
