package com.base.models.classroom

/**
 * A classroom as the service returns it for a classroom code: its students, and the id to log in
 * with as a guest. Every field has a default, so absent keys keep them when Gson reads it.
 */
data class Classroom(
    val code: String = "",
    val guestId: String? = null,
    val students: MutableList<Student> = ArrayList()
)
