/*
 * Backs BitmapGallery: each position shows one Bitmap from the items list in an ImageView that is
 * sized square from the owner's itemSize. Recycled views are reused, and every getView call builds
 * a fresh Drawable from the bitmap through BitmapUtil.
 */
package com.pelvitec.xiyousha.hezhitest.gallery;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

import com.pelvitec.xiyousha.hezhitest.util.BitmapUtil;

import java.util.ArrayList;
import java.util.List;

class BitmapAdapter extends BaseAdapter {
    /**
     * Supplies the context and the itemSize each new ImageView uses.
     */
    final BitmapGallery owner;

    public BitmapAdapter(BitmapGallery gallery) {
        this.owner = gallery;
    }

    /**
     * Starts empty, so getCount is 0 until setItems. getView casts each entry to Bitmap, so an
     * entry of any other type throws ClassCastException.
     */
    private List items = new ArrayList();


    public List getItems() {
        return items;
    }

    /**
     * Keeps the list passed in, not a copy, and notifies the gallery so that it lays itself out
     * again.
     */
    public void setItems(List aItems) {
        items = aItems;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position serves as the id, so ids are not stable when items move.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup container) {
        View v;
        if (convertView != null) {
            v = convertView;
        } else {
            // A new ImageView is built only when there is no recycled view, and it takes its width
            // and height from itemSize at that point.
            ImageView imageView = new ImageView(owner.getContext());
            imageView.setAdjustViewBounds(true);
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            imageView.setLayoutParams(new Gallery.LayoutParams(owner.itemSize, owner.itemSize));
            v = imageView;
        }

        Bitmap bitmap = (Bitmap) items.get(position);
        // A new Drawable is made on every call, including for a recycled view.
        Drawable drawable = BitmapUtil.toDrawable(owner.getContext(), bitmap);

        ((ImageView) v).setImageDrawable(drawable);
        return v;
    }

}
