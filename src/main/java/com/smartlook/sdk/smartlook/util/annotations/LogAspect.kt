/*
 * Log categories for AppLogger; PRIVATE is the only value.
 */
package com.smartlook.sdk.smartlook.util.annotations

enum class LogAspect {
    PRIVATE
}
