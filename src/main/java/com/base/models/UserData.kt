/*
 * Holds user account data that Gson maps to and from JSON, with every property nullable and
 * defaulting to null.
 */
package com.base.models

import com.google.gson.annotations.SerializedName

data class UserData(
    val userId: String? = null,
    val email: String? = null ,
    val timestamp: Long? = null,
    @SerializedName("username") var userName: String? = null ,
    @SerializedName("_id") val userToken: String? = null,
    @SerializedName("timestamp_created") var timestampCreated: Long? = null,
    val scopes: List<String>? = null,
    val profile: String? = null,
    val lastLoginAt: Long? = null,
    val profileId: String? = null
)
