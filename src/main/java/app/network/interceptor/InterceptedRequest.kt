package app.network.interceptor

import app.sdk.core.data.json.JsonSerializable
import org.json.JSONObject

/**
 * A request that the app made, as it was seen.
 */
data class InterceptedRequest(val url: String, val method: String, val status: Int, val duration: Long) : JsonSerializable {
    override fun toJson(): JSONObject =
            JSONObject().put("url", url).put("method", method).put("status", status).put("duration", duration)
}
