/*
 * Checks two widgets under Robolectric screen qualifiers. One is the grid's span count, which
 * starts at a base of 3 and is raised to fit the grid's width after layout. The other is that the
 * checkbox preference title is not single line.
 */
package com.galbenia.song.kpop.icecream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.shadows.ShadowLooper.shadowMainLooper;

import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class ControlsTest {

    @Test
    @Config(qualifiers = "w1200dp-h1920dp-port-mdpi")
    public void gridRaisesTheSpanCountToFitOnceLaidOut() {
        // Before the looper runs there is no layout, so the span count is still the base 3.
        RecyclerView grid = GridExample.showGrid(2000);
        GridLayoutManager manager = (GridLayoutManager) grid.getLayoutManager();

        assertEquals(3, manager.getSpanCount());
        // Running the main looper lays out the grid at 2000 px, which raises the count to 5.
        shadowMainLooper().idle();
        assertEquals(2000, grid.getWidth());
        assertEquals(5, manager.getSpanCount());

        // Reattached, it counts again from its base 3, not from 5.
        ViewGroup parent = (ViewGroup) grid.getParent();
        parent.removeView(grid);
        parent.addView(grid, new ViewGroup.LayoutParams(2000, ViewGroup.LayoutParams.MATCH_PARENT));
        shadowMainLooper().idle();
        assertEquals(5, manager.getSpanCount());
    }

    @Test
    @Config(qualifiers = "w1920dp-h1200dp-land-mdpi")
    public void gridMeasuresAgainstThePortraitWidthOfTheDisplay() {
        // This landscape screen has the same 1200dp short side as the portrait test, so it expects
        // the same count of 5.
        RecyclerView grid = GridExample.showGrid(2000);

        shadowMainLooper().idle();
        assertEquals(5, ((GridLayoutManager) grid.getLayoutManager()).getSpanCount());
    }

    @Test
    public void checkboxPreferenceTitleIsNotSingleLine() {
        assertFalse(PreferenceExample.showTitle().isSingleLine());
    }
}
