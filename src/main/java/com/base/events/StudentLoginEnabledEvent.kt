package com.base.events

/**
 * Carries a single flag telling whether student login is enabled.
 */
class StudentLoginEnabledEvent(val isStudentLoginEnabled: Boolean)
