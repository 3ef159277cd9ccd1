/*
 * Logs a throwable with its stack trace at error level, or a comma-separated list of file paths
 * through a format string at debug level.
 */
package app.util

import android.util.Log
import com.smartlook.sdk.smartlook.util.annotations.LogAspect
import java.io.File

object ErrorLogger {

    fun logException(aspect: LogAspect, tag: String, throwable: Throwable) {
        Log.e(tag, throwable.toString(), throwable)
    }

    fun logFiles(aspect: LogAspect, tag: String, files: List<File>, format: String) {
        Log.d(tag, String.format(format, files.joinToString { it.path }))
    }
}
