/*
 * Classroom result event that adds nothing to BaseEvent's success, content and message.
 */
package com.base.events

class ClassroomEvent(wasSuccessful: Boolean, containsContent: Boolean, message: String)
  : BaseEvent(wasSuccessful, containsContent, message)
