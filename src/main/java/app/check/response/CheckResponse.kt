/*
 * Models a check response: the companion fromJson reads a JSONObject into CheckResponse, handing
 * the recording, analytics, options and consent sections to each nested type's own fromJson, and
 * toJson writes the same keys back from the fields. Recording and analytics may be absent and then
 * stay null, while options and consent must be present. The ok flag lives on BaseResponse, so it
 * is not a constructor argument and is assigned after construction.
 */
package app.check.response

import app.sdk.core.data.json.ConsistencyRule
import app.sdk.core.data.json.JsonParser
import app.sdk.core.data.json.JsonSerializable
import org.json.JSONObject

data class CheckResponse(
        val vid: String?,
        val visitorUrl: String?,
        val recording: RecordingSettings?,
        val analytics: AnalyticsSettings?,
        val options: SDKOptions,
        val consent: Consent
) : BaseResponse(), JsonSerializable {

    /**
     * Both checks return false when their section is null, so a response without recording or
     * analytics denies both, and a present section decides by its own ok.
     */
    fun isAnalyticsAllowed(): Boolean = analytics?.ok ?: false
    fun isRecordingAllowed(): Boolean = recording?.ok ?: false

    /**
     * In org.json, put with a null value removes the key and putOpt skips it, so a null vid,
     * visitorUrl, recording or analytics is left out of the output rather than written as JSON
     * null.
     */
    override fun toJson(): JSONObject {
        val obj = JSONObject()
        obj.put("ok", ok)
        obj.put("vid", vid)
        obj.putOpt("visitorUrl", visitorUrl)
        obj.put("recording", recording?.toJson())
        obj.put("analytics", analytics?.toJson())
        obj.put("options", options.toJson())
        obj.put("consent", consent.toJson())
        return obj
    }

    data class RecordingSettings(
            val ok: Boolean,
            val writerHost: String,
            val sensitive: Boolean?
    ) : JsonSerializable {
        override fun toJson(): JSONObject {
            val obj = JSONObject()
            obj.put("ok", ok)
            obj.put("writerHost", writerHost)
            // A null sensitive is written as false. Since fromJson reads it with optBoolean, a
            // parsed instance already holds false when the key was missing.
            obj.put("sensitive", sensitive ?: false)
            return obj
        }

        companion object : JsonParser<RecordingSettings> {
            /**
             * Names each key fromJson reads, in the order of the constructor parameters.
             */
            val CONSISTENCY_LIST = listOf(ConsistencyRule("ok", false), ConsistencyRule("writerHost", false),
                ConsistencyRule("sensitive", true)
            )

            /**
             * getBoolean and getString throw JSONException when ok or writerHost is missing, so
             * either key's absence fails the whole parse.
             */
            override fun fromJson(json: JSONObject): RecordingSettings =
                    RecordingSettings(
                            json.getBoolean("ok"),
                            json.getString("writerHost"),
                            json.optBoolean("sensitive")
                    )
        }
    }

    data class AnalyticsSettings(val ok: Boolean, val writerHost: String) : JsonSerializable {
        override fun toJson(): JSONObject {
            val obj = JSONObject()
            obj.put("ok", ok)
            obj.put("writerHost", writerHost)
            return obj
        }

        companion object : JsonParser<AnalyticsSettings> {
            val CONSISTENCY_LIST = listOf(ConsistencyRule("ok", false), ConsistencyRule("writerHost", false))

            /**
             * Both keys are required; a missing one throws JSONException from its get call.
             */
            override fun fromJson(json: JSONObject): AnalyticsSettings =
                    AnalyticsSettings(json.getBoolean("ok"), json.getString("writerHost"))
        }
    }

    data class SDKOptions(
            val storeGroup: String,
            val mobileFramerate: Int,
            val mobileBitrate: Int,
            val mobileTargetHeight: Int,
            val maxRecordDuration: Int,
            val mobileData: Boolean,
            val recordNetwork: Boolean,
            val canSwitchRenderingMode: Boolean,
            val mobileRenderingMode: String?
    ): JsonSerializable {

        override fun toJson(): JSONObject {
            val obj = JSONObject()
            obj.put("storeGroup", storeGroup)
            obj.put("mobileFramerate", mobileFramerate)
            obj.put("mobileBitrate", mobileBitrate)
            obj.put("mobileTargetHeight", mobileTargetHeight)
            obj.put("maxRecordDuration", maxRecordDuration)
            obj.put("mobileData", mobileData)
            obj.put("recordNetwork", recordNetwork)
            obj.put("canSwitchRenderingMode", canSwitchRenderingMode)
            obj.put("mobileRenderingMode", mobileRenderingMode)
            return obj
        }

        companion object : JsonParser<SDKOptions> {
            val CONSISTENCY_LIST = listOf(ConsistencyRule("storeGroup", false),
                    ConsistencyRule("mobileFramerate", false),
                    ConsistencyRule("mobileBitrate", false),
                    ConsistencyRule("mobileTargetHeight", false),
                    ConsistencyRule("maxRecordDuration", false),
                    ConsistencyRule("mobileData", false),
                    ConsistencyRule("recordNetwork", false),
                    ConsistencyRule("canSwitchRenderingMode", true),
                    ConsistencyRule("mobileRenderingMode", true)
            )

            /**
             * The first six keys are required and throw JSONException when missing. recordNetwork
             * falls back to false and canSwitchRenderingMode to true, so a payload without those
             * two keys still parses with recordNetwork=false and canSwitchRenderingMode=true.
             */
            override fun fromJson(json: JSONObject): SDKOptions =
                    SDKOptions(json.getString("storeGroup"), json.getInt("mobileFramerate"),
                            json.getInt("mobileBitrate"),
                            json.getInt("mobileTargetHeight"),
                            json.getInt("maxRecordDuration"),
                            json.getBoolean("mobileData"),
                            json.optBoolean("recordNetwork", false),
                            json.optBoolean("canSwitchRenderingMode", true),
                            optMobileRenderingMode(json)
                    )

            // A literal "null" string is treated the same as a missing value
            private fun optMobileRenderingMode(obj: JSONObject): String? {
                // With a null fallback, optString returns null for a missing key, so only the text
                // "null" needs the check below. For example, "null" yields null, and any other
                // string passes through unchanged.
                val mode = obj.optString("mobileRenderingMode", null)
                return if (mode != "null") mode else null
            }
        }
    }

    data class Consent(
            val ip: Boolean = false,
            val api: Boolean = false,
            val forms: Boolean = false
    ) : JsonSerializable {

        /**
         * All three keys are always written, even when false, so serialized consent has a fixed
         * shape.
         */
        override fun toJson(): JSONObject {
            val obj = JSONObject()
            obj.put("ip", ip)
            obj.put("api", api)
            obj.put("forms", forms)
            return obj
        }

        companion object : JsonParser<Consent> {
            val CONSISTENCY_LIST = listOf(ConsistencyRule("ip", true),
                    ConsistencyRule("api", true),
                    ConsistencyRule("forms", true)
            )

            /**
             * Every key defaults to false, matching the constructor defaults, so an empty object
             * {} parses to Consent(false, false, false).
             */
            override fun fromJson(json: JSONObject): Consent =
                    Consent(json.optBoolean("ip", false),
                            json.optBoolean("api", false),
                            json.optBoolean("forms", false)
                    )
        }
    }

    companion object : JsonParser<CheckResponse> {
        /**
         * getJSONObject throws JSONException when options or consent is missing or not an object,
         * failing the whole parse. optJSONObject instead yields null, so recording and analytics
         * simply stay null in that case.
         */
        override fun fromJson(json: JSONObject): CheckResponse {
            val recording = json.optJSONObject("recording")
            val analytics = json.optJSONObject("analytics")
            val options = json.getJSONObject("options")
            val consent = json.getJSONObject("consent")
            // The null fallbacks keep a missing vid or visitorUrl as null rather than an empty
            // string, which toJson then omits again.
            val result = CheckResponse(
                    vid = json.optString("vid", null),
                    visitorUrl = json.optString("visitorUrl", null),
                    recording = recording?.let { RecordingSettings.fromJson(it) },
                    analytics = analytics?.let { AnalyticsSettings.fromJson(it) },
                    options = SDKOptions.fromJson(options),
                    consent = Consent.fromJson(consent)
            )
            // A missing ok defaults to false. This assignment must follow construction because ok
            // is a BaseResponse property outside the constructor.
            result.ok = json.optBoolean("ok", false)
            return result
        }
    }
}
