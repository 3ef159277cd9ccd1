/*
 * Tests the launch activity under Robolectric: the command line passed in the intent reaches the
 * engine unchanged, SetForceApi adds a force flag to the next launch's command line, and back
 * press finishes the activity.
 */
package com.garrolia.protectors

import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

/**
 * Runs the activity through its setup lifecycle with the command line, which may be null, in the
 * "unity" extra.
 */
fun launch(commandLine: String?): ProtectorsActivity =
        Robolectric.buildActivity(ProtectorsActivity::class.java, Intent().putExtra("unity", commandLine)).setup().get()

@RunWith(RobolectricTestRunner::class)
class ProtectorsActivityTest {

    @Test
    fun launchStartsTheEngineWithTheLaunchCommandLine() {
        val activity = launch("-screen-quality high")

        assertEquals("-screen-quality high", activity.commandLine)
        assertTrue(ShadowLog.getLogsForTag("Protectors").any { it.msg.contains("--====[ Protectors ]====--") })
    }

    @Test
    fun setForceApiChoosesTheApiOfTheNextLaunch() {
        // The API set on one launch shapes the next: vulkan1.1 adds -force-vulkan, gles3 adds
        // -force-gles, metal adds nothing, and each call replaces the last choice.
        launch("-screen-quality high").SetForceApi("vulkan1.1")
        assertEquals("-screen-quality high -force-vulkan", launch("-screen-quality high").commandLine)

        launch("").SetForceApi("gles3")
        assertEquals("-screen-quality high -force-gles", launch("-screen-quality high").commandLine)

        launch("").SetForceApi("metal")
        assertEquals("-screen-quality high", launch("-screen-quality high").commandLine)
    }

    @Test
    fun backPressFinishesTheActivity() {
        val activity = launch(null)

        activity.onBackPressed()

        assertTrue(activity.isFinishing)
    }
}
