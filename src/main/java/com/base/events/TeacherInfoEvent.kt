/*
 * Carries a teacher-data result with a success flag and optional message.
 */
package com.base.events

import com.base.models.TeacherData

class TeacherInfoEvent(val wasSuccessful: Boolean, val teacherData: TeacherData?, val message: String?)
