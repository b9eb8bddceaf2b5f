package com.a.b.b;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.TextView;

/**
 * Stand-in for the navigation drawer library's primary drawer item: a name, an icon and an
 * identifier.
 */
public class a_2 implements com.a.b.b.a.b {

    private int name;
    private Drawable icon;
    private int identifier;

    public a_2 b(int name) {
        this.name = name;
        return this;
    }

    public a_2 a(Drawable icon) {
        this.icon = icon;
        return this;
    }

    public a_2 a(int identifier) {
        this.identifier = identifier;
        return this;
    }

    @Override
    public int f() {
        return identifier;
    }

    // The name with the icon before it
    @Override
    public View makeView(Context context) {
        int padding = (int) (16 * context.getResources().getDisplayMetrics().density);
        TextView view = new TextView(context);
        view.setText(name);
        view.setTextSize(16);
        view.setPadding(padding, padding, padding, padding);
        view.setCompoundDrawablePadding(padding);
        view.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
        return view;
    }
}
