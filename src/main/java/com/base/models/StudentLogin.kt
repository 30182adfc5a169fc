package com.base.models

/**
 * Request body of the student login: the classroom code, the chosen student's id and the scopes
 * asked for.
 */
data class StudentLogin(
    val classroomCode: String,
    val studentId: String,
    val scopes: List<String>
)
