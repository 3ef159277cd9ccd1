/*
 * Feature switches that count as on unless a map sets them to false.
 */
package app.sdk.runtime.core.util

enum class FeatureGate {
    FRAME_TIMING;

    fun isEnabled(settings: Map<FeatureGate, Boolean>): Boolean = settings[this] != false
}
