package com.base.profiles

/**
 * Request body that sets the session's profile.
 */
data class ChooseProfileBody(val profileId: String)
