/*
 * Builds one row view per profile, showing the capitalized name and wiring the clicks. In edit
 * mode a row click opens EditProfileActivity, and a visible remove button deletes the profile
 * through the shared manager. Otherwise the remove button is hidden, and a row click highlights
 * the row and asks the manager to choose that profile. When a recycled view is passed in, the
 * ViewHolder kept in its tag is reused.
 */
package com.base.profiles

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.base.R
import com.base.managers.Manager

class ProfilesAdapter(
    private val activity: AppCompatActivity,
    private val profiles: java.util.ArrayList<Profile>?,
    private val isEditMode: Boolean): BaseAdapter() {

    override fun getCount(): Int {
        // A null list counts as empty, so a caller looping over the count builds no rows.
        return profiles?.size ?: 0
    }

    override fun getItem(i: Int): Any? {
        return profiles!![i]
    }

    override fun getItemId(i: Int): Long {
        // Every row reports id 0, so rows are told apart by position only.
        return 0
    }

    class ViewHolder(view: View) {

        var profileName = view.findViewById(R.id.student_name) as TextView?
        val removeButton = view.findViewById<ImageView>(R.id.remove_button)
    }

    override fun getView(position: Int, convertView: View?, viewGroup: ViewGroup): View {

        val profile = getItem(position) as Profile

        val view: View
        val viewHolder: ViewHolder

        if (convertView == null) {
            val layoutInflater = activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            // Inflated without a parent, so the row root's layout parameters are not resolved
            // against the container.
            view = layoutInflater.inflate(R.layout.holder_profile, null)
            viewHolder = ViewHolder(view)
            view.tag = viewHolder
        } else {
            view = convertView
            // A recycled view must carry the ViewHolder set in the branch above, or this cast
            // fails.
            viewHolder = convertView.tag as ViewHolder
        }

        profile.let {
            // Upper-cases only the first character, so "anna" becomes "Anna"; an empty or missing
            // name shows as empty.
            val name = it.name?.replaceFirstChar { c -> c.uppercase() } ?: ""

            viewHolder.profileName!!.text = name
            view.setOnClickListener {
                if (isEditMode) {
                    handleEditClick(position)
                } else {
                    handleChooseRow(view, position)
                }
            }
            viewHolder.removeButton.setOnClickListener {

                // Deletes as soon as the button is tapped; a profile without an id throws here.
                Manager.sharedInstance().deleteProfile(profile.id!!)
            }

            if (isEditMode) {
                viewHolder.removeButton.visibility = View.VISIBLE
            } else {
                viewHolder.removeButton.visibility = View.GONE
            }
        }

        return view
    }

    private fun handleEditClick(position: Int) {
        val profile = profiles?.get(position)
        val intent = EditProfileActivity.newInstance(activity.applicationContext, profile!!)
        activity.startActivity(intent)
    }

    private fun handleChooseRow(view: View, position: Int) {
        // Gives immediate feedback on the tapped row; the highlight is not reset here afterwards.
        view.setBackgroundColor(ContextCompat.getColor(activity.applicationContext, R.color.colorPrimaryLightTransparent))
        val profileToChoose = profiles?.get(position)
        Manager.sharedInstance().chooseProfile(profileToChoose!!)
    }
}
