package com.base.adapters

import com.base.models.Category

/**
 * Called with the category whose row was tapped.
 */
interface OnDepartureDetailsItemClickListener {
    fun onItemClick(item: Category)
}
