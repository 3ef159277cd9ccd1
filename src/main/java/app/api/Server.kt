package app.api

/**
 * The API host that the app is set to use.
 */
class Server(private val host: String) {
    fun getHost(): String = host
}
