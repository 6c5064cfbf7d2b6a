package com.pelvitec.xiyousha.hezhitest.gallery;

import android.content.Context;
import android.widget.GridView;

public class FixedGridView extends GridView {


    public FixedGridView(Context context) {
        super(context);
    }

    /**
     * The size is shifted right by 2 because a MeasureSpec keeps its mode in the top two bits.
     */
    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Let the grid take its full height so it can live inside a scrolling parent
        int expandSpec = MeasureSpec.makeMeasureSpec(
                Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
        super.onMeasure(widthMeasureSpec, expandSpec);

    }


}
