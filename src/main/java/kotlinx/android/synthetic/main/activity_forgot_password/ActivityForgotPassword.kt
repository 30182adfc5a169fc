package kotlinx.android.synthetic.main.activity_forgot_password

import android.app.Activity
import android.view.View
import android.widget.EditText
import com.base.R

/*
 * Views of layout activity_forgot_password, as the Kotlin Android Extensions plugin gave them to an
 * activity before Kotlin 1.8 removed it: one property per id that the importing code uses,
 * looked up in the activity's content view.
 */

val Activity.reset_password_button: View
    get() = findViewById(R.id.reset_password_button)

val Activity.icon_back: View
    get() = findViewById(R.id.icon_back)

val Activity.text_input_recover_email: EditText
    get() = findViewById(R.id.text_input_recover_email)
