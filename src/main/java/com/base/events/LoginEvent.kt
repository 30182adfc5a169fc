/*
 * Login result event that adds nothing to BaseEvent's success, content and message.
 */
package com.base.events

class LoginEvent(wasSuccessful: Boolean, containsContent: Boolean, message: String)
  : BaseEvent(wasSuccessful, containsContent, message)
