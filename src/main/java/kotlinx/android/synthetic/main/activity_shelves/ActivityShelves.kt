package kotlinx.android.synthetic.main.activity_shelves

import android.app.Activity
import android.view.View
import android.widget.ProgressBar
import androidx.recyclerview.widget.RecyclerView
import com.base.R
import com.base.views.widget.TouchDownImageView

/*
 * Views of layout activity_shelves, as the Kotlin Android Extensions plugin gave them to an
 * activity before Kotlin 1.8 removed it: one property per id that the importing code uses,
 * looked up in the activity's content view.
 */

val Activity.recycler_view: RecyclerView
    get() = findViewById(R.id.recycler_view)

val Activity.spinner_loader: ProgressBar
    get() = findViewById(R.id.spinner_loader)

val Activity.menu: TouchDownImageView
    get() = findViewById(R.id.menu)

val Activity.search: View
    get() = findViewById(R.id.search)

val Activity.category_button: View
    get() = findViewById(R.id.category_button)

val Activity.library_button: View
    get() = findViewById(R.id.library_button)

val Activity.offline_reload_button: View
    get() = findViewById(R.id.offline_reload_button)

val Activity.error_reload_button: View
    get() = findViewById(R.id.error_reload_button)

val Activity.offline_reload_container: View
    get() = findViewById(R.id.offline_reload_container)

val Activity.error_reload_container: View
    get() = findViewById(R.id.error_reload_container)

val Activity.loading_logo: View
    get() = findViewById(R.id.loading_logo)
