/*
 * Stand-in for RtlViewPager of Duolingo's rtl-viewpager (com.duolingo.open:rtl-viewpager), because
 * that library can't be had here: it is not served. A plain androidx ViewPager with the two
 * constructors the app calls; unlike the real one it does not mirror the page order in a
 * right-to-left layout.
 */
package com.duolingo.open.rtlviewpager;

import android.content.Context;
import android.util.AttributeSet;

import androidx.viewpager.widget.ViewPager;

public class RtlViewPager extends ViewPager {

    public RtlViewPager(Context context) {
        super(context);
    }

    public RtlViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
