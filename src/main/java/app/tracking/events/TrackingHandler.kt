/*
 * Collects analytics events while recording is active, holds them in a shared pending list, and
 * writes them to per-session event files that can then be uploaded as batches. The track* methods
 * gate each event on the session's recording state, a finished-session flag and a tracking-mode
 * bit mask. Events that pass are merged with cached global and user properties, then appended to
 * the list. A 20-second scheduled flush, or more than 100 pending events, drains the list to disk
 * and may upload it. flushEvents and getSessionCustomEvents drain the same list on demand, and the
 * flag set by a finishing flush blocks all tracking until resumeTracking clears it.
 */
package app.tracking.events

import app.di.DependencyContainer
import app.network.interceptor.InterceptedRequest
import app.tracking.SessionHandler
import app.tracking.events.model.CrashEvent
import app.tracking.events.model.EventItem
import app.tracking.events.model.RageClickEvent
import app.tracking.events.model.RequestEvent
import app.tracking.events.model.TimedCustomEvent
import app.tracking.events.model.TraceEvent
import app.tracking.events.model.UserInteractionEvent
import app.tracking.events.model.ViewEvent
import app.tracking.interaction.model.RageClick
import app.tracking.interaction.model.ViewSelector
import app.upload.handler.UploadApiHandler
import app.check.response.EventBatch
import app.util.AppLogger
import app.util.ErrorLogger
import app.util.EventFiles
import app.util.IdGenerator
import app.util.JsonUtils
import app.util.Preferences
import app.util.concurrent.executor.ExecutorFactory
import android.os.Bundle
import com.smartlook.sdk.smartlook.analytics.event.annotations.EventTrackingMode
import com.smartlook.sdk.smartlook.analytics.video.model.annotation.ViewState
import com.smartlook.sdk.smartlook.analytics.video.model.annotation.ViewType
import com.smartlook.sdk.smartlook.util.annotations.LogAspect
import java.io.File
import java.util.concurrent.ScheduledThreadPoolExecutor
import java.util.concurrent.TimeUnit
import kotlin.experimental.and
import org.json.JSONException
import org.json.JSONObject

internal class TrackingHandler {

    /**
     * Holds a timed event between start and stop or cancel; the start time is taken when the
     * object is built, so it is created at the moment the event is started.
     */
    class TimedEvent(val eventName: String, val properties: JSONObject?) {

        val startTimeMillis: Long = System.currentTimeMillis()

    }

    companion object {
        /**
         * Both the first delay and the period of the scheduled flush, so the first automatic flush
         * runs 20 000 ms after the executor is created.
         */
        private val flushIntervalMillis: Long = TimeUnit.SECONDS.toMillis(20)
    }

    private val uploadApiHandler: UploadApiHandler by lazy { DependencyContainer.getUploadApiHandler() }
    private val sessionHandler: SessionHandler by lazy { DependencyContainer.getSessionHandler() }

    /**
     * Created lazily by the first added event and set back to null when a finishing flush shuts it
     * down.
     */
    var executor: ScheduledThreadPoolExecutor? = null
    /**
     * Set by a finishing flushEvents call and cleared only by resumeTracking; while true,
     * isTrackingEnabled returns false for every track call.
     */
    var sessionFinished: Boolean = false
    /**
     * Shared between callers and the flush thread; additions, draining and clearing lock on this
     * list itself.
     */
    val pendingEvents: ArrayList<EventItem> = arrayListOf()
    /**
     * Keyed by the ids returned from startTimedCustomEvent; an entry is removed only by a stop or
     * cancel that passes the tracking check.
     */
    private val timedEvents = hashMapOf<String, TimedEvent>()

    /**
     * These three are in-memory caches of Preferences values; null means not loaded yet, or
     * invalidated for the merged one.
     */
    private var userProperties: JSONObject? = null
    private var globalProperties: JSONObject? = null
    private var mergedProperties: JSONObject? = null

    /**
     * Reads Preferences only while the cache is null; a parse failure is logged and leaves the
     * cache null, so the next call tries again.
     */
    private fun loadUserProperties(): JSONObject? {
        if (userProperties == null) {
            try {
                Preferences.getUserProperties()?.also {
                    userProperties = JSONObject(it)
                }
            } catch (e: Exception) {
                ErrorLogger.logException(LogAspect.PRIVATE, "TrackingHandler", e)
            }
        }

        return userProperties
    }

    private fun loadGlobalProperties(): JSONObject? {
        if (globalProperties == null) {
            try {
                Preferences.getGlobalProperties()?.also {
                    globalProperties = JSONObject(it)
                }
            } catch (e: Exception) {
                ErrorLogger.logException(LogAspect.PRIVATE, "TrackingHandler", e)
            }
        }

        return globalProperties
    }

    /**
     * Builds the global and user merge once and reuses it until a save or reset sets
     * mergedProperties back to null.
     */
    private fun getMergedProperties(): JSONObject? {
        if (mergedProperties == null) {
            val propertiesToMerge = listOf(loadGlobalProperties(), loadUserProperties())
            mergedProperties = JsonUtils.merge(propertiesToMerge, false)
        }

        return mergedProperties
    }

    /**
     * Clearing the merged cache before persisting makes the next event rebuild the merge from the
     * new values.
     */
    private fun saveUserProperties() {
        mergedProperties = null
        Preferences.setUserProperties(userProperties.toString())
    }

    private fun saveGlobalProperties() {
        mergedProperties = null
        Preferences.setGlobalProperties(globalProperties.toString())
    }

    /**
     * Nulling the field lets scheduleFlush create a fresh executor if tracking resumes later.
     */
    private fun shutdownExecutor() {
        executor?.shutdown()
        executor = null
    }

    /**
     * Copies and clears under one lock, so an event added concurrently lands either in the
     * returned batch or in the next one, never in both and never lost.
     */
    private fun drainPendingEvents(): ArrayList<EventItem> {
        return synchronized(pendingEvents) {
            val result = ArrayList(pendingEvents)
            pendingEvents.clear()
            return@synchronized result
        }
    }

    /**
     * Writes to the archive file first, when archiving is on, and then to the regular events file;
     * an empty batch writes nothing.
     */
    private fun flushEvents(events: ArrayList<EventItem>, key: String) {
        if (events.isNotEmpty()) {
            if (sessionHandler.isArchiveEnabled()) {
                saveEventsToArchiveFile(events, key)
            }
            saveEventsToFile(events, key)
        }
    }

    /**
     * Runs on the scheduled executor and from addEvent when the list grows past 100. It works only
     * on the session that the session handler has cached under this key.
     */
    private fun flushSession() {
        val key = ""
        val session = sessionHandler.getMemoryCachedSession(key)

        // Nothing is drained when there is no cached session, so pending events stay in the list
        // for a later flush.
        if (pendingEvents.isEmpty() || session == null) {
            return
        }

        val events = drainPendingEvents()

        if (sessionHandler.isArchiveEnabled()) {
            saveEventsToArchiveFile(events, session.sessionName)
        }
        val analyticsFile = saveEventsToFile(events, session.sessionName)

        // The batch is always written to disk first; the upload is a second step that needs both
        // session upload enabled and recording active.
        if (sessionHandler.isSessionUploadEnabled()
                && sessionHandler.isRecordingActive()
        ) {
            val eventBatch = EventBatch(events)
            uploadApiHandler.uploadEventsBatch(
                    batchFile = analyticsFile,
                    batchFiles = null,
                    eventsRequest = eventBatch,
                    uploadRecordingDataOnly = false,
                    recordingOrder = sessionHandler.getRecordingId().toString(),
                    sessionName = sessionHandler.getSessionName()
            )
        }
    }

    private fun createFlushRunnable(): Runnable {
        return Runnable {
            flushSession()
        }
    }

    /**
     * Returns true for FULL_TRACKING at once. For any other mode, the XOR with the full-tracking
     * code keeps the bits where the two codes differ, and the mode is allowed only when the byte
     * AND of those bits with the stored mask is greater than zero.
     */
    fun isModeAllowed(prohibitedEventTrackingMode: EventTrackingMode): Boolean {
        // Full tracking prohibits nothing, so short circuit
        if (prohibitedEventTrackingMode == EventTrackingMode.FULL_TRACKING) {
            return true
        }

        val trackingMode = EventTrackingMode.FULL_TRACKING.code
        val diff = (prohibitedEventTrackingMode.code xor trackingMode).toByte()

        return (diff and Preferences.getTrackingMask()) > 0
    }

    /**
     * The default NO_TRACKING is used only in the log messages; real tracking calls pass the mode
     * that the event type needs.
     */
    private fun isTrackingEnabled(prohibitedEventTrackingMode: EventTrackingMode = EventTrackingMode.NO_TRACKING)
            = sessionHandler.run {
        !isRecordingDisabled() && (isRecordingActive() && !sessionFinished && isModeAllowed(prohibitedEventTrackingMode))
    }

    /**
     * Adds first, then makes sure the periodic flush exists, then checks the size. For example,
     * the 101st pending event makes the size 101, which is over 100, so it triggers an immediate
     * flushSession.
     */
    private fun addEvent(eventItem: EventItem) {
        synchronized(pendingEvents) { pendingEvents.add(eventItem) }
        // A new runnable is built on every call, but scheduleFlush uses it only when no executor
        // exists yet.
        scheduleFlush(createFlushRunnable())

        if (pendingEvents.size > 100) {
            flushSession()
        }
    }

    private fun scheduleFlush(flushRunnable: Runnable) {
        // Only the first call after creation or shutdown schedules anything, so exactly one
        // periodic flush runs per executor.
        if (executor == null) {
            executor = ExecutorFactory.createScheduledExecutor(2, "event")
            executor!!.scheduleAtFixedRate(
                    flushRunnable,
                    flushIntervalMillis,
                    flushIntervalMillis,
                    TimeUnit.MILLISECONDS
            )
        }
    }

    /**
     * Reads the session from the handler's memory cache by key and writes the events to that
     * session's events file, returning the file for the upload step.
     */
    private fun saveEventsToFile(events: ArrayList<EventItem>, key: String): File {
        val session = sessionHandler.getMemoryCachedSession(key)
        val file = EventFiles.eventsFile(true, session.sessionName, session.sessionId)
        EventFiles.writeEvents(file, events)
        return file
    }

    /**
     * Same as saveEventsToFile, but writes the archive copy for the session.
     */
    private fun saveEventsToArchiveFile(events: ArrayList<EventItem>, key: String): File {
        val session = sessionHandler.getMemoryCachedSession(key)
        val file = EventFiles.archiveFile(true, session.sessionName, session.sessionId)
        EventFiles.writeEvents(file, events)
        return file
    }

    /**
     * Passing FULL_TRACKING skips the mask check, so traces are limited only by recording state
     * and the finished flag.
     */
    fun trackTrace(trace: String) {
        if (isTrackingEnabled(EventTrackingMode.FULL_TRACKING)) {
            addEvent(TraceEvent(trace, getMergedProperties()))
        }
    }

    fun trackEvent(eventName: String) {
        trackCustomEvent(eventName, null as JSONObject?)
    }

    fun trackCustomEvent(eventName: String, userProperties: Bundle?) {
        trackCustomEvent(eventName, JsonUtils.bundleToJson(userProperties))
    }

    /**
     * The Bundle and event-name overloads all end here. Event-specific properties are merged with
     * the cached global and user merge before the event is queued.
     */
    fun trackCustomEvent(eventName: String, userProperties: JSONObject?) {
        AppLogger.log(LogAspect.PRIVATE, "TrackingHandler",
                "track(): eventName=[$eventName] canTrack=[${isTrackingEnabled()}]")

        if (isTrackingEnabled(EventTrackingMode.FULL_TRACKING)) {
            val mergedProperties = JsonUtils.merge(listOf(
                    userProperties, getMergedProperties()), false)

            addEvent(EventItem(eventName, mergedProperties))
        }
    }

    /**
     * Only the side named by isUser is changed and persisted, and a null argument does nothing.
     * The stored value is loaded first, so the merge builds on persisted properties even if
     * nothing is cached yet.
     */
    @Throws(JSONException::class)
    fun updateProperties(properties: JSONObject?, isUser: Boolean) {
        properties?.also { prop ->

            val copy = JsonUtils.copy(prop)

            if (isUser) {
                userProperties = JsonUtils.merge(loadUserProperties(), copy, isUser)
                saveUserProperties()
            } else {
                globalProperties = JsonUtils.merge(loadGlobalProperties(), copy, isUser)
                saveGlobalProperties()
            }
        }
    }

    /**
     * Loads both property sets first so the key is removed from persisted values even when the
     * caches are empty; each existing set is then saved, which also invalidates the merged cache.
     */
    fun removeProperty(propertyKey: String) {
        loadGlobalProperties()
        loadUserProperties()

        globalProperties?.also {
            it.remove(propertyKey)
            saveGlobalProperties()
        }

        userProperties?.also {
            it.remove(propertyKey)
            saveUserProperties()
        }
    }

    /**
     * Only clears the finished flag; the executor is recreated by the next event that passes the
     * tracking check.
     */
    fun resumeTracking() {
        sessionFinished = false
    }

    /**
     * With isSessionFinished, the flag is set before draining, so events arriving afterward are
     * refused and the executor stops. The drained events are written under the given key before
     * the session folder is scanned, so they are included in that scan.
     */
    fun flushEvents(isSessionFinished: Boolean, isMockupUploading: Boolean, key: String) {
        AppLogger.log(LogAspect.PRIVATE, "TrackingHandler",
                "Flushing events: isSessionFinished=[$isSessionFinished]")

        if (isSessionFinished) {
            sessionFinished = true
            shutdownExecutor()
        }

        val events = drainPendingEvents()

        flushEvents(events, key)

        // Lists the session's folder and treats each entry name as a record id for reading events
        // and naming the upload.
        val sessionFolder = EventFiles.sessionFolder(
                true,
                true,
                sessionHandler.getSessionName()
        )
        val files = sessionFolder.listFiles().orEmpty()
        for (i in files.indices) {
            val analyticsFolder = EventFiles.sessionFolder(
                    true,
                    true,
                    sessionHandler.getSessionName(),
                    files[i].name
            )
            val analyticsEvents = EventFiles.readEvents(analyticsFolder)
            // Every file inside the entry is passed to the upload as a batch file together with
            // the parsed events.
            val batchFiles = ArrayList<File>().apply {
                addAll(files[i].listFiles())
            }

            AppLogger.log(
                    LogAspect.PRIVATE, "TrackingHandler",
                    "flush(): just before loadAnalyticsEventsFromFolder: isSessionFinished=[$isSessionFinished]"
            )

            // With mockup uploading, the files are still scanned, but nothing is uploaded.
            if (!isMockupUploading) {
                if (analyticsEvents.isNotEmpty()) {
                    AppLogger.log(
                            LogAspect.PRIVATE, "TrackingHandler",
                            "flush(): analyticsFolderPath=[${analyticsFolder.path}]"
                    )

                    ErrorLogger.logFiles(
                            LogAspect.PRIVATE, "TrackingHandler",
                            batchFiles, "flush(): cachedEventsFiles=[%s]"
                    )

                    // Entries whose names are not session file names are skipped; the folder
                    // itself is handed to the upload only when the session is finished.
                    if (sessionHandler.isSessionFileName(files[i].name) && sessionHandler.isRecordingActive()) {
                        uploadApiHandler.uploadEventsBatch(
                                if (isSessionFinished) analyticsFolder else null,
                                batchFiles.toTypedArray(),
                                EventBatch(analyticsEvents),
                                isMockupUploading,
                                files[i].name,
                                sessionHandler.getSessionName()
                        )
                    }
                }
            }
        }
    }

    /**
     * Clear events + whole session data
     */
    fun clearSessionData() {
        // The folder and the session file are deleted by session name. The pending list is cleared
        // under the same lock used for draining, so an in-flight flush takes either the old events
        // or none.
        val sessionName = sessionHandler.getSessionName()

        EventFiles.deleteFile(EventFiles.sessionFolder(true, false, sessionName))
        EventFiles.deleteFile(EventFiles.sessionFile(true, false, sessionName))

        // drop pending events on session reset
        synchronized(pendingEvents) { pendingEvents.clear() }
    }

    /**
     * Both overloads delegate to the JSONObject version below.
     */
    fun startTimedCustomEvent(eventName: String): String? {
        return startTimedCustomEvent(eventName, null as JSONObject?)
    }

    fun startTimedCustomEvent(eventName: String, userProperties: Bundle?): String? {
        return startTimedCustomEvent(eventName, JsonUtils.bundleToJson(userProperties))
    }

    /**
     * Returns null when tracking is refused, so callers have no id to stop or cancel later.
     */
    fun startTimedCustomEvent(eventName: String, userProperties: JSONObject?): String? {
        AppLogger.log(LogAspect.PRIVATE, "TrackingHandler",
                "startTimedCustomEvent(): eventName=[$eventName] canTrack=[${isTrackingEnabled()}]")

        return if (isTrackingEnabled(EventTrackingMode.FULL_TRACKING)) {
            val eventId = IdGenerator.generateId()
            // The start time is fixed here by the TimedEvent constructor.
            timedEvents[eventId] = TimedEvent(eventName, userProperties)

            eventId
        } else {
            null
        }
    }

    fun stopTimedCustomEvent(eventId: String) {
        stopTimedCustomEvent(eventId, null as JSONObject?)
    }

    fun stopTimedCustomEvent(eventId: String, userProperties: Bundle?) {
        stopTimedCustomEvent(eventId, JsonUtils.bundleToJson(userProperties))
    }

    /**
     * The duration is the current time minus the start time, for example a start at 1000 ms and a
     * stop at 3500 ms give 2500. When tracking is refused, the entry stays in the map.
     */
    fun stopTimedCustomEvent(eventId: String, userProperties: JSONObject?) {
        AppLogger.log(LogAspect.PRIVATE, "TrackingHandler",
                "stopTimedCustomEvent(): eventId=[$eventId] canTrack=[${isTrackingEnabled()}]")

        // Unknown or already stopped ids are ignored silently.
        if (isTrackingEnabled(EventTrackingMode.FULL_TRACKING) && timedEvents.containsKey(eventId)) {
            timedEvents.remove(eventId)!!.also { event ->
                val properties = JsonUtils.merge(listOf(
                        event.properties, userProperties, getMergedProperties()
                ), false)
                // The event's start properties, the stop properties and the cached global and user
                // merge are combined into one object.
                addEvent(TimedCustomEvent(event.eventName, System.currentTimeMillis() - event.startTimeMillis, properties))
            }
        }
    }

    fun cancelTimedCustomEvent(eventId: String, reason: String) {
        cancelTimedCustomEvent(eventId, reason, null as JSONObject?)
    }

    fun cancelTimedCustomEvent(eventId: String, reason: String, properties: Bundle?) {
        cancelTimedCustomEvent(eventId, reason, JsonUtils.bundleToJson(properties))
    }

    /**
     * Works like stopTimedCustomEvent but also records the reason on the event; an unknown id or
     * refused tracking leaves the map unchanged.
     */
    fun cancelTimedCustomEvent(eventId: String, reason: String, properties: JSONObject?) {
        AppLogger.log(LogAspect.PRIVATE, "TrackingHandler",
                "cancelTimedCustomEvent(): eventId=[$eventId]" +
                        "canTrack=[${isTrackingEnabled()}]")

        if (isTrackingEnabled(EventTrackingMode.FULL_TRACKING) && timedEvents.containsKey(eventId)) {

            timedEvents.remove(eventId)!!.also { event ->
                val userProperties = JsonUtils.merge(listOf(
                        event.properties, properties, getMergedProperties()
                ), false)

                addEvent(TimedCustomEvent(event.eventName, System.currentTimeMillis() - event.startTimeMillis, userProperties, reason))
            }
        }
    }

    /**
     * Each id goes through cancelTimedCustomEvent, so ids are removed only where tracking is
     * currently allowed.
     */
    fun cancelAllTimedEvents(reason: String) {
        AppLogger.log(LogAspect.PRIVATE, "TrackingHandler",
                "Canceling all timed events because of: $reason")

        // copy the ids, canceling removes them from the map
        timedEvents.keys.toList().forEach {
            cancelTimedCustomEvent(it, reason)
        }
    }

    /**
     * Allowed only when the IGNORE_USER_INTERACTION bits pass the mask check in isModeAllowed.
     */
    fun trackUserInteraction(type: String, selector: ViewSelector) {
        if (isTrackingEnabled(EventTrackingMode.IGNORE_USER_INTERACTION)) {
            addEvent(UserInteractionEvent(
                    type,
                    selector,
                    getMergedProperties()
            ))
        }
    }

    /**
     * Full tracking always passes the mode check; otherwise the IGNORE_NAVIGATION_INTERACTION bits
     * must pass the mask.
     */
    fun trackView(id: String, screenName: String, time: Long, viewType: ViewType, viewState: ViewState, isFullTracking: Boolean) {
        (if (isFullTracking) {
            EventTrackingMode.FULL_TRACKING
        } else {
            EventTrackingMode.IGNORE_NAVIGATION_INTERACTION
        }).also { mode ->
            if (isTrackingEnabled(mode)) {
                addEvent(ViewEvent(
                        id,
                        screenName,
                        time,
                        ViewEvent.viewStateToEventType(viewState),
                        buildViewTypeJson(viewType)
                ))
            }
        }
    }

    /**
     * Rage clicks are dropped when the IGNORE_RAGE_CLICKS bits fail the mask check.
     */
    fun trackRageClick(rageClick: RageClick) {
        if (isTrackingEnabled(EventTrackingMode.IGNORE_RAGE_CLICKS)) {
            addEvent(RageClickEvent(
                    rageClick,
                    getMergedProperties()
            ))
        }
    }

    /**
     * Adds the cached global and user merge to the JSON that describes the view type.
     */
    private fun buildViewTypeJson(type: ViewType): JSONObject? {
        return JsonUtils.merge(listOf(
                ViewEvent.generateViewTypeJson(type),
                getMergedProperties()
        ), false)
    }

    /**
     * Reads the global and user caches directly instead of the merged cache, but the sources are
     * the same stored properties.
     */
    fun trackCrash(crashStackTrace: String, screenName: String, crashProperties: JSONObject) {
        if (isTrackingEnabled(EventTrackingMode.FULL_TRACKING)) {
            // crashProperties is listed first in the merge, ahead of global and then user
            // properties.
            val userProperties = JsonUtils.merge(listOf(crashProperties, loadGlobalProperties(), loadUserProperties()), false)
            addEvent(CrashEvent(crashStackTrace, screenName, userProperties))
        }
    }

    /**
     * toJson may throw a JSONException, which is passed on to the caller before any event is
     * queued.
     */
    @Throws(JSONException::class)
    fun trackInterceptedRequest(interceptedRequest: InterceptedRequest) {
        if (isTrackingEnabled(EventTrackingMode.FULL_TRACKING)) {
            val propertiesSet = listOf(interceptedRequest.toJson(), loadGlobalProperties(), loadUserProperties())

            val mergedProperties = JsonUtils.merge(propertiesSet, false)
            addEvent(RequestEvent(interceptedRequest, mergedProperties))
        }
    }

    /**
     * Clears the property caches and the stored tracking data; pending events, timed events and
     * the executor are left as they are.
     */
    fun reset() {
        globalProperties = null
        userProperties = null
        mergedProperties = null

        Preferences.clearTrackingData()
    }

    /**
     * Whole stack of custom events belonging to the session, persisted and pending.
     */
    fun getSessionCustomEvents(sessionKey: String, recordOrder: Int): ArrayList<EventItem> {
        AppLogger.log(LogAspect.PRIVATE, "TrackingHandler",
                "getSessionCustomEvents(): sessionKey=[$sessionKey]" +
                        " recordOrder=[$recordOrder]")

        // Pending events are taken out of the list here, so the periodic flush can no longer send
        // them.
        val pendingEvents = drainPendingEvents()

        // The drained events are written under sessionKey before the persisted file for
        // recordOrder is read.
        saveEventsToFile(pendingEvents, sessionKey)

        // The persisted file is read and then deleted, so a second call for the same recordOrder
        // finds only events that were still pending.
        val persistedEventsFile = EventFiles.sessionFile(
                true,
                false,
                sessionKey,
                recordOrder.toString()
        )
        val persistedEvents = EventFiles.readEvents(persistedEventsFile)
        EventFiles.deleteFile(persistedEventsFile)

        // Persisted events come first, followed by the drained pending events, and the list is
        // then filtered to custom events only.
        persistedEvents.addAll(pendingEvents)

        return persistedEvents
                .filter { it.isCustomEvent() }
                .let { ArrayList(it) }
    }

}
