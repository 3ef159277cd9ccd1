/*
 * Starts a StringBuilder that is seeded with a given first piece of text.
 */
package app.shared.util.text

object ToStringHelper {
    fun newBuilder(first: String): StringBuilder = StringBuilder(first)
}
