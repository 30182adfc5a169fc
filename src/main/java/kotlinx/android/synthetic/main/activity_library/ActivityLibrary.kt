package kotlinx.android.synthetic.main.activity_library

import android.app.Activity
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.base.R

/*
 * Views of layout activity_library, as the Kotlin Android Extensions plugin gave them to an
 * activity before Kotlin 1.8 removed it: one property per id that the importing code uses,
 * looked up in the activity's content view.
 */

val Activity.toolbar_arrow_back: View
    get() = findViewById(R.id.toolbar_arrow_back)

val Activity.toolbar_title: TextView
    get() = findViewById(R.id.toolbar_title)

val Activity.icon_back: ImageView
    get() = findViewById(R.id.icon_back)

val Activity.icon_manage_bookshelves: View
    get() = findViewById(R.id.icon_manage_bookshelves)

val Activity.recycler_view: RecyclerView
    get() = findViewById(R.id.recycler_view)

val Activity.loading_logo: ImageView
    get() = findViewById(R.id.loading_logo)
