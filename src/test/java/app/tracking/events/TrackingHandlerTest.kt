/*
 * Drives a TrackingHandler on a started SDK and checks the events it queues and their props. It
 * also checks what the stored tracking mode, an ended session or a missing check response hold
 * back, and how flushes write, archive and post batches to a MockWebServer set as the writer host.
 */
package app.tracking.events

import android.os.Bundle
import app.check.response.CheckResponse
import app.check.response.OPTIONS
import app.di.DependencyContainer
import app.network.interceptor.InterceptedRequest
import app.tracking.interaction.model.RageClick
import app.tracking.interaction.model.ViewSelector
import app.util.EventFiles
import app.util.Preferences
import com.garrolia.protectors.launch
import com.smartlook.sdk.smartlook.analytics.event.annotations.EventTrackingMode
import com.smartlook.sdk.smartlook.analytics.video.model.annotation.ViewState
import com.smartlook.sdk.smartlook.analytics.video.model.annotation.ViewType
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import kotlin.concurrent.thread

/**
 * Starts as the app does: the engine launches ProtectorsActivity, then the SDK's set-up stores the API key, the
 * /check answer and the session's visitor id. Gives the current session's name.
 */
fun startSdk(writerHost: String = "writer.test", mobileData: Boolean = true): String {
    launch(null)
    Preferences.setApiKey("key-1")
    Preferences.checkResponse = CheckResponse.fromJson(JSONObject("""{"ok":true,"vid":"v1",
        "recording":{"ok":true,"writerHost":"$writerHost"},"analytics":{"ok":true,"writerHost":"$writerHost"},
        "options":{${OPTIONS.replace("\"mobileData\":false", "\"mobileData\":$mobileData")}},"consent":{}}"""))
    val session = DependencyContainer.getSessionHandler().getSessionName()
    // This is the same vid as the check answer, and uploads send it as vid; UploadApiHandlerTest
    // shows that a batch with no visitor id is dropped.
    DependencyContainer.getVisitorStorage().setVisitorId(session, "v1")
    return session
}

@RunWith(RobolectricTestRunner::class)
class TrackingHandlerTest {

    private val server = MockWebServer()
    /**
     * The mock server's base URL is the writer host, so uploads reach its /events path.
     */
    private val session = startSdk(server.url("").toString())
    private val tracker = TrackingHandler()

    private fun queued() = tracker.pendingEvents.map { it.toJson() }

    private fun JSONObject.asMap() = keys().asSequence().associateWith { get(it).toString() }

    @After
    fun tearDown() {
        // Stops any background work still running; executor is null once a final flush has run.
        tracker.executor?.shutdownNow()
        server.shutdown()
    }

    @Test
    fun customEventsCarryTheirOwnGlobalAndUserProperties() {
        // Global properties (false) keep their first value, so plan stays "free" in every event.
        tracker.updateProperties(JSONObject("""{"plan":"free","lang":"en"}"""), false)
        tracker.updateProperties(JSONObject("""{"plan":"paid"}"""), false)
        // User properties (true) take later values, so level ends as 2.
        tracker.updateProperties(JSONObject("""{"name":"ann","level":1}"""), true)
        tracker.updateProperties(JSONObject("""{"level":2}"""), true)

        tracker.trackEvent("start")
        // The event's own lang "de" wins over the global "en" in its props.
        tracker.trackCustomEvent("buy", Bundle().apply { putString("item", "sword"); putString("lang", "de") })
        // Only later events lose lang; "start" and "buy" were queued with it.
        tracker.removeProperty("lang")
        tracker.trackCustomEvent("win", JSONObject().put("score", 3))
        // reset drops both property sets, in the tracker and in Preferences, so "quit" has empty
        // props.
        tracker.reset()
        tracker.trackCustomEvent("quit", null as JSONObject?)

        val events = queued()
        assertEquals(listOf("start", "buy", "win", "quit"), events.map { it.getString("name") })
        // This compares an exact string, so it also fixes the order: global keys first, then user
        // keys.
        assertEquals("""{"plan":"free","lang":"en","name":"ann","level":2}""", events[0].getJSONObject("props").toString())
        assertEquals(JSONObject("""{"item":"sword","lang":"de","plan":"free","name":"ann","level":2}""").asMap(),
                events[1].getJSONObject("props").asMap())
        assertEquals(JSONObject("""{"score":3,"plan":"free","name":"ann","level":2}""").asMap(),
                events[2].getJSONObject("props").asMap())
        assertEquals("{}", events[3].getJSONObject("props").toString())
        assertNull(Preferences.getUserProperties())
        assertNull(Preferences.getGlobalProperties())
    }

    @Test
    fun timedEventsAreQueuedWithTheirDurationOrReason() {
        val level = tracker.startTimedCustomEvent("level", JSONObject().put("n", 1))!!
        // Ensures at least 5 ms between start and stop for the duration check.
        Thread.sleep(5)
        // Stop props are added to the start props, giving n and stars.
        tracker.stopTimedCustomEvent(level, JSONObject().put("stars", 3))
        // A second stop of the same id queues nothing, so three events come out in all.
        tracker.stopTimedCustomEvent(level)
        val shop = tracker.startTimedCustomEvent("shop")!!
        tracker.startTimedCustomEvent("boss", Bundle().apply { putInt("hp", 9) })
        tracker.cancelTimedCustomEvent(shop, "closed")
        // Queues each timed event that is still open, here only boss, with reason "crash"; a
        // stopped one carries no reason.
        tracker.cancelAllTimedEvents("crash")

        val events = queued()
        assertEquals(listOf("level", "shop", "boss"), events.map { it.getString("name") })
        assertTrue(events.all { it.getString("type") == "timed_custom" })
        assertTrue(events[0].getLong("duration") >= 5)
        assertEquals(JSONObject("""{"n":1,"stars":3}""").asMap(), events[0].getJSONObject("props").asMap())
        assertFalse(events[0].has("reason"))
        assertEquals(listOf("closed", "crash"), events.drop(1).map { it.getString("reason") })
        assertEquals(9, events[2].getJSONObject("props").getInt("hp"))
    }

    @Test
    fun otherEventsCarryTheirOwnFields() {
        val selector = ViewSelector("ok", "Button")
        tracker.trackTrace("boot")
        tracker.trackUserInteraction("click", selector)
        // Written as type view with id, name, time 1234, state "exit" and props.view_type
        // "activity".
        tracker.trackView("v7", "Menu", 1234L, ViewType.ACTIVITY, ViewState.EXIT, true)
        tracker.trackRageClick(RageClick(selector, 5))
        tracker.trackCrash("at Game.run", "Menu", JSONObject().put("fatal", true))
        tracker.trackInterceptedRequest(InterceptedRequest("https://api.test/score", "GET", 200, 35))

        val events = queued()
        assertEquals(listOf("trace", "interaction", "view", "rage_click", "crash", "request"), events.map { it.getString("type") })
        assertEquals("boot", events[0].getString("name"))
        assertEquals("Button", events[1].getJSONObject("selector").getString("class"))
        assertEquals(listOf("v7", "Menu", "exit", "activity"), events[2].let {
            listOf(it.getString("id"), it.getString("name"), it.getString("state"), it.getJSONObject("props").getString("view_type"))
        })
        assertEquals(1234L, events[2].getLong("time"))
        assertEquals(5, events[3].getJSONObject("rage_click").getInt("clicks"))
        assertEquals("at Game.run", events[4].getString("stack_trace"))
        assertTrue(events[4].getJSONObject("props").getBoolean("fatal"))
        assertEquals(200, events[5].getJSONObject("request").getInt("status"))
        assertEquals("GET", events[5].getJSONObject("props").getString("method"))
    }

    @Test
    fun modeIsAllowedByTheStoredTrackingMode() {
        assertTrue(tracker.isModeAllowed(EventTrackingMode.IGNORE_USER_INTERACTION))

        // The activity serves only as a Context to write mode 6 into the "app_sdk" preferences
        // that the tracker reads; commit writes at once, so the next check sees it.
        launch(null).getSharedPreferences("app_sdk", 0).edit()
                .putInt("trackingMode", EventTrackingMode.IGNORE_USER_INTERACTION.code).commit()

        // Mode 6 has the navigation and rage-click bits but not the interaction bit: the
        // IGNORE_USER_INTERACTION check fails, while the IGNORE_RAGE_CLICKS and FULL_TRACKING
        // checks pass.
        assertFalse(tracker.isModeAllowed(EventTrackingMode.IGNORE_USER_INTERACTION))
        assertTrue(tracker.isModeAllowed(EventTrackingMode.IGNORE_RAGE_CLICKS))
        assertTrue(tracker.isModeAllowed(EventTrackingMode.FULL_TRACKING))
    }

    @Test
    fun nothingIsTrackedOnceTheSessionFinishesOrTheModeOrRecordingForbidsIt() {
        launch(null).getSharedPreferences("app_sdk", 0).edit()
                .putInt("trackingMode", EventTrackingMode.IGNORE_USER_INTERACTION.code).commit()
        tracker.trackUserInteraction("click", ViewSelector("ok", "Button"))
        assertTrue(tracker.pendingEvents.isEmpty())
        // A flush with true as its first argument ends the session, after which "late" is not
        // queued.
        tracker.flushEvents(true, true, "")
        tracker.trackEvent("late")
        tracker.resumeTracking()
        Preferences.checkResponse = null
        tracker.trackEvent("unchecked")

        assertTrue(tracker.pendingEvents.isEmpty())
    }

    @Test
    fun eventsTrackedWhileTheQueueIsFlushedAreAllKept() {
        // Every upload now fails, so no batch file is deleted before the count.
        server.shutdown()
        // Flushes run on another thread while events are added, so each event must end in exactly
        // one batch file: none lost and none written twice.
        val flusher = thread { repeat(5000) { tracker.flushEvents(false, true, "drained") } }
        repeat(5000) { tracker.trackEvent("e$it") }
        flusher.join()
        tracker.flushEvents(false, true, "drained")

        // Batches go under "drained" from the explicit flushes or under the current session, as
        // from the automatic flush of a large queue; together they must hold all 5000.
        assertEquals(5000, listOf("drained", session).sumOf { EventFiles.readEvents(EventFiles.sessionFolder(false, true, it, "0")).size })
    }

    @Test
    fun flushWritesTheSessionFilesAndUploadsEachRecord() {
        server.enqueue(MockResponse())
        tracker.trackEvent("a")
        tracker.trackTrace("b")

        tracker.flushEvents(true, false, "")

        val request = server.takeRequest()
        assertEquals("/events", request.requestUrl!!.encodedPath)
        // rid is record "0", vid and key come from startSdk, and group comes from storeGroup in
        // OPTIONS.
        assertEquals(listOf("0", session, "v1", "key-1", "g1"),
                listOf("rid", "sid", "vid", "key", "group").map { request.requestUrl!!.queryParameter(it) })
        val sent = JSONArray(request.body.readUtf8())
        assertEquals(listOf("a", "b"), (0 until sent.length()).map { sent.getJSONObject(it).getString("name") })
        // After the writer's 200, the sent events sit in the record's archive
        // sessions/<session>/0.json, and the batch folder under analytics is gone.
        assertEquals(2, EventFiles.readEvents(EventFiles.archiveFile(false, session, "0")).size)
        assertFalse(EventFiles.sessionFolder(false, true, session, "0").exists())
        assertTrue(tracker.pendingEvents.isEmpty())
        assertNull(tracker.executor)
    }

    @Test
    fun moreThanAHundredEventsFlushAtOnce() {
        server.enqueue(MockResponse())

        // Crossing a hundred queued events starts a flush with no explicit call, and all 101 go in
        // one request.
        repeat(101) { tracker.trackEvent("e$it") }

        assertTrue(tracker.pendingEvents.isEmpty())
        assertEquals(101, JSONArray(server.takeRequest().body.readUtf8()).length())
        assertFalse(EventFiles.hasContent(EventFiles.sessionFolder(false, true, session)))
    }

    @Test
    fun sessionCustomEventsAreTheArchivedAndQueuedOnes() {
        tracker.trackEvent("a")
        tracker.trackTrace("t1")
        tracker.flushEvents(false, true, "")
        tracker.stopTimedCustomEvent(tracker.startTimedCustomEvent("b")!!)
        tracker.trackTrace("t2")

        // Returns custom and timed custom events from the flushed files and the queue, leaving
        // traces out: "a" was flushed and "b" is still queued.
        val events = tracker.getSessionCustomEvents(session, 0)

        assertEquals(listOf("a", "b"), events.map { it.name })
        assertEquals(0, server.requestCount)
    }

    @Test
    fun clearSessionDataDropsTheSessionsFilesAndQueue() {
        tracker.trackEvent("a")
        tracker.flushEvents(false, true, "")
        // sessions/<session>.json lies beside the session folder, so its removal is checked on its
        // own.
        EventFiles.sessionFile(true, false, session).writeText("{}")
        tracker.trackEvent("b")

        tracker.clearSessionData()

        assertFalse(EventFiles.sessionFolder(false, false, session).exists())
        assertFalse(EventFiles.sessionFile(false, false, session).exists())
        assertTrue(tracker.pendingEvents.isEmpty())
    }
}
