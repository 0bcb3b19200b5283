/*
 * Grid layout manager that fits its column count to the width of its RecyclerView. The count the
 * caller sets is kept as a base. On attach, calculateSpanCount tries the base and up to eight more
 * columns, picks the count whose tile width is closest to a reference tile width, and applies it.
 * If the view has no width yet, a one-shot layout listener repeats the calculation after the first
 * layout. Detaching drops the view reference, so later calculations return the base unchanged.
 */
package com.galbenia.song.kpop.icecream;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {
    /**
     * Held weakly and reset to an empty reference on detach. It starts empty, so any calculation
     * before attach returns the base count.
     */
    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<RecyclerView>(null);
    protected int spanCount;

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);

        // Recorded as the base that later recalculations start from. The counts they reach are
        // applied through super.setSpanCount, so they do not raise the base.
        this.spanCount = spanCount;
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);

        recyclerViewRef = new WeakReference<RecyclerView>(view);

        super.setSpanCount(calculateSpanCount(spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);

        recyclerViewRef = new WeakReference<RecyclerView>(null);
    }

    /**
     * Returns the base unchanged when no view is attached, when adaptive columns are off, or when
     * the width is still zero (after queueing a GlobalLayoutRefresher). Otherwise it scans from
     * the base to the base plus eight, keeps the count whose tile width is nearest goalWidth, and
     * stops once the gap starts growing. Example: base 2 and reference width 720 give a goal of
     * 360. At width 1080 the gaps are 180 for 2 columns, 0 for 3 and 90 for 4; 90 exceeds the
     * previous 0, so 3 is returned.
     */
    protected final int calculateSpanCount(int spanCount) {
        RecyclerView recyclerView = recyclerViewRef.get();

        if (recyclerView == null)
            return spanCount;

        boolean calculate;

        if (recyclerView.getWidth() == 0) {
            /*
            The RecyclerView has not been laid out yet.
            Recalculate once its width is known.
             */
            calculate = false;

            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new GlobalLayoutRefresher(recyclerView));

        } else {

            calculate = true;
        }

        if (calculate) {
            Context context = recyclerView.getContext();

            if (!DisplayUtils.useAdaptiveColumns(context)) {
                return spanCount;
            } else {
                int width = recyclerView.getWidth();

                int newCount = spanCount, tileWidth, best = Integer.MAX_VALUE,
                        prevBest = Integer.MAX_VALUE, wastedSpace;

                // The tile width the base count would give at the reference width.
                int goalWidth = (DisplayUtils.getReferenceWidth(context) / spanCount);

                for (int i = 0; i < 9; ++i) {
                    tileWidth = width / (spanCount + i);
                    wastedSpace = Math.abs(tileWidth - goalWidth);

                    if (wastedSpace < best) {
                        best = wastedSpace;
                        newCount = spanCount + i;
                    } else {
                        // Compared with the previous gap, not the best one, so a gap that merely
                        // ties keeps the scan going.
                        if (wastedSpace > prevBest) {
                            /*
                            The wasted space started to go up.
                            There's no point calculating for larger
                            spans.
                             */

                            return newCount;
                        }
                    }

                    prevBest = wastedSpace;
                }

                return newCount;
            }
        } else {
            return spanCount;
        }
    }

    /**
     * Removes itself on its first callback, so it recalculates once. If the width is still zero
     * then, calculateSpanCount queues a fresh listener.
     */
    protected final class GlobalLayoutRefresher implements ViewTreeObserver.OnGlobalLayoutListener {

        private RecyclerView recyclerView;

        public GlobalLayoutRefresher(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @SuppressWarnings("deprecation") // We use the new method when supported
        @SuppressLint("NewApi") // We check which build version we are using.
        @Override
        public final void onGlobalLayout() {
            // removeOnGlobalLayoutListener exists from Jelly Bean on; older releases offer only
            // the deprecated name.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }

            ColumnGridLayoutManager.super.setSpanCount(calculateSpanCount(spanCount));
        }
    }
}
