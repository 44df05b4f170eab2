package com.mivira.musik80;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * This class helps define how many columns to show for any given size where the
 * desire is to have a consistent amount of pixels per column regardless of orientation.
 * In order to make the icons sized for a device the same regardless of orientation,
 * a new RecyclerView.LayoutManager must be created to specifically perform this function.
 *
 */
public class ColumnGridLayoutManager extends GridLayoutManager {

    /**
     * The RecyclerView being managed.
     */
    protected WeakReference<RecyclerView> recyclerView = new WeakReference<RecyclerView>(null);
    /**
     * The number of columns this manager was created with.
     */
    protected int columnCount;

    public ColumnGridLayoutManager(final Context context, final int spanCount) {
        super(context, spanCount);
    }

    /**
     * When the recycler view is attached,
     * set the spanCount to the number of columns that will make the icons
     * all the same width (and equal to the width deemed necessary for the device).
     *
     * @param view The RecyclerView to which this LayoutManager is added
     */
    @Override
    public void onAttachedToWindow(final RecyclerView view) {
        super.onAttachedToWindow(view);
        // A weak reference, so the manager does not keep a detached view alive.
        recyclerView = new WeakReference<RecyclerView>(view);
        // Starts from the count given at creation. If the view has no width yet, a layout listener
        // repeats this later.
        setSpanCount(computeSpanCount(columnCount));
    }

    /**
     * Called when the view is detached. Drop the reference to the RecyclerView.
     *
     * @param view The RecyclerView this LayoutManager is bound to
     * @param recycler The recycler to use for detachment
     */
    @Override
    public void onDetachedFromWindow(final RecyclerView view, final RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view,recycler);
        // Cleared so computeSpanCount returns the count unchanged while detached.
        recyclerView = new WeakReference<RecyclerView>(null);
    }



    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        // Keeps only the first count, the constructor's, so a recomputation never starts from a
        // count that an earlier one already grew.
        if (columnCount == 0) {
            columnCount = spanCount;
        }
    }

    /**
     * Compute the columns span count when a recycler view layout changes.
     * WRAP_CONTENT or MATCH_PARENT may not yet give an exact number of pixels
     * so setting spanCount for an item needs to be done in a listener once
     * the size is set. For large screens the ideal display depends on the
     * orientation (e.g. icons are wider but icons columns are fewer).
     *
     * @param spanCount existing span count to start the computation from
     * @return the number of columns to display, attempting to keep the icon size constant regardless of orientation
     */
    protected final int computeSpanCount(final int spanCount) {
        int result = spanCount;
        final RecyclerView rv = recyclerView.get();
        if (rv == null) {
            return result;
        }
        if (rv.getWidth() == 0) {
            // There was no layout at the time of this call - create
            // a listener that will get called after the first layout
            // happens to resize the display with the correct columns.
            rv.getViewTreeObserver().addOnGlobalLayoutListener(new RecyclerViewLayoutListener(rv));
            return result;
        }

        final Context context = rv.getContext();
        // Is this a screen big enough for landscape and portrait to be treated differently?
        if (ScreenUtils.isLargeScreen(context)) {
            // Tablet or higher resolution device
            // The objective is to set the column count so that the item size is
            // roughly the same between landscape and portrait mode.
            final int rv_width = rv.getWidth();
            // The target column width is the reference width split into the starting count.
            final int desired_item_width = ScreenUtils.getReferenceWidth(context) / spanCount;
            result = spanCount;
            int best_fit = Integer.MAX_VALUE;
            int last_diff = Integer.MAX_VALUE;
            // Tries spanCount to spanCount + 8 columns and keeps the one whose width is nearest
            // the target, never fewer than spanCount. Example: reference width 1200 and spanCount
            // 4 give a target of 300. On a 1920-pixel view, 5 columns differ by 84, 6 by 20 and 7
            // by 26, so the loop stops and returns 6.
            for (int i = 0; i < 9; i++) {
                final int numberOfColumns = spanCount + i;
                final int item_width = rv_width / numberOfColumns;
                final int diff = Math.abs(item_width - desired_item_width);
                if (diff < best_fit) {
                    best_fit = diff;
                    result = numberOfColumns;
                } else if (diff > last_diff) {
                    break;
                }
                last_diff = diff;

            }
        } else {
            // Phone or smaller
            // Smaller screens keep the starting count.
            result = spanCount;
        }
        return result;
    }

    /**
     * Recompute the span.
     */
    protected final class RecyclerViewLayoutListener
            implements ViewTreeObserver.OnGlobalLayoutListener {
        /**
         * the view to listen for a global layout on
         */
        private RecyclerView view;

        /**
         * Create a listener for the given view.
         *
         * @param rv the view this listener is set on
         */
        public RecyclerViewLayoutListener(final RecyclerView rv) {
            view = rv;
        }

        @SuppressWarnings("deprecation")
        @Override
        public final void onGlobalLayout() {
            // removeOnGlobalLayoutListener exists only from Jelly Bean (API 16); older releases
            // need the deprecated name.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            // The listener is removed first so it runs once per registration. It casts whatever
            // layout manager the view holds at that time.
            GridLayoutManager lm = (GridLayoutManager)view.getLayoutManager();
            lm.setSpanCount(computeSpanCount(columnCount));
        }
    }

}
