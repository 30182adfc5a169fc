/*
 * Base class for statistics events, holding the type, session id and timestamp as strings.
 */
package com.base.statistics

open class Event (val type: String, val sessionId: String, val timestamp: String)
