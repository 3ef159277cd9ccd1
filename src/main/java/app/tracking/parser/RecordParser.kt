package app.tracking.parser

import app.sdk.core.data.json.JsonSerializable
import org.json.JSONObject

object RecordParser {

    data class RecordData(val index: Int, val start: Long, val end: Long) : JsonSerializable {
        override fun toJson(): JSONObject = JSONObject().put("index", index).put("start", start).put("end", end)
    }

    /**
     * The record's data for upload, from its number and its stored recording JSON.
     */
    fun fromRecordJSON(recordOrder: String, json: JSONObject): RecordData =
            RecordData(recordOrder.toInt(), json.optLong("start"), json.optLong("end"))
}
