/*
 * Renders any JsonSerializable value as a compact JSON string.
 */
package app.json

import app.sdk.core.data.json.JsonSerializable

class JsonConversionHandler {
    fun toJson(value: JsonSerializable): String = value.toJson().toString()
}
