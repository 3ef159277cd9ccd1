/*
 * Closed set of multipart body parts: text fields and video files.
 */
package app.upload.model.request.part

import java.io.File

sealed class RecordingPart(val name: String)

class StringPart(name: String, val text: String) : RecordingPart(name)

class VideoPart(name: String, val file: File) : RecordingPart(name)
