package com.base.profiles

/**
 * Result of deleting a profile; profileId names the profile even when the request failed.
 */
class DeleteProfileEvent(val wasSuccessful: Boolean, val profileId: String, val message: String?)
