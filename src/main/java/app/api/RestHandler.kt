/*
 * Sends SDK data to the server as HTTP POSTs: uploadEvents sends the events as one JSON array,
 * uploadRecordingData builds a multipart form from text and video parts, and both pass post a
 * content type and a lambda that writes the body. post adds the URL-encoded query, runs the lambda
 * on the connection's output stream, reads the reply and reports to the UploadCallback. Each call
 * blocks its thread until the reply is read, and an IOException at any step ends in
 * callback.onFailure.
 */
package app.api

import app.tracking.events.model.EventItem
import app.upload.model.request.QueryParam
import app.upload.model.request.part.RecordingPart
import app.upload.model.request.part.StringPart
import app.upload.model.request.part.VideoPart
import app.util.IdGenerator
import org.json.JSONArray
import java.io.IOException
import java.io.OutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

class RestHandler {

    fun uploadEvents(url: String, events: List<EventItem>, queries: List<QueryParam>, callback: UploadCallback) {
        val body = JSONArray(events.map { it.toJson() }).toString()
        post(url, queries, "application/json", callback) { it.write(body.toByteArray()) }
    }

    fun uploadRecordingData(url: String, parts: List<RecordingPart>, queries: List<QueryParam>, callback: UploadCallback) {
        // A random UUID serves as the boundary, so it is unlikely to occur inside any part's
        // bytes.
        val boundary = IdGenerator.generateId()
        post(url, queries, "multipart/form-data; boundary=$boundary", callback) { out ->
            parts.forEach { part ->
                val header = "--$boundary\r\nContent-Disposition: form-data; name=\"${part.name}\""
                when (part) {
                    is StringPart -> out.write("$header\r\n\r\n${part.text}".toByteArray())
                    is VideoPart -> {
                        out.write("$header; filename=\"${part.file.name}\"\r\nContent-Type: video/mp4\r\n\r\n".toByteArray())
                        // The video file is streamed into the request instead of being read into
                        // memory.
                        part.file.inputStream().use { it.copyTo(out) }
                    }
                }
                out.write("\r\n".toByteArray())
            }
            out.write("--$boundary--\r\n".toByteArray())
        }
    }

    private fun post(url: String, queries: List<QueryParam>, contentType: String, callback: UploadCallback,
                     writeBody: (OutputStream) -> Unit) {
        // Example: name "a b" with value 1 gives "a+b=1"; with no params the URL ends in a bare
        // "?".
        val query = queries.joinToString("&") {
            URLEncoder.encode(it.name, "UTF-8") + "=" + URLEncoder.encode(it.value.toString(), "UTF-8")
        }
        val code: Int
        val body: String
        try {
            val connection = URL("$url?$query").openConnection() as HttpURLConnection
            try {
                connection.requestMethod = "POST"
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", contentType)
                connection.outputStream.use(writeBody)
                code = connection.responseCode
                // For a status of 400 or more, inputStream throws, so errorStream is read instead;
                // it can be null, which gives an empty body.
                val stream = if (code < 400) connection.inputStream else connection.errorStream
                body = stream?.bufferedReader()?.use { it.readText() }.orEmpty()
            } finally {
                connection.disconnect()
            }
        } catch (e: IOException) {
            callback.onFailure()
            return
        }
        callback.onResponse(code, body)
    }
}
