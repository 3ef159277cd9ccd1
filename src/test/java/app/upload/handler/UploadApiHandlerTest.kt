/*
 * Exercises UploadApiHandler against a MockWebServer set as the writer host. It covers when an
 * event batch file is posted and deleted, how Wi-Fi and the mobileData option gate uploads, when a
 * batch is dropped unsent, and how a recording is posted as multipart and its files and session
 * data removed.
 */
package app.upload.handler

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import app.check.response.EventBatch
import app.di.DependencyContainer
import app.tracking.events.model.EventItem
import app.tracking.events.startSdk
import app.util.EventFiles
import app.util.Preferences
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.json.JSONArray
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowNetworkCapabilities
import java.io.File

@RunWith(RobolectricTestRunner::class)
class UploadApiHandlerTest {

    private val server = MockWebServer()
    private val handler = DependencyContainer.getUploadApiHandler()

    @After
    fun tearDown() = server.shutdown()

    private fun start(mobileData: Boolean = true) = startSdk(server.url("").toString(), mobileData)

    /**
     * Writes a one-event batch to a new file in record 0's analytics folder.
     */
    private fun batchFile(session: String): File =
            EventFiles.eventsFile(true, session, "0").also { EventFiles.writeEvents(it, listOf(EventItem("a", null))) }

    /**
     * Posts the batch read back from that file; the file is passed so the handler can delete it
     * after a 200 or when it drops the batch.
     */
    private fun uploadBatch(session: String, file: File) =
            handler.uploadEventsBatch(file, null, EventBatch(EventFiles.readEvents(file)), false, "0", session)

    /**
     * Makes the active network report Wi-Fi through Robolectric shadows, which lets uploads
     * through with mobileData false.
     */
    private fun connectWifi() {
        val manager = DependencyContainer.getContext().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val capabilities = ShadowNetworkCapabilities.newInstance()
        shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        shadowOf(manager).setNetworkCapabilities(manager.activeNetwork, capabilities)
    }

    /**
     * Writes one record's video, stored recording JSON and duration; the upload test expects
     * duration 4000 and a record_data index, start and end taken from these.
     */
    private fun record(session: String, order: String) {
        EventFiles.getVideoFile(true, session, order).writeText("VIDEO$order")
        EventFiles.getStoredFile(true, session, order).writeText("""{"start":1000,"end":5000}""")
        EventFiles.getDurationFile(true, session, order).writeText("4000")
    }

    @Test
    fun eventBatchIsDeletedOnceTheWriterTakesIt() {
        val session = start()
        val file = batchFile(session)
        // The first answer is 500 and the second 200, so the file survives the failed post and is
        // deleted after the retry.
        server.enqueue(MockResponse().setResponseCode(500))
        server.enqueue(MockResponse())

        uploadBatch(session, file)
        assertTrue(file.exists())
        uploadBatch(session, file)
        assertFalse(file.exists())

        val request = server.takeRequest()
        assertEquals("POST", request.method)
        assertEquals("/events", request.requestUrl!!.encodedPath)
        assertEquals(listOf("0", session, "v1", "key-1", "g1"),
                listOf("rid", "sid", "vid", "key", "group").map { request.requestUrl!!.queryParameter(it) })
        assertEquals("a", JSONArray(request.body.readUtf8()).getJSONObject(0).getString("name"))

        // With the server gone the post fails, and the batch file is kept.
        server.shutdown()
        val unsent = batchFile(session)
        uploadBatch(session, unsent)
        assertTrue(unsent.exists())
    }

    @Test
    fun withoutWifiOnlyMobileDataAllowsUploads() {
        val session = start(mobileData = false)
        server.enqueue(MockResponse())
        server.enqueue(MockResponse())

        uploadBatch(session, batchFile(session))
        assertEquals(0, server.requestCount)

        connectWifi()
        uploadBatch(session, batchFile(session))
        assertEquals(1, server.requestCount)

        // Stores a fresh check answer with mobileData true; the Wi-Fi set above stays on.
        start(mobileData = true)
        uploadBatch(session, batchFile(session))
        assertEquals(2, server.requestCount)
    }

    @Test
    fun withoutCheckResponseOrVisitorTheBatchIsDropped() {
        val session = start()
        // With no visitor id for the session, the batch is deleted unsent.
        DependencyContainer.getVisitorStorage().clearSession(session)
        val withoutVisitor = batchFile(session)
        uploadBatch(session, withoutVisitor)

        Preferences.checkResponse = null
        // Wi-Fi is on, so the network check is not what stops this upload; the missing check
        // response drops the batch.
        connectWifi()
        val withoutCheck = batchFile(session)
        uploadBatch(session, withoutCheck)

        assertFalse(withoutVisitor.exists())
        assertFalse(withoutCheck.exists())
        assertEquals(0, server.requestCount)
    }

    @Test
    fun recordingIsUploadedAndItsFilesDeleted() {
        val session = start()
        record(session, "0")
        record(session, "1")
        val sessionFile = EventFiles.sessionFile(true, false, session).apply { writeText("{}") }
        server.enqueue(MockResponse())
        server.enqueue(MockResponse())

        handler.uploadRecording(session, false, "0")

        val request = server.takeRequest()
        assertEquals("/recording", request.requestUrl!!.encodedPath)
        // serverHost is the API host the app is set to use, and duration is the text of
        // duration.txt.
        assertEquals(listOf("g1", "0", "v1", "https://sdk-api.smartlook.com", "4000"),
                listOf("group", "rid", "vid", "serverHost", "duration").map { request.requestUrl!!.queryParameter(it) })
        val body = request.body.readUtf8()
        // The multipart parts are the video file as video_data, record.json verbatim as
        // event_data, and record_data that RecordParser builds from the record number and that
        // JSON.
        assertTrue(body, body.contains("name=\"video_data\"; filename=\"video.mp4\"\r\nContent-Type: video/mp4\r\n\r\nVIDEO0\r\n"))
        assertTrue(body, body.contains("name=\"event_data\"\r\n\r\n{\"start\":1000,\"end\":5000}\r\n"))
        assertTrue(body, body.contains("name=\"record_data\"\r\n\r\n{\"index\":0,\"start\":1000,\"end\":5000}\r\n"))
        assertFalse(EventFiles.getVideoFolder(false, false, session, "0").exists())
        assertFalse(EventFiles.getEventsFolder(false, false, session, "0").exists())
        // Record 1 still has files, so the session file stays.
        assertTrue(sessionFile.exists())
        // RecorderApiHandler logs under its class name through AppLogger, and onRecordingReady()
        // also clears its isUploading flag.
        assertTrue(ShadowLog.getLogsForTag("RecorderApiHandler").any { it.msg == "onRecordingReady()" })

        handler.uploadRecording(session, false, "1")
        assertEquals(2, server.requestCount)
        // After the last record is sent, the session file and the visitor id are removed.
        assertFalse(sessionFile.exists())
        assertNull(DependencyContainer.getVisitorStorage().getVisitorId(session))
    }

    @Test
    fun recordingWithoutItsStoredDataIsNotSentAndDeleteSessionFilesKeepsOnlyASessionWithFiles() {
        val session = start()
        EventFiles.getDurationFile(true, session, "0").writeText("4000")
        val sessionFile = EventFiles.sessionFile(true, false, session).apply { writeText("{}") }

        // There is no record.json, so nothing is posted; duration.txt still lies in the session's
        // video folder, so the session file and visitor id stay.
        handler.uploadRecording(session, false, "0")
        assertTrue(sessionFile.exists())
        assertEquals("v1", DependencyContainer.getVisitorStorage().getVisitorId(session))

        // With the whole video folder gone the session has no recording files, so the next call
        // removes its session data even though nothing is sent.
        EventFiles.deleteFile(EventFiles.getVideoFolder(false, false, session))
        handler.uploadRecording(session, false, "0")

        assertEquals(0, server.requestCount)
        assertFalse(sessionFile.exists())
        assertNull(DependencyContainer.getVisitorStorage().getVisitorId(session))
    }
}
