/*
 * Request body holding a profile name and birth year.
 */
package com.base.profiles

data class ProfileBody(val name: String, val year: Int)
