/*
 * Holds a list of events as a single value.
 */
package app.check.response

import app.tracking.events.model.EventItem

data class EventBatch(val events: List<EventItem>)
