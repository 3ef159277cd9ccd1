/*
 * Whether a view was entered or exited.
 */
package com.smartlook.sdk.smartlook.analytics.video.model.annotation

enum class ViewState {
    ENTER,
    EXIT
}
