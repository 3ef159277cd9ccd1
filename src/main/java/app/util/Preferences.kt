/*
 * Stores SDK settings as strings in one private SharedPreferences file, which is fetched through
 * the container's Context on every call. Writes use apply, so they reach disk asynchronously but
 * are visible to later reads at once. The check response is kept as JSON text: the getter parses a
 * new CheckResponse on each read, and setting it to null stores null, which SharedPreferences
 * treats as removing the key.
 */
package app.util

import app.check.response.CheckResponse
import app.di.DependencyContainer
import android.content.Context
import android.content.SharedPreferences
import com.smartlook.sdk.smartlook.analytics.event.annotations.EventTrackingMode
import org.json.JSONObject

object Preferences {
    private const val USER_PROPERTIES = "userProperties"
    private const val GLOBAL_PROPERTIES = "globalProperties"
    private const val TRACKING_MODE = "trackingMode"
    private const val API_KEY = "apiKey"
    private const val CHECK_RESPONSE = "checkResponse"

    private fun preferences(): SharedPreferences =
            DependencyContainer.getContext().getSharedPreferences("app_sdk", Context.MODE_PRIVATE)

    private fun put(key: String, value: String?) = preferences().edit().putString(key, value).apply()

    fun getUserProperties(): String? = preferences().getString(USER_PROPERTIES, null)

    fun setUserProperties(properties: String) = put(USER_PROPERTIES, properties)

    fun getGlobalProperties(): String? = preferences().getString(GLOBAL_PROPERTIES, null)

    fun setGlobalProperties(properties: String) = put(GLOBAL_PROPERTIES, properties)

    fun clearTrackingData() = preferences().edit().remove(USER_PROPERTIES).remove(GLOBAL_PROPERTIES).apply()

    /**
     * With nothing stored, the mask is FULL_TRACKING's code, 7; toByte keeps only the low eight
     * bits.
     */
    fun getTrackingMask(): Byte = preferences().getInt(TRACKING_MODE, EventTrackingMode.FULL_TRACKING.code).toByte()

    fun getApiKey(): String = preferences().getString(API_KEY, null).orEmpty()

    fun setApiKey(apiKey: String) = put(API_KEY, apiKey)

    var checkResponse: CheckResponse?
        get() = preferences().getString(CHECK_RESPONSE, null)?.let { CheckResponse.fromJson(JSONObject(it)) }
        set(value) = put(CHECK_RESPONSE, value?.toJson()?.toString())

    /**
     * This is null when no check response is stored.
     */
    val sdkOptions: CheckResponse.SDKOptions?
        get() = checkResponse?.options
}
