/*
 * Checks that ColumnGridLayoutManager, built for 4 columns, switches to 6 columns when a large
 * screen's view is 1920 wide and keeps its 4 otherwise. Each test puts a RecyclerView of a set
 * width into a Robolectric activity, lets the main looper lay it out and reads the span count;
 * with the mdpi qualifier one dp is one pixel, so the qualifier widths match the pixel widths.
 */
package com.mivira.musik80;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class ColumnGridLayoutManagerTest {
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final RecyclerView view = new RecyclerView(activity);

    /**
     * Shows a grid of the given width, its layout manager set before the view has a width.
     */
    private ColumnGridLayoutManager show(int width) {
        // The manager is attached before any layout pass, so the view has no width yet when the
        // manager first sees it.
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(activity, 4);
        view.setLayoutManager(manager);
        activity.setContentView(view, new FrameLayout.LayoutParams(width, 400));
        // Idling the main looper runs the pending layout pass that gives the view its width.
        shadowOf(Looper.getMainLooper()).idle();
        // Guards the premise of every span check below: the view really got the requested width.
        assertEquals(width, view.getWidth());
        return manager;
    }

    @Test
    @Config(qualifiers = "w1920dp-h1200dp-xlarge-land-mdpi")
    public void largeLandscapeScreenGetsTheColumnsNearestTheReferenceWidth() {
        ColumnGridLayoutManager manager = show(1920);
        assertEquals(6, manager.getSpanCount());
        // Detaching and attaching the same manager again must leave the count at 6 rather than
        // fall back to the 4 it was built with.
        view.setLayoutManager(null);
        view.setLayoutManager(manager);
        assertEquals(6, manager.getSpanCount());
    }

    @Test
    @Config(qualifiers = "w1200dp-h1920dp-xlarge-port-mdpi")
    public void largePortraitScreenKeepsItsCountAlsoForAViewWithAWidth() {
        assertEquals(4, show(1200).getSpanCount());
        // A fresh manager on a view already laid out 1920 wide gets 6 columns, so the width at
        // attach time decides, not only the screen qualifier.
        ColumnGridLayoutManager wide = new ColumnGridLayoutManager(activity, 4);
        view.layout(0, 0, 1920, 400);
        view.setLayoutManager(wide);
        assertEquals(6, wide.getSpanCount());
    }

    @Test
    @Config(qualifiers = "w640dp-h360dp-normal-land-mdpi")
    public void smallerScreenKeepsTheGivenCount() {
        // A normal-size screen keeps the given count even in landscape.
        assertEquals(4, show(640).getSpanCount());
    }
}
