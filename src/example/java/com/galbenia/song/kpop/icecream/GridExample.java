package com.galbenia.song.kpop.icecream;

import static org.robolectric.shadows.ShadowLooper.shadowMainLooper;

import android.app.Activity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Example of ColumnGridLayoutManager on a screen, under Robolectric: a grid of base 3 columns on a
 * display 1200 px wide in portrait, laid out 2000 px and 1200 px wide.
 *
 *   mvn -q test -Dtest=GridExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@Config(qualifiers = "w1200dp-h1920dp-port-mdpi")
@RunWith(RobolectricTestRunner.class)
public class GridExample {

    /**
     * A grid of base 3 columns, as a screen's content view of the given width; not laid out yet.
     */
    static RecyclerView showGrid(int width) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView grid = new RecyclerView(activity);

        grid.setLayoutManager(new ColumnGridLayoutManager(activity, 3));
        activity.setContentView(grid, new ViewGroup.LayoutParams(width, ViewGroup.LayoutParams.MATCH_PARENT));

        return grid;
    }

    @Test
    public void run() {
        for (int width : new int[] {2000, 1200}) {
            RecyclerView grid = showGrid(width);

            shadowMainLooper().idle();

            System.out.println("grid " + grid.getWidth() + " px wide: span count "
                               + ((GridLayoutManager) grid.getLayoutManager()).getSpanCount());
        }
    }
}
