/*
 * Holds the auth token, raw event strings and factory for one send.
 */
package events

import app.factory.ObjectFactory
import app.network.AuthToken

internal class EventRequest (
    val apiAuth: AuthToken,
    val events: Array<String>,
    val objectFactory: ObjectFactory
)
