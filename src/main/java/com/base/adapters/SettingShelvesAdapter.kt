package com.base.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

import com.base.R
import com.base.managers.Manager
import com.base.models.Cache
import com.base.models.bookshelf.Book
import com.base.models.bookshelf.Shelf
import com.base.views.activities.settings.SettingsHandleBooksActivity
import com.base.views.activities.settings.SettingsHandleShelvesActivity

/**
 * Lists shelves; with a book, tapping a row chooses a target shelf, and without one, tapping opens
 * the shelf's books.
 */
class SettingShelvesAdapter(
    private val activity: AppCompatActivity,
    private val shelves: ArrayList<Shelf>?,
    private val book: Book?
) : BaseAdapter() {
    // region field variables
    var chosenIndex = -1
    var lastChosenView: View? = null
    // endregion

    // get amount
    override fun getCount(): Int {
        return shelves?.size ?: 0
    }

    // get shelf
    override fun getItem(position: Int): Shelf? {
        return null
    }

    // get chosen shelf
    fun getChosenShelf() : Shelf? {
        if(chosenIndex == -1) return null
        return shelves?.get(chosenIndex)
    }

    // get id
    override fun getItemId(position: Int): Long {
        return 0
    }

    // get row view of one shelf
    override fun getView(position: Int, convertView: View?, viewGroup: ViewGroup): View {
        // get shelf
        val shelf = shelves!![position]

        // inflate or use held
        val rowView : View
        val viewHolder: ViewHolder
        if (convertView == null) {
            // inflate
            val inflater = activity.getSystemService(AppCompatActivity.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            rowView = inflater.inflate(R.layout.row_settings_shelvs, null)
            viewHolder = ViewHolder(rowView)
            // The holder rides on the tag, so recycled rows skip the findViewById lookups.
            rowView.tag = viewHolder //hold the viewholder object
        } else {
            rowView = convertView
            viewHolder = convertView.tag as ViewHolder
        }

        // the list may hold null entries coming from Java callers
        if (shelf != null) {
            // set name of shelf
            val nameOfShelf = shelf.title.orEmpty().replaceFirstChar { it.uppercase() }
            // Capitalizes only the first letter, e.g. "novels" shows as "Novels"; no title shows
            // as empty.
            viewHolder.nameOfShelf!!.text = nameOfShelf

            // show remove button on shelf row
            if(book == null) viewHolder.removeShelfButton!!.visibility = View.VISIBLE

            // remove shelf
            viewHolder.removeShelfButton?.setOnClickListener {
                displayPopup(shelf)
            }

            // long click to display popup
            rowView.setOnLongClickListener {
                displayPopup(shelf)
                true
            }

            // A reused row view may still show another row's choice.
            if (chosenIndex == position) lastChosenView = rowView
            rowView.setBackgroundColor(
                ContextCompat.getColor(activity.applicationContext,
                    if (chosenIndex == position) R.color.colorPrimaryLightTransparent else R.color.white))

            // click row
            rowView.setOnClickListener {
                // choose a row when adding a book to a shelf, otherwise open the shelf's books
                if(book != null){
                    // Tapping the chosen row again clears the choice and disables the activity's
                    // button.
                    if(chosenIndex == position){
                        chosenIndex = -1
                        lastChosenView = null
                        rowView.setBackgroundColor(
                            ContextCompat.getColor(activity.applicationContext,
                                R.color.white))
                        (activity as SettingsHandleShelvesActivity).disableButton()
                    }
                    else{
                        // Repaints the previous row white first, so at most one row is
                        // highlighted.
                        if(chosenIndex > -1) unChooseRow()
                        chosenIndex = position
                        lastChosenView = rowView
                        rowView.setBackgroundColor(
                            ContextCompat.getColor(activity.applicationContext,
                                R.color.colorPrimaryLightTransparent))
                        (activity as SettingsHandleShelvesActivity).enableButton()
                    }
                }
                else{
                    openHandleBooksView(shelf)
                }
            }
        }

        // return view
        return rowView
    }

    // open setting handle books view
    private fun openHandleBooksView(selectedShelf : Shelf?) {
        activity.startActivity(SettingsHandleBooksActivity.newInstance(activity, selectedShelf))
    }

    // un-choose row
    private fun unChooseRow(){
        if(chosenIndex == -1) return
        lastChosenView?.setBackgroundColor(
            ContextCompat.getColor(activity.applicationContext,
                R.color.white))
        chosenIndex = -1
        lastChosenView = null
    }

    // display popup for deleting the shelf
    private fun displayPopup(shelf : Shelf) {
        // Set the popup title
        val title = shelf.title.orEmpty().replaceFirstChar { it.uppercase() }

        // display popup
        val builder = AlertDialog.Builder(activity)
        builder.setTitle(title)
        builder.setNegativeButton(R.string.cancel, null)
        builder.setPositiveButton(R.string.delete) { _, _ ->
            Manager.sharedInstance().removeShelf(shelf)
            Cache.sharedInstance().addShelfToBeRemoved(shelf)
        }
        builder.show()
    }

    // view holder
    class ViewHolder constructor(view : View) {
        var nameOfShelf: TextView?
        var removeShelfButton: ImageView?

        init {
            nameOfShelf = view.findViewById<View>(R.id.row_settings_shelf_name) as TextView
            removeShelfButton = view.findViewById<View>(R.id.settings_remove_button) as ImageView
        }
    }
}
