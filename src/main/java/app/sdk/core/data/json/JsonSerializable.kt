/*
 * Contract for types that write themselves out as a JSONObject.
 */
package app.sdk.core.data.json

import org.json.JSONObject

interface JsonSerializable {
    fun toJson(): JSONObject
}
