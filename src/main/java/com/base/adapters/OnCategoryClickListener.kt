/*
 * Callback for passing the tapped category to its handler.
 */
package com.base.adapters

import com.base.models.Category

interface OnCategoryClickListener {
    fun onItemClick(item: Category)
}
