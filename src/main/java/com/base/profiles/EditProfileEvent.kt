/*
 * Bus event reporting whether a profile edit succeeded, with an optional message.
 */
package com.base.profiles

class EditProfileEvent(val wasSuccessful: Boolean, val message: String?)
