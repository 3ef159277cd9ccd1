package app.upload.handler

import app.util.AppLogger
import com.smartlook.sdk.smartlook.util.annotations.LogAspect

/**
 * Hears how uploads end; markUploadStart() marks an upload under way until one of them does.
 */
class RecorderApiHandler {

    @Volatile
    var isUploading = false
        private set

    fun markUploadStart() {
        isUploading = true
    }

    fun onUploadFinished() = uploadEnded("onUploadFinished()")

    fun onUploadSuccess() = uploadEnded("onUploadSuccess()")

    fun onUploadResult(failed: Boolean) = uploadEnded("onUploadResult(): failed=[$failed]")

    fun onRecordingReady() = uploadEnded("onRecordingReady()")

    private fun uploadEnded(message: String) {
        isUploading = false
        AppLogger.log(LogAspect.PRIVATE, "RecorderApiHandler", message)
    }
}
