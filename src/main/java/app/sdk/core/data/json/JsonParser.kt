/*
 * Contract for building a value of type T from a JSONObject.
 */
package app.sdk.core.data.json

import org.json.JSONObject

interface JsonParser<T> {
    fun fromJson(json: JSONObject): T
}
