package app.upload.model

object WriterHostResolver {

    fun resolveAnalyticsHost(writerHost: String): String = withScheme(writerHost) + "/events"

    fun resolveRecordingHost(writerHost: String): String = withScheme(writerHost) + "/recording"

    private fun withScheme(writerHost: String): String =
            (if (writerHost.contains("://")) writerHost else "https://$writerHost").trimEnd('/')
}
