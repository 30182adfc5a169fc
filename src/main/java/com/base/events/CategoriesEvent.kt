/*
 * Result event with success and content flags plus a nullable list of categories.
 */
package com.base.events

import com.base.models.Category

import java.util.ArrayList

class CategoriesEvent(
    val isSuccess: Boolean,
    val isContainsContent: Boolean,
    val categories: ArrayList<Category>?
)
