/*
 * A Gallery of bitmaps that draws a row of indicator bitmaps over itself after its normal drawing
 * and turns any fling into a one-item step. Items pass through a BitmapAdapter, and setItemBitmap
 * replaces one of them in place. Indicators appear only after setIndicatorBitmaps has supplied
 * both bitmaps and the adapter holds at least one item.
 */
package com.pelvitec.xiyousha.hezhitest.gallery;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.Gallery;

import java.util.List;

public class BitmapGallery extends Gallery {
    /**
     * WRAP_CONTENT unless the two-argument constructor gives a size. The adapter uses it as both
     * the width and the height of each new item view.
     */
    int itemSize = LayoutParams.WRAP_CONTENT;

    public BitmapGallery(Context ctx, int size) {
        super(ctx, null);
        itemSize = size;
        setAdapter(new BitmapAdapter(this));
    }

    public BitmapGallery(Context ctx) {
        super(ctx, null);
        setAdapter(new BitmapAdapter(this));
    }


    private void drawIndicators(Canvas canvas) {
        int indicatorsCount = getAdapter().getCount();

        if (indicatorsCount > 0 && normalBitmap != null && selectedBitmap != null) {
            // Every slot is spaced by the normal bitmap's size, and the selected bitmap is drawn
            // at the same positions.
            int itemH = normalBitmap.getHeight();
            int itemW = normalBitmap.getWidth();
            // Example: width 480, 5 indicators 20 wide and a space of 10 give startX
            // (480-100-40)/2 = 170, so the slots start at 170, 200, 230, 260 and 290 and leave 170
            // on each side.
            int space = 10;
            // With no selection this is INVALID_POSITION (-1), so every slot uses the normal
            // bitmap.
            int selectedItem = getSelectedItemPosition();

            // Indicators are centered horizontally and drawn above the bottom edge
            int startX = (getWidth() - indicatorsCount * itemW
                    - (indicatorsCount - 1) * space) / 2;
            // With height 300 and itemH 20 the row starts at 270, so its bottom lies space pixels
            // above the view's bottom.
            int startY = (getHeight() - itemH) - space;
            for (int i = 0; i < indicatorsCount; i++) {
                if (i != selectedItem) {
                    canvas.drawBitmap(normalBitmap, startX, startY, null);
                } else {
                    canvas.drawBitmap(selectedBitmap, startX, startY, null);
                }

                startX = startX + itemW + space;
            }


        }
    }

    @Override
    public void draw(Canvas canvas) {
        // Drawing after super puts the indicators on top of the child views.
        super.draw(canvas);
        drawIndicators(canvas);
    }

    private Bitmap normalBitmap;
    private Bitmap selectedBitmap;

    public void setItemBitmap(Bitmap bitmap, int position) {
        BitmapAdapter adapter = (BitmapAdapter) getAdapter();
        // position must already exist: List.set cannot append, and it throws
        // IndexOutOfBoundsException outside the list.
        adapter.getItems().set(position, bitmap);
        adapter.notifyDataSetChanged();
    }


    public void setIndicatorBitmaps(Bitmap normal, Bitmap selected) {
        normalBitmap = normal;
        selectedBitmap = selected;
        // Both arguments must be non-null. A high density (240) makes the canvas scale the
        // bitmaps against its own density when it draws them.
        normalBitmap.setDensity(DisplayMetrics.DENSITY_HIGH);
        selectedBitmap.setDensity(DisplayMetrics.DENSITY_HIGH);
    }

    public void setItems(List items) {
        ((BitmapAdapter) getAdapter()).setItems(items);
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {

        int key;
        // Any fling moves exactly one item, however fast. It is replayed as a DPAD key press, and
        // super.onFling is not called, so the base fling scrolling never runs.
        if (isRightFling(e1, e2)) {
            key = KeyEvent.KEYCODE_DPAD_LEFT;
        } else {
            key = KeyEvent.KEYCODE_DPAD_RIGHT;
        }

        onKeyDown(key, null);

        // Returning true consumes the gesture.
        return true;
    }

    private boolean isRightFling(MotionEvent e1, MotionEvent e2) {
        // Example: a finger moving from x 300 to x 100 is not a right fling, so DPAD_RIGHT moves
        // to the next item.
        return e2.getX() > e1.getX();
    }


}
