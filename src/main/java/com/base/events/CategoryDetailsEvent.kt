/*
 * Result event with success and content flags plus one nullable category.
 */
package com.base.events

import com.base.models.Category

class CategoryDetailsEvent(
    val isSuccess: Boolean,
    val isContainsContent: Boolean,
    val category: Category?)
