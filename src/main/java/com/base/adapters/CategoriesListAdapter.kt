/*
 * Shows categories in a RecyclerView, inflating item_category for each row and letting
 * CategoryViewHolder route taps to the listener. Each image is first asked of Picasso's cache and
 * fetched again only if that fails. clear and addItems change the list passed in by the caller and
 * then notify the adapter.
 */
package com.base.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.base.R
import com.base.models.Category
import com.squareup.picasso.Callback
import com.squareup.picasso.NetworkPolicy
import com.squareup.picasso.Picasso

class CategoriesListAdapter(private val items: MutableList<Category>, val context: Context, private val listener: OnItemClickListener) : RecyclerView.Adapter<CategoryViewHolder>() {



    /**
     * Rows are removed from the front one at a time, then a single range notice covers them all;
     * three items give notifyItemRangeRemoved(0, 3).
     */
    fun clear() {
        val size = items.size
        if (size > 0) {
            for (i in 0 until size) {
                items.removeAt(0)
            }

            notifyItemRangeRemoved(0, size)
        }
    }

    fun addItems(categoriesToAdd: MutableList<Category>) {
        items.addAll(categoriesToAdd)
        notifyDataSetChanged()
    }

    /**
     * Restates onItemClick so listeners can be typed as this adapter's interface while still being
     * OnCategoryClickListener.
     */
    interface OnItemClickListener: OnCategoryClickListener{
        override fun onItemClick(item: Category)


    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CategoryViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.item_category, parent, false)
        return CategoryViewHolder(view)
    }

    override fun getItemCount() = items.size

    override fun onBindViewHolder(holder: CategoryViewHolder, pos: Int) {
        val category = items[pos]
        holder.bind(category, listener)
        // OFFLINE serves only from cache; onError repeats the load with the default policy, which
        // may use the network.
        Picasso.get().load(category.image).networkPolicy(NetworkPolicy.OFFLINE).into(holder.image, object :
            Callback {
                       override fun onSuccess() {
                       }

                       override fun onError(e: Exception) {
                           Picasso.get().load(category.image).into(holder.image) }

               })

        holder.title.text = category.name


    }

}
