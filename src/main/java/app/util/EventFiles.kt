/*
 * Maps a session, an optional analytics area and record names to paths under the files directory,
 * and stores events as one JSON object per line. Batch files are only appended to, and reading a
 * folder returns the events of its files sorted by file name.
 */
package app.util

import app.di.DependencyContainer
import app.tracking.events.model.EventItem
import org.json.JSONObject
import java.io.File

/**
 * The session files below the app's files dir: sessions/session[/analytics]/names... A record's event batches lie in
 * the session's analytics area, its archive is sessions/session/record.json, its recording is in the session's
 * video and events folders.
 */
object EventFiles {

    private fun root() = File(DependencyContainer.getContext().filesDir, "sessions")

    /**
     * Nests the session, then analytics if asked, then each name in order; create makes every
     * missing folder on the way. (false, true, "s1", "0") gives sessions/s1/analytics/0 without
     * touching the disk.
     */
    fun sessionFolder(create: Boolean, analytics: Boolean, session: String, vararg names: String): File {
        var folder = File(root(), session)
        if (analytics) {
            folder = File(folder, "analytics")
        }
        names.forEach { folder = File(folder, it) }
        if (create) {
            folder.mkdirs()
        }
        return folder
    }

    fun sessionFile(create: Boolean, analytics: Boolean, session: String, vararg names: String): File {
        // The path is built with create false, then ".json" is added to its last part: names "0"
        // give sessions/s1/0.json beside folder 0, and no names give sessions/s1.json beside the
        // session folder.
        val file = File(sessionFolder(false, analytics, session, *names).path + ".json")
        if (create) {
            file.parentFile?.mkdirs()
        }
        return file
    }

    fun eventsFile(create: Boolean, session: String, record: String): File =
            File(sessionFolder(create, true, session, record), "batch_${System.nanoTime()}.json")

    fun archiveFile(create: Boolean, session: String, record: String): File = sessionFile(create, false, session, record)

    fun writeEvents(file: File, events: List<EventItem>) {
        // One line per event; appending to an existing batch keeps its earlier lines.
        file.appendText(events.joinToString("") { it.toJson().toString() + "\n" })
    }

    /**
     * Every event in the file, or in each batch file of the folder, in order.
     */
    fun readEvents(file: File): ArrayList<EventItem> {
        val events = ArrayList<EventItem>()
        if (file.isDirectory) {
            // listFiles can return null, which is read as empty; a path that is neither a folder
            // nor an existing file gives an empty list.
            file.listFiles().orEmpty().sortedBy { it.name }.forEach { events.addAll(readEvents(it)) }
        } else if (file.exists()) {
            // Blank lines are skipped; any other line must parse as a JSON object.
            file.readLines().filter { it.isNotBlank() }.mapTo(events) { EventItem.fromJson(JSONObject(it)) }
        }
        return events
    }

    fun getVideoFolder(create: Boolean, analytics: Boolean, session: String, vararg record: String) =
            sessionFolder(create, analytics, session, "video", *record)

    fun getEventsFolder(create: Boolean, analytics: Boolean, session: String, record: String) =
            sessionFolder(create, analytics, session, "events", record)

    fun getVideoFile(create: Boolean, session: String, record: String) =
            File(getVideoFolder(create, false, session, record), "video.mp4")

    fun getDurationFile(create: Boolean, session: String, record: String) =
            File(getVideoFolder(create, false, session, record), "duration.txt")

    fun getStoredFile(create: Boolean, session: String, record: String) =
            File(getEventsFolder(create, false, session, record), "record.json")

    fun readText(file: File): String? = if (file.isFile) file.readText() else null

    fun deleteFile(file: File) = file.deleteRecursively()

    fun deleteFiles(files: Array<File>?) = files?.forEach { deleteFile(it) }

    /**
     * Empty subfolders, or a missing folder, give false.
     */
    fun hasContent(folder: File): Boolean = folder.walk().any { it.isFile }
}
