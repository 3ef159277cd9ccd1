/*
 * Shared helpers for upload handlers. Both check-response lookups read the response last stored in
 * Preferences. Session ids pair the recording order, as rid, with a session name, as sid, and
 * getSessionIds takes that name from the current session. listener() returns the container's
 * single RecorderApiHandler.
 */
package app.upload.handler

import app.check.response.CheckResponse
import app.di.DependencyContainer
import app.util.Preferences

open class BaseApiHandler {

    data class SessionIds(val rid: String?, val sid: String?)

    fun listener(): RecorderApiHandler = DependencyContainer.getRecorderApiHandler()

    fun getCheckResponse(uploadRecordingDataOnly: Boolean): CheckResponse? = Preferences.checkResponse

    fun getCheckResponseForSession(uploadRecordingDataOnly: Boolean, sessionName: String): CheckResponse? =
            Preferences.checkResponse

    fun getSessionIds(uploadRecordingDataOnly: Boolean, recordingOrder: String): SessionIds =
            getSessionIdsForRecording(uploadRecordingDataOnly, recordingOrder,
                    DependencyContainer.getSessionHandler().getSessionName())

    fun getSessionIdsForRecording(uploadRecordingDataOnly: Boolean, recordingOrder: String, sessionName: String): SessionIds =
            SessionIds(recordingOrder, sessionName)
}
