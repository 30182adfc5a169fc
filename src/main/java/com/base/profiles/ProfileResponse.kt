/*
 * Response holding the id of a profile, which may be null.
 */
package com.base.profiles

data class ProfileResponse(val profileId: String?)
