/*
 * Offline removal result where only success is set, so content stays false and message empty.
 */
package com.base.events

class RemoveBookOfflineEvent(wasSuccessful: Boolean)
  : BaseEvent(wasSuccessful)
