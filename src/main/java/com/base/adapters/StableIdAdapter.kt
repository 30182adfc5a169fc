/*
 * Gives a RecyclerView adapter stable item ids by mapping each string key from getId to a Long,
 * numbered in first-seen order.
 */
package com.base.adapters

import androidx.collection.SimpleArrayMap
import androidx.recyclerview.widget.RecyclerView

abstract class StableIdAdapter<VH : RecyclerView.ViewHolder> : RecyclerView.Adapter<VH>() {
    private val idMap = SimpleArrayMap<String, Long>()
    init {setHasStableIds(true)}
    abstract fun getId(position: Int): String
    override fun getItemId(position: Int): Long {
        if (!hasStableIds()) return RecyclerView.NO_ID
        val id = getId(position)
        // An unseen key gets the map size plus one, so the first key gets 1 and the second 2.
        // Entries are never removed, so an id is never reused.
        if (!idMap.containsKey(id)) idMap.put(id, (idMap.size() + 1).toLong())
        return idMap[id]!!
    }
}
