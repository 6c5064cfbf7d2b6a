/*
 * Tests BitmapGallery and FixedGridView under Robolectric. setUp builds a gallery with three 50×50
 * bitmaps in a 300×100 content area and runs the main looper so layout completes. Tests then read
 * the child ImageViews, draw onto a recording canvas to find indicator positions, and drive flings
 * frame by frame on the main looper; the last test checks that a grid inside a ScrollView measures
 * to the height of all its rows.
 */
package com.pelvitec.xiyousha.hezhitest.gallery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ScrollView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GalleryTest {
    private Activity activity;
    private BitmapGallery gallery;
    private final List<Bitmap> items = new ArrayList<>();

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        gallery = new BitmapGallery(activity, 50);
        for (int i = 0; i < 3; i++) {
            items.add(bitmap(50, 50));
        }
        gallery.setItems(items);
        activity.setContentView(gallery, new ViewGroup.LayoutParams(300, 100));
        // Layout work is posted, so the main looper must run before the children exist.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Bitmap bitmap(int width, int height) {
        return Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
    }

    private Bitmap shown(int position) {
        // Each child must be an ImageView laid out at 50×50 whose drawable is a BitmapDrawable.
        ImageView view = (ImageView) gallery.getChildAt(position);
        assertEquals(Arrays.asList(50, 50), Arrays.asList(view.getWidth(), view.getHeight()));
        return ((BitmapDrawable) view.getDrawable()).getBitmap();
    }

    @Test
    public void showsEachBitmapAndReplacesOne() {
        assertEquals(3, gallery.getChildCount());
        for (int i = 0; i < 3; i++) {
            assertSame(items.get(i), shown(i));
        }

        Bitmap replacement = bitmap(50, 50);
        gallery.setItemBitmap(replacement, 1);
        // The replacement shows only after the looper runs, and it must be the same bitmap object.
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(replacement, shown(1));
    }

    /**
     * Records where bitmaps other than the items are drawn: the indicators.
     */
    private class IndicatorCanvas extends Canvas {
        final List<Object> drawn = new ArrayList<>();

        IndicatorCanvas() {
            // Backed by a 300×100 bitmap, the gallery's size, so drawing has a real target.
            super(bitmap(300, 100));
        }

        @Override
        public void drawBitmap(Bitmap bitmap, float left, float top, Paint paint) {
            // Item bitmaps are skipped, leaving only indicator draws with their top-left corners.
            if (!items.contains(bitmap)) {
                drawn.add(Arrays.asList(bitmap, left, top));
            }
        }
    }

    private List<Object> drawIndicators() {
        IndicatorCanvas canvas = new IndicatorCanvas();
        gallery.draw(canvas);
        return canvas.drawn;
    }

    @Test
    public void paintsOneIndicatorPerItemOnceBitmapsAreSet() {
        // No indicator is drawn before setIndicatorBitmaps is called.
        assertEquals(Collections.emptyList(), drawIndicators());

        Bitmap normal = bitmap(20, 10);
        Bitmap selected = bitmap(20, 10);
        gallery.setIndicatorBitmaps(normal, selected);
        // (300 - 3 * 20 - 2 * 10) / 2 = 110, 10 above the bottom edge.
        assertEquals(Arrays.asList(Arrays.asList(selected, 110f, 80f), Arrays.asList(normal, 140f, 80f),
                Arrays.asList(normal, 170f, 80f)), drawIndicators());

        // With no items no indicator is drawn, though the indicator bitmaps stay set.
        gallery.setItems(new ArrayList());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Collections.emptyList(), drawIndicators());
    }

    private void fling(float fromX, float toX) {
        // The events are 10 ms apart and the velocity is the distance times 1000, e.g. -200000 for
        // a 200-pixel swipe to the left.
        MotionEvent down = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, fromX, 50, 0);
        MotionEvent up = MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, toX, 50, 0);
        gallery.onFling(down, up, (toX - fromX) * 1000, 0);
        // The scroll posts itself again at once, so the clock is moved on between its frames.
        for (int frame = 0; frame < 100; frame++) {
            // Each frame moves the clock 20 ms on and runs one queued task, 100 frames in all.
            SystemClock.setCurrentTimeMillis(SystemClock.uptimeMillis() + 20);
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
    }

    @Test
    public void eachFlingMovesOneItem() {
        // A right-to-left fling selects the next item and a left-to-right one the previous, one
        // item per fling despite the large velocity.
        fling(250, 50);
        assertEquals(1, gallery.getSelectedItemPosition());
        fling(250, 50);
        assertEquals(2, gallery.getSelectedItemPosition());
        fling(50, 250);
        assertEquals(1, gallery.getSelectedItemPosition());
    }

    @Test
    public void fixedGridViewTakesHeightOfAllRowsInScrollView() {
        FixedGridView grid = new FixedGridView(activity);
        grid.setNumColumns(2);
        grid.setAdapter(new BaseAdapter() {
            @Override
            public int getCount() {
                return 9;
            }

            @Override
            public Object getItem(int position) {
                return position;
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = new View(activity);
                view.setLayoutParams(new AbsListView.LayoutParams(100, 40));
                return view;
            }
        });
        ScrollView scroll = new ScrollView(activity);
        // A ScrollView measures its child with no height limit, the case the grid has to handle.
        scroll.addView(grid);
        activity.setContentView(scroll, new ViewGroup.LayoutParams(200, 100));
        shadowOf(Looper.getMainLooper()).idle();

        // Nine 40-pixel items in two columns make five rows, the last half full, so the grid must
        // be 200 pixels tall, twice the ScrollView's height.
        assertEquals(5 * 40, grid.getMeasuredHeight());
    }
}
