/*
 * The kinds of Android screen container that a view belongs to.
 */
package com.smartlook.sdk.smartlook.analytics.video.model.annotation

enum class ViewType {
    ACTIVITY,
    FRAGMENT
}
