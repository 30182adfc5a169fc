package com.base.profiles

import com.base.models.UserData

/**
 * Result of choosing a profile. userData is the session's new user data, null on failure.
 */
class ChooseProfileEvent(val wasSuccessful: Boolean, val userData: UserData?, val message: String?)
