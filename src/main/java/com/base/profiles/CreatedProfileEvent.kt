package com.base.profiles

/**
 * Result of creating a profile. profileId is the new profile's id, null when none came back.
 */
class CreatedProfileEvent(val wasSuccessful: Boolean, val profileId: String?, val message: String?)
