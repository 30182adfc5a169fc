package kotlinx.android.synthetic.main.activity_edit_profiles

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import com.base.R

/*
 * Views of layout activity_edit_profiles, as the Kotlin Android Extensions plugin gave them to an
 * activity before Kotlin 1.8 removed it: one property per id that the importing code uses,
 * looked up in the activity's content view.
 */

val Activity.icon_back: View
    get() = findViewById(R.id.icon_back)

val Activity.add_new_button: View
    get() = findViewById(R.id.add_new_button)

val Activity.no_profiles_message: View
    get() = findViewById(R.id.no_profiles_message)

val Activity.scrollView: View
    get() = findViewById(R.id.scrollView)

val Activity.profiles_list: ViewGroup
    get() = findViewById(R.id.profiles_list)
