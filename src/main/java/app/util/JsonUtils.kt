package app.util

import android.os.Bundle
import org.json.JSONObject

object JsonUtils {

    fun copy(obj: JSONObject): JSONObject = JSONObject(obj.toString())

    @Suppress("DEPRECATION")
    fun bundleToJson(bundle: Bundle?): JSONObject? = bundle?.let {
        JSONObject().apply { it.keySet().forEach { key -> put(key, JSONObject.wrap(it.get(key))) } }
    }

    fun merge(first: JSONObject?, second: JSONObject?, overwrite: Boolean): JSONObject = merge(listOf(first, second), overwrite)

    /**
     * One object with the keys of all; with overwrite false the first value of a key stays, with true a later one
     * replaces it.
     */
    fun merge(objects: List<JSONObject?>, overwrite: Boolean): JSONObject {
        val result = JSONObject()
        objects.filterNotNull().forEach { obj ->
            obj.keys().forEach { key ->
                if (overwrite || !result.has(key)) {
                    result.put(key, obj.get(key))
                }
            }
        }
        return result
    }
}
