package app.sdk.core.data.json

/**
 * A key of a JSON answer and whether it may be missing.
 */
data class ConsistencyRule(val key: String, val nullable: Boolean)
