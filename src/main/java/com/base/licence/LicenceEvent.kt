/*
 * Bus event carrying the outcome of a licence request, with its optional licence.
 */
package com.base.licence

import com.base.events.BaseEvent

class LicenceEvent(
    wasSuccessful: Boolean,
    containsContent: Boolean,
    message: String,
    val licence: Licence?
) : BaseEvent(wasSuccessful, containsContent, message)
