/*
 * Tracks the current session and derives the recording state from the stored check response. The
 * session name is a random UUID made once per handler, and sessions sit in a concurrent map keyed
 * by name, where getOrPut creates each one on its first request. The recording and upload checks
 * read Preferences.checkResponse on every call, so they follow whatever response was stored last.
 */
package app.tracking

import app.util.IdGenerator
import app.util.Preferences
import java.util.concurrent.ConcurrentHashMap

class SessionHandler {

    class Session(val sessionName: String) {
        val recordingId = 0
        val sessionId: String
            get() = recordingId.toString()
    }

    private val sessionName = lazy { IdGenerator.generateId() }
    private val sessions = ConcurrentHashMap<String, Session>()

    fun getSessionName(): String = sessionName.value

    fun getRecordingId(): Int = getMemoryCachedSession("").recordingId

    /**
     * "" is the current session; another key gets a session of that name, kept in memory.
     */
    fun getMemoryCachedSession(key: String): Session =
            key.ifEmpty { sessionName.value }.let { name -> sessions.getOrPut(name) { Session(name) } }

    fun isSessionFileName(name: String): Boolean = name.toIntOrNull() != null

    /**
     * When no response is stored, both this method and isRecordingActive return false.
     */
    fun isRecordingDisabled(): Boolean = Preferences.checkResponse?.isRecordingAllowed() == false

    fun isRecordingActive(): Boolean = Preferences.checkResponse?.isRecordingAllowed() == true

    fun isArchiveEnabled(): Boolean = isRecordingActive()

    fun isSessionUploadEnabled(): Boolean = Preferences.checkResponse?.isAnalyticsAllowed() == true
}
