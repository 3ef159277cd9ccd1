package app.check.response

/**
 * The writer's answer to an upload.
 */
data class ResponseBody(val code: Int, val body: String)
