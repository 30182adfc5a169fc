/*
 * Teacher profile record. Name, username, created, numKids and lastLoginAt are mutable, while
 * identity, scopes, profile, school, municipality and classrooms are read-only. Every field
 * defaults to null.
 */
package com.base.models

import com.base.models.classroom.Classroom

data class TeacherData (
    val id: String? = null,
    val email: String? = null,
    val timestamp: Long? = null,
    var username: String? = null,
    var name: String? = null,
    var created: Long? = null,
    var numKids: Long? = null,
    var lastLoginAt: Long? = null,
    val scopes: List<String>? = null,
    val profile: String? = null,
    val school: String? = null,
    val municipality: Municipality? = null,
    val classrooms: List<Classroom>? = null,

    )
