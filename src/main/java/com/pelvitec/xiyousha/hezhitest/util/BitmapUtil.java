/*
 * Converts a Bitmap to a Drawable through the context's resources, so its drawn size follows the
 * screen density rather than raw pixels.
 */
package com.pelvitec.xiyousha.hezhitest.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

public class BitmapUtil {
    /**
     * Wraps the bitmap in a drawable scaled for the context's screen density.
     */
    public static Drawable toDrawable(Context context, Bitmap bitmap) {
        return new BitmapDrawable(context.getResources(), bitmap);
    }
}
