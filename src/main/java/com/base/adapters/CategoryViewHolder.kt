/*
 * Looks up a category row's root, image and title views once per holder and sends taps on the root
 * to the listener with the bound category.
 */
package com.base.adapters

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import com.base.R
import com.base.models.Category

class CategoryViewHolder(view: View) : RecyclerView.ViewHolder(view) {
    /**
     * Each cast throws if the inflated layout lacks the id or holds another view type.
     */
    val rootView = view.findViewById<View>(R.id.root_view) as ConstraintLayout
    val image = view.findViewById<View>(R.id.image) as ImageView
    val title = view.findViewById<View>(R.id.title) as TextView

    /**
     * The click listener is replaced on every bind, so a recycled row reports the category it
     * shows now.
     */
    fun bind(item: Category, listener: CategoriesListAdapter.OnItemClickListener) {
        rootView.setOnClickListener { listener.onItemClick(item) }
    }

}
