/*
 * Shows a book's pages in a ViewPager, with each page rendered by its own WebView. setData
 * replaces the book, orientation and page list, then tells the pager to refresh. In portrait, each
 * pager position is one page. In landscape, each position is a spread of two consecutive pages,
 * and getCount halves the page count to match. initPage gives each WebView its size from the
 * hosting BookReaderActivity, swaps the page and its reload view on load or error, and loads the
 * page's path.
 */
package com.base.reader

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.LinearLayout
import android.widget.RelativeLayout
import androidx.core.content.ContextCompat
import androidx.viewpager.widget.PagerAdapter
import com.base.R
import com.base.calcPageWidthAndHeight
import com.base.models.bookshelf.Book
import timber.log.Timber

class BookReaderAdapter : PagerAdapter() {

    /**
     * These defaults give a count of zero until setData is called.
     */
    var book: Book = Book()
    var isLandscape: Boolean = false
    var pages: List<Page> = emptyList()

    fun setData(book: Book,
                isLandscape: Boolean,
                pages: List<Page>) {

        this.book = book
        this.isLandscape = isLandscape
        this.pages = pages

        notifyDataSetChanged()
    }

    override fun instantiateItem(
        container: ViewGroup,
        position: Int
    ): Any {

        val root: View

        if(isLandscape) {
            root = LayoutInflater.from(container.context)
                .inflate(R.layout.book_reader_fragment_landscape, container, false)

            // Pager position 3 in landscape shows pages 6 and 7.
            val firstPageBookIndex = position * 2

            val firstWebView = root.findViewById<WebView>(R.id.firstWebView)
            initPage(firstWebView, root, firstPageBookIndex)

            val secondPageBookIndex = firstPageBookIndex+1
            // With 7 pages, position 3 gives index 7, which is not below 7, so the second view is
            // hidden.
            if (secondPageBookIndex < realCount) {
                val secondWebView = root.findViewById<WebView>(R.id.secondWebview)
                initPage(secondWebView, root, secondPageBookIndex)

                root.findViewById<WebView>(R.id.secondWebview).visibility = View.VISIBLE
            } else {
                // INVISIBLE, unlike GONE, keeps the second slot's space, so a lone last page keeps
                // its place.
                root.findViewById<WebView>(R.id.secondWebview).visibility = View.INVISIBLE
            }

        } else {

            root = LayoutInflater.from(container.context)
                .inflate(R.layout.book_reader_fragment_portrait, container, false)

            val webView = root.findViewById<WebView>(R.id.book_reader_webview)
            initPage(webView, root, position)
        }

        // The view is added before it is returned, because the returned root doubles as the key
        // that isViewFromObject matches.
        container.addView(root)
        Timber.d(position.toString())
        return root
    }

    override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
        // obj is the root that instantiateItem returned for this position.
        container.removeView(obj as View)
    }

    override fun getCount(): Int {
        return if (isLandscape) {
            // Two pages per spread; an odd last page gets a spread of its own
            (realCount + 1) / 2
        } else {
            realCount
        }
    }

    /**
     * This is the number of pages, not pager positions, and it differs from getCount in landscape.
     */
    private val realCount: Int get() = pages.size

    /**
     * Identity comparison works because instantiateItem uses the view itself as the item key.
     */
    override fun isViewFromObject(view: View, obj: Any): Boolean = view === obj

    /**
     * root is the inflated page layout, so each page shows and hides its own reload view.
     */
    private fun initPage(webView: WebView, root: View,  position: Int) {
        webView.settings.javaScriptEnabled = true
        webView.settings.useWideViewPort = true
        webView.settings.loadWithOverviewMode = true
        // Every load goes to the source rather than the WebView cache.
        webView.settings.cacheMode = WebSettings.LOAD_NO_CACHE
        webView.setInitialScale(1) //   zooms out

        webView.setLayerType(View.LAYER_TYPE_HARDWARE, null)
        webView.setBackgroundColor(ContextCompat.getColor(webView.context, R.color.white))

        // Requires the container's context, which the page layout was inflated with, to be
        // BookReaderActivity, or the cast throws.
        var pagePair = (root.context as BookReaderActivity).calcPageWidthAndHeight(book, isLandscape)
        // The width and height both come from the activity's calculation for this book and
        // orientation.
        webView.layoutParams = LinearLayout.LayoutParams(pagePair.first, pagePair.second)

        webView.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView, url: String) {
                webView.visibility = View.VISIBLE

                // The safe call skips the toggle when the layout has no reload container.
                root.findViewById<RelativeLayout>(R.id.reload_container)?.run {
                    visibility = View.GONE
                }
            }

            override fun onReceivedError(view: WebView, errorCode: Int, description: String, failingUrl: String) {
                webView.visibility = View.GONE
                root.findViewById<RelativeLayout>(R.id.reload_container)?.run {
                    visibility = View.VISIBLE
                }
            }

            // Sends the newer callback into the older one for the page itself, so both hide the
            // page and show the reload view; a failed image, font or stylesheet leaves the page.
            override fun onReceivedError(view: WebView, req: WebResourceRequest, rerr: WebResourceError) {
                // Redirect to the deprecated overload
                if (req.isForMainFrame) {
                    onReceivedError(view, rerr.errorCode, rerr.description.toString(), req.url.toString())
                }
            }
        }

        // An index past the list leaves the WebView configured but empty.
        if(position < pages.size) {
            webView.loadUrl(pages[position].pagePath)
        }
    }
}
