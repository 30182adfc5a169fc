package kotlinx.android.synthetic.main.activity_edit_profile

import android.app.Activity
import android.view.View
import android.widget.EditText
import com.base.R

/*
 * Views of layout activity_edit_profile, as the Kotlin Android Extensions plugin gave them to an
 * activity before Kotlin 1.8 removed it: one property per id that the importing code uses,
 * looked up in the activity's content view.
 */

val Activity.save_button: View
    get() = findViewById(R.id.save_button)

val Activity.text_input_name_profile: EditText
    get() = findViewById(R.id.text_input_name_profile)

val Activity.input_field_age: EditText
    get() = findViewById(R.id.input_field_age)

val Activity.icon_back: View
    get() = findViewById(R.id.icon_back)
