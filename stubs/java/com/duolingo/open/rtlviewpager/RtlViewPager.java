/*
 * Stand-in for RtlViewPager of Duolingo's rtl-viewpager (com.duolingo.open:rtl-viewpager), because
 * that library can't be had here: it is not served. An androidx ViewPager with the two
 * constructors the app calls. In a left-to-right layout it is a plain ViewPager. In a right-to-left
 * layout it shows its adapter's items mirrored (item 0 at the right, the next item to its left),
 * so that a finger moving from left to right goes forward, while getAdapter, getCurrentItem,
 * setCurrentItem and the page-change callbacks keep the adapter's own positions. ViewPager's own
 * key and accessibility paging, which the app doesn't use, are not mirrored.
 */
package com.duolingo.open.rtlviewpager;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.HashMap;
import java.util.Map;

public class RtlViewPager extends ViewPager {

    /** The app's adapter. */
    private PagerAdapter adapter;
    /** What ViewPager shows in a right-to-left layout, else null. */
    private MirroredAdapter mirrored;
    /** Set while ViewPager moves to the item the app already has, which is no page change. */
    private boolean quiet;
    private final Map<OnPageChangeListener, OnPageChangeListener> listeners = new HashMap<>();

    public RtlViewPager(Context context) {
        super(context);
    }

    public RtlViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setAdapter(PagerAdapter adapter) {
        this.adapter = adapter;
        show(getLayoutDirection() == View.LAYOUT_DIRECTION_RTL, 0);
    }

    @Override
    public PagerAdapter getAdapter() {
        return adapter;
    }

    @Override
    public void onRtlPropertiesChanged(int layoutDirection) {
        super.onRtlPropertiesChanged(layoutDirection);
        boolean rtl = layoutDirection == View.LAYOUT_DIRECTION_RTL;
        if (adapter != null && rtl != (mirrored != null)) show(rtl, getCurrentItem());
    }

    /** Gives ViewPager the app's adapter, mirrored when [rtl], on the app's item [item]. */
    private void show(boolean rtl, int item) {
        if (mirrored != null) mirrored.adapter.unregisterDataSetObserver(mirrored.observer);
        mirrored = rtl && adapter != null ? new MirroredAdapter(adapter) : null;
        super.setAdapter(mirrored != null ? mirrored : adapter);
        if (mirrored != null || item != 0) {
            quiet = true;
            setCurrentItem(item, false);
            quiet = false;
        }
    }

    /** Turns ViewPager's position into the app's and back. */
    private int mirror(int position) {
        return mirrored == null ? position : Math.max(0, mirrored.count - 1 - position);
    }

    @Override
    public int getCurrentItem() {
        return mirror(super.getCurrentItem());
    }

    @Override
    public void setCurrentItem(int item) {
        super.setCurrentItem(mirrored == null ? item : mirrored.count - 1 - item);
    }

    @Override
    public void setCurrentItem(int item, boolean smoothScroll) {
        super.setCurrentItem(mirrored == null ? item : mirrored.count - 1 - item, smoothScroll);
    }

    @Override
    public void addOnPageChangeListener(final OnPageChangeListener listener) {
        OnPageChangeListener inAppPositions = new OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float offset, int offsetPixels) {
                if (mirrored == null || offset == 0) {
                    listener.onPageScrolled(mirror(position), offset, offsetPixels);
                } else {
                    // Between ViewPager's items p and p + 1 lie the app's items mirror(p) - 1 and
                    // mirror(p); offsetPixels / offset is the width of one item.
                    listener.onPageScrolled(mirror(position) - 1, 1 - offset,
                            Math.round(offsetPixels * (1 - offset) / offset));
                }
            }

            @Override
            public void onPageSelected(int position) {
                if (!quiet) listener.onPageSelected(mirror(position));
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                listener.onPageScrollStateChanged(state);
            }
        };
        listeners.put(listener, inAppPositions);
        super.addOnPageChangeListener(inAppPositions);
    }

    @Override
    public void removeOnPageChangeListener(OnPageChangeListener listener) {
        OnPageChangeListener inAppPositions = listeners.remove(listener);
        if (inAppPositions != null) super.removeOnPageChangeListener(inAppPositions);
    }

    /** The app's adapter with its items in reverse order. */
    private final class MirroredAdapter extends PagerAdapter {
        final PagerAdapter adapter;
        /** The app adapter's count that ViewPager's positions stand on. */
        int count;
        /** The app's position of each item ViewPager holds. */
        final Map<Object, Integer> positions = new HashMap<>();
        /** The app changed its items: ViewPager follows and stays on the app's item. */
        final DataSetObserver observer = new DataSetObserver() {
            @Override
            public void onChanged() {
                int item = getCurrentItem();
                count = adapter.getCount();
                quiet = true;
                notifyDataSetChanged();
                setCurrentItem(item, false);
                quiet = false;
            }
        };

        MirroredAdapter(PagerAdapter adapter) {
            this.adapter = adapter;
            count = adapter.getCount();
            adapter.registerDataSetObserver(observer);
        }

        @Override
        public int getCount() {
            return adapter.getCount();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Object item = adapter.instantiateItem(container, count - 1 - position);
            positions.put(item, count - 1 - position);
            return item;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object item) {
            adapter.destroyItem(container, positions.remove(item), item);
        }

        @Override
        public boolean isViewFromObject(View view, Object item) {
            return adapter.isViewFromObject(view, item);
        }

        @Override
        public int getItemPosition(Object item) {
            int position = adapter.getItemPosition(item);
            if (position == POSITION_NONE) return POSITION_NONE;
            if (position == POSITION_UNCHANGED) position = positions.get(item);
            else positions.put(item, position);
            return count - 1 - position;
        }
    }
}
