/*
 * Shows a paged list of categories requested through Manager, whose answers arrive as
 * CategoriesEvent posts on the shared bus. The activity joins the bus in onResume before the base
 * resume runs loadInitialData, and leaves it in onPause, so answers are only handled while it is
 * in the foreground. The first successful page creates the adapter, and later pages are appended
 * to it. A scroll-to-end listener advances offset and asks for the next page until an empty page
 * marks the end. A failure while nothing is listed shows an offline or error panel whose reload
 * button retries.
 */
package com.base.views.activities

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.base.R
import com.base.adapters.CategoriesListAdapter
import com.base.enums.GAActionEnum
import com.base.events.CategoriesEvent
import com.base.listeners.OnScrollReachedEndListener
import com.base.managers.Manager
import com.base.managers.TrackingManager
import com.base.models.Category
import com.base.utilities.AppUtil
import com.base.utilities.LanguageUtil
import com.squareup.otto.Subscribe

class CategoriesActivity : BaseActivity(), View.OnClickListener {

    /**
     * Position of the next page to request, grown by each page's size when the list is scrolled to
     * its end; for example, pages of 20 give offsets 0, 20, 40.
     */
    private var offset: Int = 0
    /**
     * Set once a successful response has no categories, after which scrolling to the end requests
     * nothing more.
     */
    private var hasReachedEnd: Boolean = false

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_categories)

        findViewById<RelativeLayout>(R.id.toolbar_arrow_back).setOnClickListener(this)
        findViewById<TextView>(R.id.toolbar_title).text = getString(R.string.categories_title)

        if (LanguageUtil.isDeviceLanguageArabic()) {
            findViewById<ImageView>(R.id.icon_back)
                    .setImageDrawable(ContextCompat.getDrawable(applicationContext, R.drawable.icon_action_back_ara))
        }

        findViewById<Button>(R.id.offline_reload_button).setOnClickListener(this)
        findViewById<Button>(R.id.error_reload_button).setOnClickListener(this)
    }

    override fun onResume() {
        // Registered before super.onResume so the bus is already subscribed when loadInitialData
        // sends the request.
        Manager.sharedInstance().bus().register(this)

        super.onResume()

        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
    }

    override fun onPause() {
        super.onPause()

        Manager.sharedInstance().bus().unregister(this)
    }

    override fun loadInitialData() {
        // Runs on every resume: categories already listed are kept, not asked for again.
        if ((findViewById<RecyclerView>(R.id.recycler_view).adapter?.itemCount ?: 0) > 0) return
        // Offset stays 0 until a scroll has asked for a further page.
        Manager.sharedInstance().getCategories(offset)
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.toolbar_arrow_back -> {
                onBackPressed()
            }

            // Hiding the panel first lets a failed retry show it again through onCategoriesEvent.
            R.id.offline_reload_button -> {
                findViewById<RelativeLayout>(R.id.offline_reload_container).visibility = View.GONE

                loadInitialData()

                TrackingManager.sharedInstance().sendGAEvent(GAActionEnum.CLICK_CATEGORIES_VIEW_RELOAD_OFFLINE_BUTTON)
            }

            R.id.error_reload_button -> {
                findViewById<RelativeLayout>(R.id.error_reload_container).visibility = View.GONE

                loadInitialData()

                TrackingManager.sharedInstance().sendGAEvent(GAActionEnum.CLICK_CATEGORIES_VIEW_RELOAD_ERROR_BUTTON)
            }
        }
    }

    @Subscribe
    fun onCategoriesEvent(event: CategoriesEvent) {
        // isContainsContent separately decides whether to show the page, and the !! relies on
        // categories being non-null whenever it is true.
        if (event.isSuccess) {
            if (event.categories.isNullOrEmpty()) {
                hasReachedEnd = true
            }

            if (event.isContainsContent) {
                showCategories(event.categories!!)
            }
        } else {
            // Panels appear only when nothing is listed yet, so a failed later page leaves the
            // visible list as it is; the connection state picks which panel.
            if (findViewById<RecyclerView>(R.id.recycler_view).adapter == null
                    || (findViewById<RecyclerView>(R.id.recycler_view).adapter as CategoriesListAdapter).itemCount <= 0) {
                if (!AppUtil.isConnected()) {
                    findViewById<RelativeLayout>(R.id.offline_reload_container).visibility = View.VISIBLE

                    TrackingManager.sharedInstance().sendGAEvent(GAActionEnum.CATEGORIES_VIEW_SHOWING_OFFLINE_VIEW)
                } else {
                    findViewById<RelativeLayout>(R.id.error_reload_container).visibility = View.VISIBLE

                    TrackingManager.sharedInstance().sendGAEvent(GAActionEnum.CATEGORIES_VIEW_SHOWING_ERROR_VIEW)
                }
            }
        }
    }

    private fun showCategories(categories: ArrayList<Category>) {
        // An empty page adds nothing and keeps the previous scroll listener.
        if (categories.isEmpty()) {
            return
        }

        // Set only once; the one-column grid replaces the linear manager straight away.
        if (findViewById<RecyclerView>(R.id.recycler_view).layoutManager == null) {
            findViewById<RecyclerView>(R.id.recycler_view).layoutManager = LinearLayoutManager(this)
            findViewById<RecyclerView>(R.id.recycler_view).layoutManager = GridLayoutManager(this, 1)
        }

        // The first page builds the adapter, whose item clicks open that category's details; later
        // pages are appended instead.
        if (findViewById<RecyclerView>(R.id.recycler_view).adapter == null) {
            findViewById<RecyclerView>(R.id.recycler_view).adapter = CategoriesListAdapter(categories, this, object : CategoriesListAdapter.OnItemClickListener {
                override fun onItemClick(item: Category) {
                    startActivity(CategoryDetailsActivity.newInstance(applicationContext, item._id!!, item.name!!))
                }
            })
        } else {
            (findViewById<RecyclerView>(R.id.recycler_view).adapter as CategoriesListAdapter).addItems(categories)
        }

        // Only the latest page's listener is kept, so one scroll asks for one next page.
        findViewById<RecyclerView>(R.id.recycler_view).clearOnScrollListeners()
        findViewById<RecyclerView>(R.id.recycler_view).addOnScrollListener(object : OnScrollReachedEndListener(findViewById(R.id.recycler_view)) {
            override fun onReachedEnd() {
                if (hasReachedEnd) {
                    return
                }

                // Advances by the size of the page this listener was made for; for example, offset
                // 0 with a 20-item page requests from 20.
                offset += categories.size

                Manager.sharedInstance().getCategories(offset)
            }
        })

    }

    companion object {

        /**
         * Builds the Intent that opens this screen, with no extras.
         */
        fun newInstance(context: Context): Intent {
            return Intent(context, CategoriesActivity::class.java)
        }
    }
}
