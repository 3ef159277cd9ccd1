/*
 * One URL query name and value; the value is sent as its toString.
 */
package app.upload.model.request

data class QueryParam(val name: String, val value: Any)
