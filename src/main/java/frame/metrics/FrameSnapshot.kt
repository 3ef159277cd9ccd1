/*
 * Holds one frame-metrics period built by FrameMetricsRecorder: counts, janky percentage and
 * per-frame average durations in milliseconds, printed as a readable multi-line report.
 */
package frame.metrics

import app.shared.util.text.ToStringHelper

/**
 * The JvmName annotations rename only the JVM getters, so Java calls getFrameCount() or
 * getDrawTime() while Kotlin uses the property names; the duration fields are var and may be
 * overwritten after construction.
 */
internal data class FrameSnapshot(
        @get:JvmName("getFrameCount")
        val totalFrames: Int,
        @get:JvmName("getJankyCount")
        val jankyFrames: Int,
        @get:JvmName("getJankyRatio")
        val jankyPercent: Float,
        @get:JvmName("getRenderTime")
        var renderDuration: Float,
        @get:JvmName("getLayoutTime")
        var layoutDuration: Float,
        @get:JvmName("getDrawTime")
        var drawDuration: Float,
        @get:JvmName("getGpuTime")
        var gpuDuration: Float,
        @get:JvmName("getAnimationTime")
        var animationDuration: Float
) {
    override fun toString(): String {
        // The first label seeds the builder, and every line, the last one included, ends with a
        // newline.
        return ToStringHelper.newBuilder("frames rendered: ").apply {
            append(totalFrames)
            append('\n')

            append("janky frames: ")
            append(jankyFrames)
            append(" (")
            // String.format uses the default locale, so the decimal separator may be a comma;
            // 33.333 prints as "33.33".
            append(String.format("%.2f", jankyPercent))
            append("% of all frames)")
            append('\n')

            append("average render duration: ")
            append(String.format("%.2f", renderDuration))
            append(" ms")
            append('\n')

            append("average layout measure duration: ")
            append(String.format("%.2f", layoutDuration))
            append(" ms")
            append('\n')

            append("average draw duration: ")
            append(String.format("%.2f", drawDuration))
            append(" ms")
            append('\n')

            append("average GPU commands duration: ")
            append(String.format("%.2f", gpuDuration))
            append(" ms")
            append('\n')

            append("average animation duration: ")
            append(String.format("%.2f", animationDuration))
            append(" ms")
            append('\n')
        }.toString()
    }
}
