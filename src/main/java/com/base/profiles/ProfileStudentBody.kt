/*
 * Request body holding a single student id.
 */
package com.base.profiles

data class ProfileStudentBody(val studentId: String)
