/*
 * Records repeated clicks on one view, written as its selector plus the click count.
 */
package app.tracking.interaction.model

import app.sdk.core.data.json.JsonSerializable
import org.json.JSONObject

data class RageClick(val selector: ViewSelector, val clicks: Int) : JsonSerializable {
    override fun toJson(): JSONObject = JSONObject().put("selector", selector.toJson()).put("clicks", clicks)
}
