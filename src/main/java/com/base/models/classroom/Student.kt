package com.base.models.classroom

/**
 * One student of a classroom; id is what the student logs in with. Every field has a default, so
 * Gson can create it without a constructor call.
 */
data class Student(
    val id: String = "",
    val name: String? = null,
    val profileId: String? = null
)
