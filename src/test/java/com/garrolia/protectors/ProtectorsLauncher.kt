package com.garrolia.protectors

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

/**
 * The start: does the host's part of a launch. It starts ProtectorsActivity under Robolectric with the command line
 * given in the system property "unity.args", sends the log to standard output and prints the command line that the
 * engine starts with. Surefire's default run leaves it out; the README shows how to run it.
 */
@RunWith(RobolectricTestRunner::class)
class ProtectorsLauncher {

    @Test
    fun start() {
        // The log goes to stdout, so the engine's start-up lines show in the console.
        ShadowLog.stream = System.out
        // When the property is not set, this passes null, like a launch without a command line.
        println("engine command line: " + launch(System.getProperty("unity.args")).commandLine)
    }
}
