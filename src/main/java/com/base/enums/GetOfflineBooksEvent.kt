/*
 * Offline books result event that adds nothing to BaseEvent's success, content and message.
 */
package com.base.enums

import com.base.events.BaseEvent

class GetOfflineBooksEvent(wasSuccessful: Boolean, containsContent: Boolean, message: String)
    : BaseEvent(wasSuccessful, containsContent, message)
