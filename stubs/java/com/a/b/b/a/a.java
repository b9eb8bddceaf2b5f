package com.a.b.b.a;

import android.content.Context;
import android.view.View;

/**
 * Stand-in for the navigation drawer library's drawer item interface.
 */
public interface a {

    // The item's identifier
    int f();

    // The row that shows the item in the drawer
    View makeView(Context context);
}
