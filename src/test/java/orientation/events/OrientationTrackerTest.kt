/*
 * Feeds raw angles to OrientationTracker and checks that only real rotation changes reach
 * onRotationChanged, each as an old/new Surface rotation pair.
 */
package orientation.events

import android.view.Surface
import com.garrolia.protectors.launch
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class OrientationTrackerTest {

    @Test
    fun reportsEachChangeOfRotationOnce() {
        val changes = mutableListOf<Pair<Int, Int>>()
        val tracker = object : OrientationTracker(launch(null)) {
            override fun onRotationChanged(oldOrientation: Int, newOrientation: Int) {
                changes += oldOrientation to newOrientation
            }
        }
        // lastOrientation lives in the companion and is shared by every tracker, so it is set here
        // to fix the starting rotation.
        OrientationTracker.lastOrientation = Surface.ROTATION_0

        // Eight readings, including -1, must yield exactly the four transitions below.
        listOf(10, 90, 135, -1, 180, 226, 315, 330).forEach { tracker.onOrientationChanged(it) }

        assertEquals(listOf(Surface.ROTATION_0 to Surface.ROTATION_270, Surface.ROTATION_270 to Surface.ROTATION_0,
                Surface.ROTATION_0 to Surface.ROTATION_90, Surface.ROTATION_90 to Surface.ROTATION_0), changes)
    }
}
