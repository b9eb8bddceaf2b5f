/*
 * Sets a ListView's height to the summed measured heights of all its adapter rows plus dividers.
 */
package com.ralnovan.vezuzerno.drawer;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

public class ListViewUtils {

    public static void fitListViewHeight(ListView lv) {
        ListAdapter adapter = lv.getAdapter();
        if (adapter == null) {
            return;
        }
        int width;

        width = View.MeasureSpec.makeMeasureSpec(lv.getWidth(), View.MeasureSpec.AT_MOST);
        int totalHeight = 0;
        for (int i=0; i< adapter.getCount(); i++){
            // Each row is built fresh and measured at most the list's current width, with
            // unbounded height.
            View childView = adapter.getView(i, null, lv);
            childView.measure(width, View.MeasureSpec.UNSPECIFIED);
            totalHeight += childView.getMeasuredHeight();
        }

        ViewGroup.LayoutParams params = lv.getLayoutParams();
        // For example, 3 rows of 40 px with 2 px dividers give 120 + 2*2 = 124; zero rows give 0.
        params.height = totalHeight + (lv.getDividerHeight() * Math.max(adapter.getCount() - 1, 0));
        lv.setLayoutParams(params);
        lv.requestLayout();
    }

}
