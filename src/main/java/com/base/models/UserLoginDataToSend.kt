package com.base.models

/**
 * Request body of the teacher login.
 */
data class UserLoginDataToSend(
    val username: String,
    val password: String
)
