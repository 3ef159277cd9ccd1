package com.smartlook.sdk.smartlook.analytics.event.annotations

/**
 * What may be tracked, one bit each: user interaction 1, navigation 2, rage clicks 4.
 */
enum class EventTrackingMode(val code: Int) {
    FULL_TRACKING(7),
    IGNORE_USER_INTERACTION(6),
    IGNORE_NAVIGATION_INTERACTION(5),
    IGNORE_RAGE_CLICKS(3),
    NO_TRACKING(0)
}
