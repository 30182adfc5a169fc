/*
 * Request payload that carries the single email address for a password reset.
 */
package com.base.resetpassword

data class ResetPasswordBody(
        val email: String
)
