/*
 * Base result event holding a success flag, a content flag and a message, defaulting to false,
 * false and empty.
 */
package com.base.events

open class BaseEvent(
  private var wasSuccessful: Boolean = false,
  private val containsContent: Boolean = false,
  val message: String = "") {

  fun wasSuccessful(): Boolean {
    return wasSuccessful
  }

  fun containsContent(): Boolean {
    return containsContent
  }

}
