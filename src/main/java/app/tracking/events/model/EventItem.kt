/*
 * Base for tracked events and their JSON form. toJson writes the type, name, time and optional
 * props, then lets a subclass add its own fields through writeFields. fromJson wraps a stored
 * object in StoredEvent, which takes its base fields from the JSON and returns that same object
 * from toJson, so the fields of any subclass survive being read back and written again.
 */
package app.tracking.events.model

import app.sdk.core.data.json.JsonParser
import app.sdk.core.data.json.JsonSerializable
import org.json.JSONObject

open class EventItem(
        val name: String,
        val properties: JSONObject?,
        val type: String = TYPE_CUSTOM,
        val time: Long = System.currentTimeMillis()
) : JsonSerializable {

    fun isCustomEvent(): Boolean = type == TYPE_CUSTOM || type == TYPE_TIMED_CUSTOM

    /**
     * The fields of the event's own kind.
     */
    protected open fun writeFields(json: JSONObject) {
    }

    override fun toJson(): JSONObject {
        val obj = JSONObject()
        obj.put("type", type)
        obj.put("name", name)
        obj.put("time", time)
        // putOpt skips null props, so the key is absent instead of set to null.
        obj.putOpt("props", properties)
        writeFields(obj)
        return obj
    }

    // an event read back from a file keeps every field that its kind wrote
    private class StoredEvent(private val json: JSONObject) : EventItem(
            json.getString("name"), json.optJSONObject("props"), json.getString("type"), json.getLong("time")) {
        override fun toJson(): JSONObject = json
    }

    companion object : JsonParser<EventItem> {
        const val TYPE_CUSTOM = "custom"
        const val TYPE_TIMED_CUSTOM = "timed_custom"

        override fun fromJson(json: JSONObject): EventItem = StoredEvent(json)
    }
}
