/*
 * Bus event for reset results; BaseEvent holds all of its state.
 */
package com.base.resetpassword

import com.base.events.BaseEvent

class ResetPasswordEvent(wasSuccessful: Boolean, containsContent: Boolean, message: String) : BaseEvent(wasSuccessful, containsContent, message)
