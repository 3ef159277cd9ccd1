package app.tracking.interaction.model

import app.sdk.core.data.json.JsonSerializable
import org.json.JSONObject

/**
 * The view that a user interacted with.
 */
data class ViewSelector(val viewId: String, val className: String) : JsonSerializable {
    override fun toJson(): JSONObject = JSONObject().put("id", viewId).put("class", className)
}
