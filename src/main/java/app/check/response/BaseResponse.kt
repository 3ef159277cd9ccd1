/*
 * Base for response types, with an ok flag that starts false.
 */
package app.check.response

open class BaseResponse {
    var ok: Boolean = false
}
