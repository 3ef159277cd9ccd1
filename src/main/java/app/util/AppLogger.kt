/*
 * Writes messages to the Android log at info, debug or error level, under the caller's tag.
 */
package app.util

import android.util.Log
import com.smartlook.sdk.smartlook.util.annotations.LogAspect

object AppLogger {

    fun log(aspect: LogAspect, tag: String, message: String) {
        Log.i(tag, message)
    }

    fun debug(aspect: LogAspect, tag: String, message: String) {
        Log.d(tag, message)
    }

    fun error(aspect: LogAspect, tag: String, message: String) {
        Log.e(tag, message)
    }
}
