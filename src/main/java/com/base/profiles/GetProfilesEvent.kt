package com.base.profiles

/**
 * Bus event carrying the fetched profile list, a success flag and an optional message.
 */
class GetProfilesEvent(val wasSuccessful: Boolean, val profiles: ArrayList<Profile>?, val message: String?)
