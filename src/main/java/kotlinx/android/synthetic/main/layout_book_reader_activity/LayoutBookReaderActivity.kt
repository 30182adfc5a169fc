/*
 * Gives an activity typed access to the reader layout's views. Each property calls findViewById
 * with its id every time it is read, so nothing is cached and each read searches the current
 * content view again. A view read before setContentView, or from an activity that shows another
 * layout, is not found. The getter's declared type sets findViewById's type argument, so a view of
 * another class under that id fails with a ClassCastException only when the property is read.
 */
package kotlinx.android.synthetic.main.layout_book_reader_activity

import android.app.Activity
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.base.R
import com.base.reader.BookReaderViewPager
import com.google.android.material.slider.Slider

/*
 * Views of layout layout_book_reader_activity, as the Kotlin Android Extensions plugin gave
 * them to an activity before Kotlin 1.8 removed it: one property per id that the importing code
 * uses, looked up in the activity's content view.
 */

val Activity.book_reader_viewpager: BookReaderViewPager
    get() = findViewById(R.id.book_reader_viewpager)

val Activity.page_seek_title: TextView
    get() = findViewById(R.id.page_seek_title)

/**
 * Typed as the Material Slider, so callers can use its value and change listeners directly.
 */
val Activity.page_seek_slider: Slider
    get() = findViewById(R.id.page_seek_slider)

val Activity.reading_speed_slider: Slider
    get() = findViewById(R.id.reading_speed_slider)

val Activity.reading_speed_title: View
    get() = findViewById(R.id.reading_speed_title)

val Activity.error_reload_container: View
    get() = findViewById(R.id.error_reload_container)

val Activity.offline_reload_container: View
    get() = findViewById(R.id.offline_reload_container)

val Activity.offline_reload_button: View
    get() = findViewById(R.id.offline_reload_button)

val Activity.icon_settings: View
    get() = findViewById(R.id.icon_settings)

/**
 * Other layouts' packages declare properties of the same name for the same id. The import picks
 * which one a call site gets.
 */
val Activity.icon_back: View
    get() = findViewById(R.id.icon_back)

val Activity.icon_play: View
    get() = findViewById(R.id.icon_play)

val Activity.icon_pause: View
    get() = findViewById(R.id.icon_pause)

val Activity.choose_language_button: TextView
    get() = findViewById(R.id.choose_language_button)

val Activity.continue_read_button: View
    get() = findViewById(R.id.continue_read_button)

val Activity.start_over_button: View
    get() = findViewById(R.id.start_over_button)

val Activity.icon_back_continue_or_startover: View
    get() = findViewById(R.id.icon_back_continue_or_startover)

/**
 * Here it is an ImageView, while activity_shelves declares loading_logo as a plain View. The
 * import decides which type the caller gets.
 */
val Activity.loading_logo: ImageView
    get() = findViewById(R.id.loading_logo)

val Activity.book_reader_continue_or_startover: View
    get() = findViewById(R.id.book_reader_continue_or_startover)

val Activity.book_title: TextView
    get() = findViewById(R.id.book_title)

val Activity.icon_sound: ImageView
    get() = findViewById(R.id.icon_sound)

val Activity.sound_text: TextView
    get() = findViewById(R.id.sound_text)

val Activity.book_reader_overlay: View
    get() = findViewById(R.id.book_reader_overlay)

val Activity.book_reader_pick_language: View
    get() = findViewById(R.id.book_reader_pick_language)

val Activity.firstList: LinearLayout
    get() = findViewById(R.id.firstList)

val Activity.secondList: LinearLayout
    get() = findViewById(R.id.secondList)

val Activity.icon_close: View
    get() = findViewById(R.id.icon_close)
