/*
 * Audio download result event reusing BaseEvent's success, content and message unchanged.
 */
package com.base.events

class DownloadAudioEvent(wasSuccessful: Boolean,
                         containsContent: Boolean,
                         message: String)
  : BaseEvent(wasSuccessful, containsContent, message)
