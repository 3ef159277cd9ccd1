/*
 * Uploads locally stored recordings and event batches to writer hosts taken from a check response.
 * Each public upload first passes the network gate in isUploadBlocked, then builds a bundle of
 * URL, parts or events, and query parameters. It marks the upload start on the recorder handler
 * and hands the bundle to the REST handler with a callback that cleans up local files and notifies
 * listener(). The uploadRecordingDataOnly flag decides whether outcomes are reported to the
 * listener or end in session-file cleanup. Builders throw when stored data or session state is
 * missing, and callers catch every Exception and take the error path.
 */
package app.upload.handler

import app.api.RestHandler
import app.api.Server
import app.api.UploadCallback
import app.check.response.EventBatch
import app.check.response.ResponseBody
import app.json.JsonConversionHandler
import app.tracking.events.model.EventItem
import app.tracking.parser.RecordParser
import app.upload.model.WriterHostResolver
import app.upload.model.request.QueryParam
import app.upload.model.request.part.RecordingPart
import app.upload.model.request.part.StringPart
import app.upload.model.request.part.VideoPart
import app.util.AppLogger
import app.util.EventFiles
import app.util.NetworkUtils
import app.util.Preferences
import app.util.VisitorStorage
import com.smartlook.sdk.smartlook.util.annotations.LogAspect
import org.json.JSONObject
import java.io.File

class UploadApiHandler : BaseApiHandler() {

    /**
     * Thrown by the bundle builders. Callers catch plain Exception, so the subtype does not change
     * how a failure is handled.
     */
    abstract class UploadException : Exception()
    class MissingDataException : UploadException()
    class EmptyValueException : UploadException()
    class MissingStateException : UploadException()

    data class RecordingDataBundle(
        val url: String,
        val parts: List<RecordingPart>,
        val queries: List<QueryParam>
    )

    data class EventsBatchBundle(
        val url: String,
        val events: List<EventItem>,
        val queries: List<QueryParam>
    )

    /**
     * Each collaborator is created on first access through its initializer object, so none is
     * built until a method actually uses it.
     */
    private val server: Server by lazy(ServerInitializer)
    private val restHandler: RestHandler by lazy(RestHandlerInitializer)

    private val recorderApiHandler: RecorderApiHandler by lazy(RecorderApiHandlerInitializer)
    private val jsonConversionHandler: JsonConversionHandler by lazy(JsonConversionHandlerInitializer)
    private val visitorStorage: VisitorStorage by lazy(VisitorStorageInitializer)

    /**
     * A null sdkOptions counts as mobile data not allowed, so only Wi-Fi lets the upload through.
     * When blocked, the listener hears onUploadFinished only in data-only mode. Otherwise the call
     * returns silently.
     */
    private fun isUploadBlocked(uploadRecordingDataOnly: Boolean): Boolean {
        val sdkOptions = Preferences.sdkOptions
        val isMobileDataAllowed = sdkOptions?.mobileData == true

        if (isMobileDataAllowed || NetworkUtils.isWifiAvailable()) {
            return false
        }

        AppLogger.debug(LogAspect.PRIVATE,
            "UploadApiHandler",
            "Cannot upload recording data -> no WIFI && mobile not allowed")

        if (uploadRecordingDataOnly) {
            listener().onUploadFinished()
        }

        return true
    }

    /**
     * Every id must be present, or MissingStateException is thrown. A missing analytics section
     * fails at the !! with a NullPointerException, which the caller's catch handles the same way.
     * Queries go out in the order rid, sid, vid, key, group.
     */
    private fun buildEventsBatch(eventBatch: EventBatch, uploadRecordingDataOnly: Boolean, recordingOrder: String, sessionId: String): EventsBatchBundle {
        val checkResponse = getCheckResponse(uploadRecordingDataOnly)
        val sessionIds = getSessionIds(uploadRecordingDataOnly, recordingOrder)

        if (checkResponse == null || sessionIds == null) {
            throw MissingStateException()
        }

        val url = WriterHostResolver.resolveAnalyticsHost(checkResponse.analytics!!.writerHost)
        val events = eventBatch.events

        val queries = mutableListOf<QueryParam>().apply {
            add(QueryParam("rid", sessionIds.rid ?: throw MissingStateException()))
            add(QueryParam("sid", sessionIds.sid ?: throw MissingStateException()))
            add(QueryParam("vid", visitorStorage.getVisitorId(sessionId) ?: throw MissingStateException()))
            add(QueryParam("key", Preferences.getApiKey()))
            add(QueryParam("group", checkResponse.options.storeGroup))
        }

        return EventsBatchBundle(url, events, queries)
    }

    /**
     * Any error from deletion is swallowed, so onUploadSuccess is still reported. This is the path
     * taken when the events bundle cannot be built.
     */
    private fun deleteBatchFile(batchFile: File?) {
        try {
            batchFile?.let { EventFiles.deleteFile(it) }
        } catch (_: Exception) {
        }
        listener().onUploadSuccess()
    }

    /**
     * The emptiness check runs before trim. For example, "1500\n" yields 1500, and a missing or
     * empty file throws EmptyValueException. Whitespace-only or non-numeric text fails in toLong
     * with NumberFormatException instead.
     */
    private fun readDuration(sessionId: String, recordingOrder: String): Long =
        EventFiles.readText(EventFiles.getDurationFile(false, sessionId, recordingOrder))
            ?.takeIf { it.isNotEmpty() }
            ?.trim()
            ?.toLong()
            ?: throw EmptyValueException()

    /**
     * The same stored text feeds both the event_data part and the record_data part.
     */
    private fun readStoredString(sessionId: String, recordingOrder: String): String =
        EventFiles.readText(EventFiles.getStoredFile(false, sessionId, recordingOrder)) ?: throw MissingDataException()

    private fun buildVideoPart(sessionId: String, recordingOrder: String): VideoPart {
        val videoFile = EventFiles.getVideoFile(false, sessionId, recordingOrder)
        return VideoPart("video_data", videoFile)
    }

    private fun buildEventPart(storedString: String): StringPart =
        StringPart("event_data", storedString)

    /**
     * The stored text must be valid JSON, or the JSONObject constructor throws JSONException. The
     * parsed record is re-serialized before being sent.
     */
    private fun buildRecordPart(recordingOrder: String, storedString: String): StringPart {
        val record = RecordParser.fromRecordJSON(recordingOrder, JSONObject(storedString))
        val recordData = jsonConversionHandler.toJson(record)
        return StringPart("record_data", recordData)
    }

    /**
     * Stored files are read before session state is checked, so a missing file fails first. Parts
     * are ordered video, event, record. Queries are ordered group, rid, vid, serverHost, duration.
     */
    private fun buildRecordingData(uploadRecordingDataOnly: Boolean, sessionId: String, recordingOrder: String): RecordingDataBundle {
        val storedString = readStoredString(sessionId, recordingOrder)
        val duration = readDuration(sessionId, recordingOrder)

        val checkResponse = getCheckResponseForSession(uploadRecordingDataOnly, sessionId)
        val sessionIds = getSessionIdsForRecording(uploadRecordingDataOnly, recordingOrder, sessionId)

        if (checkResponse == null || sessionIds == null) {
            throw MissingStateException()
        }

        val url = WriterHostResolver.resolveRecordingHost(checkResponse.recording!!.writerHost)

        // Parts
        val parts = listOf(
            buildVideoPart(sessionId, recordingOrder),
            buildEventPart(storedString),
            buildRecordPart(recordingOrder, storedString)
        )

        // Queries
        val queries = mutableListOf<QueryParam>().apply {
            add(QueryParam("group", checkResponse.options.storeGroup))
            add(QueryParam("rid", sessionIds.rid ?: throw MissingStateException()))
            add(QueryParam("vid", visitorStorage.getVisitorId(sessionId) ?: throw MissingStateException()))
            add(QueryParam("serverHost", server.getHost()))
            add(QueryParam("duration", duration))
        }

        return RecordingDataBundle(url, parts, queries)
    }

    /**
     * In normal mode, deleteSessionFiles removes the session only if its folders are already
     * empty. In data-only mode, the listener gets onUploadResult(true).
     */
    private fun handleRecordingError(uploadRecordingDataOnly: Boolean, sessionId: String) {
        if (!uploadRecordingDataOnly) {
            deleteSessionFiles(sessionId)
        } else {
            listener().onUploadResult(true)
        }
    }

    private fun finishUpload(uploadRecordingDataOnly: Boolean) {
        if (uploadRecordingDataOnly) {
            listener().onUploadFinished()
        }
    }

    /**
     * Runs only after the server accepted the recording. This recording's video and events folders
     * are removed first, so the emptiness check in deleteSessionFiles can then see the session as
     * finished. The visitor id is read after deleteSessionFiles has run. onRecordingReady fires
     * only when that read is non-null.
     */
    private fun uploadVideoRecording(sessionId: String, uploadRecordingDataOnly: Boolean, recordingOrder: String) {
        val videoFolderPath = EventFiles.getVideoFolder(true, false, sessionId, recordingOrder)
        val eventsFolderPath = EventFiles.getEventsFolder(true, false, sessionId, recordingOrder)

        EventFiles.deleteFile(videoFolderPath)
        EventFiles.deleteFile(eventsFolderPath)

        AppLogger.debug(LogAspect.PRIVATE, "UploadApiHandler", "videoFolderPath=[${videoFolderPath.path}]")

        if (!uploadRecordingDataOnly) {
            deleteSessionFiles(sessionId)

            visitorStorage.getVisitorId(sessionId)?.let {
                listener().onRecordingReady()
            }
        } else {
            listener().onUploadResult(false)
        }
    }

    /**
     * sessionName serves as the session id for every file lookup. A build failure returns before
     * markUploadStart, so an upload that never starts is not marked.
     */
    fun uploadRecording(sessionName: String, uploadRecordingDataOnly: Boolean, recordingOrder: String) {
        if (isUploadBlocked(uploadRecordingDataOnly)) {
            return
        }

        val bundle = try {
            buildRecordingData(uploadRecordingDataOnly, sessionName, recordingOrder)
        } catch (_: Exception) {
            handleRecordingError(uploadRecordingDataOnly, sessionName)
            return
        }

        recorderApiHandler.markUploadStart()

        // On failure, no local files are deleted, so the recording stays on disk. Only data-only
        // mode signals onUploadFinished.
        restHandler.uploadRecordingData(bundle.url, bundle.parts, bundle.queries, UploadCallback(object : UploadCallback.UploadResultListener<ResponseBody> {
            override fun onSuccess(response: ResponseBody) {
                uploadVideoRecording(sessionName, uploadRecordingDataOnly, recordingOrder)
            }

            override fun onFailure() {
                finishUpload(uploadRecordingDataOnly)
            }
        }))
    }

    /**
     * In data-only mode, only the single batchFile is removed, then success is reported. Otherwise
     * batchFile wins when present, the whole batchFiles array is deleted only when it is null, and
     * no listener call is made.
     */
    private fun handleEventsResponse(uploadRecordingDataOnly: Boolean, batchFile: File?, batchFiles: Array<File>?) {
        if (uploadRecordingDataOnly) {
            batchFile?.let { EventFiles.deleteFile(it) }
            listener().onUploadSuccess()
            return
        }

        AppLogger.debug(LogAspect.PRIVATE, "UploadApiHandler", "Upload events batch response batchPath=[$batchFile]")
        if (batchFile != null) {
            EventFiles.deleteFile(batchFile)
        } else {
            EventFiles.deleteFiles(batchFiles)
        }
    }

    /**
     * Batch files are kept on failure. The listener is told only in data-only mode.
     */
    private fun fallbackEventsBatch(uploadRecordingDataOnly: Boolean) {
        AppLogger.error(LogAspect.PRIVATE, "UploadApiHandler", "Upload events batch rest call failed -> fallback")
        finishUpload(uploadRecordingDataOnly)
    }

    /**
     * When the bundle cannot be built, the batch file is deleted and success is reported, so that
     * batch is dropped rather than retried.
     */
    fun uploadEventsBatch(batchFile: File?, batchFiles: Array<File>?, eventsRequest: EventBatch, uploadRecordingDataOnly: Boolean, recordingOrder: String, sessionName: String) {
        if (isUploadBlocked(uploadRecordingDataOnly)) {
            return
        }

        val bundle = try {
            buildEventsBatch(eventsRequest, uploadRecordingDataOnly, recordingOrder, sessionName)
        } catch (_: Exception) {
            deleteBatchFile(batchFile)
            return
        }

        recorderApiHandler.markUploadStart()

        restHandler.uploadEvents(bundle.url, bundle.events, bundle.queries, UploadCallback(object : UploadCallback.UploadResultListener<ResponseBody> {
            override fun onSuccess(response: ResponseBody) {
                handleEventsResponse(uploadRecordingDataOnly, batchFile, batchFiles)
            }

            override fun onFailure() {
                fallbackEventsBatch(uploadRecordingDataOnly)
            }
        }))
    }


    /**
     * The session file and the visitor's session state are removed only when both the session
     * folder and the video folder have no content. While any recording remains, the call changes
     * nothing, and a later call after the last upload does the cleanup.
     */
    fun deleteSessionFiles(sessionId: String) {
        val sessionIsPresent = EventFiles.hasContent(EventFiles.sessionFolder(true, false, sessionId)) ||
                EventFiles.hasContent(EventFiles.getVideoFolder(true, false, sessionId))

        if (!sessionIsPresent) {
            EventFiles.deleteFile(EventFiles.sessionFile(true, false, sessionId))
            visitorStorage.clearSession(sessionId)
        }
    }
}
