/*
 * Holds an integer gravity paired with a Rect, compared by value as a data class.
 */
package app.ui.text.metrics

import android.graphics.Rect

data class CompoundDrawableMetrics(
    val gravity: Int,
    val compoundRect: Rect
)
