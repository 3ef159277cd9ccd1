/*
 * Checks that CheckResponse.fromJson reads a full check answer and one that lacks most parts, and
 * that toJson writes what fromJson reads back as an equal object.
 */
package app.check.response

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Key-value pairs without braces, spliced into option objects that add their own keys; the raw
 * string's fourth quote opens the first key.
 */
const val OPTIONS = """"storeGroup":"g1","mobileFramerate":2,"mobileBitrate":1000,"mobileTargetHeight":720,
        "maxRecordDuration":60,"mobileData":false,"recordNetwork":true"""

@RunWith(RobolectricTestRunner::class)
class CheckResponseTest {

    @Test
    fun readsACheckAnswerAndWritesItBack() {
        val response = CheckResponse.fromJson(JSONObject("""{"ok":true,"vid":"v1","visitorUrl":"https://app/v1",
            "recording":{"ok":true,"writerHost":"rec.host","sensitive":true},"analytics":{"ok":false,"writerHost":"a.host"},
            "options":{$OPTIONS,"canSwitchRenderingMode":false,"mobileRenderingMode":"native"},
            "consent":{"ip":true,"api":false,"forms":true}}"""))

        assertTrue(response.ok)
        assertEquals("v1", response.vid)
        assertTrue(response.isRecordingAllowed())
        assertFalse(response.isAnalyticsAllowed())
        assertEquals("native", response.options.mobileRenderingMode)
        // Equal to a Consent with only ip and forms set, so "api":false matches the default for
        // api.
        assertEquals(CheckResponse.Consent(ip = true, forms = true), response.consent)
        val written = CheckResponse.fromJson(response.toJson())
        assertEquals(response, written)
        assertTrue(written.ok)
    }

    @Test
    fun missingPartsReadAsNotAllowed() {
        val response = CheckResponse.fromJson(JSONObject(
                """{"options":{$OPTIONS,"mobileRenderingMode":"null"},"consent":{}}"""))

        // With no "ok", "vid", "recording" or "analytics" keys, the answer reads as not ok, with
        // no vid and nothing allowed.
        assertFalse(response.ok)
        assertNull(response.vid)
        assertFalse(response.isRecordingAllowed())
        assertFalse(response.isAnalyticsAllowed())
        // The text "null" reads as no mode, and a missing canSwitchRenderingMode reads as true.
        assertNull(response.options.mobileRenderingMode)
        assertTrue(response.options.canSwitchRenderingMode)
        assertEquals(CheckResponse.Consent(), response.consent)
    }
}
