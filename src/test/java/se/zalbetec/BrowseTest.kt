package se.zalbetec

import android.app.Activity
import android.content.Intent
import android.os.Parcel
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.base.R
import com.base.adapters.BooksAdapter
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Base of the browse jobs' tests (shelves, grid, categories, search, library): frames for layout
 * and scroll callbacks, what a list of shelf rows shows, and where a tap leads.
 */
abstract class BrowseTest : AppTest() {
    /** Lets a frame pass (layout, scroll callbacks) and runs what is due. */
    fun frame() = idleFor(20)

    /** Runs frames until [done] holds. */
    fun until(what: String, done: () -> Boolean) = waitFor(what) { frame(); done() }

    /** The row at [i] of a list of shelf rows, scrolled into view. */
    fun rowView(list: RecyclerView, i: Int): View {
        list.scrollToPosition(i)
        frame()
        return list.findViewHolderForAdapterPosition(i)!!.itemView
    }

    fun books(row: View) =
        (row.findViewById<RecyclerView>(R.id.recycler_view).adapter as BooksAdapter).getBooks()!!.map { it.id }

    /** Each row of a list of shelf rows as it is bound: its title and the ids of its books. */
    fun rows(list: RecyclerView) = (0 until list.adapter!!.itemCount).map { i ->
        rowView(list, i).let { it.findViewById<TextView>(R.id.txtTitle).text.toString() to books(it) }
    }

    /** The book cover at [i] of a row or grid of books, scrolled into view. */
    fun cover(list: RecyclerView, i: Int): View {
        list.scrollToPosition(i)
        frame()
        return list.findViewHolderForAdapterPosition(i)!!.itemView.findViewById(R.id.imgCover)
    }

    /** Taps [view] and gives the screen the app asked for. */
    fun tapOpens(view: View): Intent {
        val app = shadowOf(RuntimeEnvironment.getApplication())
        while (app.nextStartedActivity != null) continue
        view.performClick()
        idle()
        return app.nextStartedActivity ?: throw AssertionError("no screen was started")
    }

    /** Leaves [from] for the screen that [intent] asks for, as the system does: [from] is paused
     *  and stopped, the intent goes through a parcel. */
    fun open(from: Activity, intent: Intent): Activity {
        controllerOf(from).pause().stop()
        val parcel = Parcel.obtain()
        intent.writeToParcel(parcel, 0)
        parcel.setDataPosition(0)
        val sent = Intent.CREATOR.createFromParcel(parcel)
        parcel.recycle()
        return start(Class.forName(intent.component!!.className).asSubclass(Activity::class.java), sent)
    }
}
