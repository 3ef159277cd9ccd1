/*
 * Concrete event kinds: each one fixes its type string and adds its own fields through
 * writeFields, after the base fields are written.
 */
package app.tracking.events.model

import app.network.interceptor.InterceptedRequest
import app.tracking.interaction.model.RageClick
import app.tracking.interaction.model.ViewSelector
import com.smartlook.sdk.smartlook.analytics.video.model.annotation.ViewState
import com.smartlook.sdk.smartlook.analytics.video.model.annotation.ViewType
import org.json.JSONObject

/**
 * The trace string becomes the event name, and the event adds no extra fields.
 */
class TraceEvent(trace: String, properties: JSONObject?) : EventItem(trace, properties, "trace")

/**
 * Its type, timed_custom, also counts as custom in isCustomEvent.
 */
class TimedCustomEvent(
        name: String,
        val duration: Long,
        properties: JSONObject?,
        val reason: String? = null
) : EventItem(name, properties, TYPE_TIMED_CUSTOM) {
    override fun writeFields(json: JSONObject) {
        json.put("duration", duration)
        // putOpt leaves out the reason when it is null.
        json.putOpt("reason", reason)
    }
}

class UserInteractionEvent(interaction: String, val selector: ViewSelector, properties: JSONObject?)
    : EventItem(interaction, properties, "interaction") {
    override fun writeFields(json: JSONObject) {
        json.put("selector", selector.toJson())
    }
}

/**
 * This is the only kind that passes in its own time; the screen name becomes the event name.
 */
class ViewEvent(val id: String, screenName: String, time: Long, val state: String, properties: JSONObject?)
    : EventItem(screenName, properties, "view", time) {
    override fun writeFields(json: JSONObject) {
        json.put("id", id)
        json.put("state", state)
    }

    companion object {
        /**
         * Example: ENTER gives "enter".
         */
        fun viewStateToEventType(viewState: ViewState): String = viewState.name.lowercase()

        /**
         * Example: FRAGMENT gives {"view_type":"fragment"}.
         */
        fun generateViewTypeJson(viewType: ViewType): JSONObject = JSONObject().put("view_type", viewType.name.lowercase())
    }
}

/**
 * Both the name and the type are "rage_click".
 */
class RageClickEvent(val rageClick: RageClick, properties: JSONObject?) : EventItem("rage_click", properties, "rage_click") {
    override fun writeFields(json: JSONObject) {
        json.put("rage_click", rageClick.toJson())
    }
}

class CrashEvent(val stackTrace: String, val screenName: String, properties: JSONObject?)
    : EventItem("crash", properties, "crash") {
    override fun writeFields(json: JSONObject) {
        json.put("stack_trace", stackTrace)
        json.put("screen", screenName)
    }
}

/**
 * The request's URL becomes the event name, and the full request is nested under "request".
 */
class RequestEvent(val request: InterceptedRequest, properties: JSONObject?) : EventItem(request.url, properties, "request") {
    override fun writeFields(json: JSONObject) {
        json.put("request", request.toJson())
    }
}
