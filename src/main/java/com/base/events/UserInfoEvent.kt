/*
 * Carries a user-data result with a success flag and optional message.
 */
package com.base.events

import com.base.models.UserData

class UserInfoEvent(val wasSuccessful: Boolean, val userData: UserData?, val message: String?)
