package com.a.b;

import android.app.Activity;
import android.graphics.Color;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for the navigation drawer library's builder and drawer: a side panel over the
 * activity's content (header, the items in a list with id android.R.id.list, footer), opened by a
 * swipe from the start edge of the screen, and opened and closed by the toolbar's navigation
 * button. A click on an item closes the panel and goes to the listener. Building again replaces
 * the old panel.
 */
public class a_2 {

    /**
     * Click on a drawer item.
     */
    public interface a {
        void a(AdapterView<?> parent, View view, int position, long id, com.a.b.b.a.a drawerItem);
    }

    private static final String TAG = "com.a.b.drawer";

    private Activity activity;
    private Toolbar toolbar;
    private boolean toggle;
    private int header;
    private View footer;
    private a listener;
    private final List<com.a.b.b.a.a> items = new ArrayList<>();

    public a_2 a(Activity activity) {
        this.activity = activity;
        return this;
    }

    public a_2 a(Toolbar toolbar) {
        this.toolbar = toolbar;
        return this;
    }

    public a_2 a(boolean toggle) {
        this.toggle = toggle;
        return this;
    }

    public a_2 b(int header) {
        this.header = header;
        return this;
    }

    public a_2 a(View footer) {
        this.footer = footer;
        return this;
    }

    public a_2 a(a listener) {
        this.listener = listener;
        return this;
    }

    public a_2 a(com.a.b.b.a.a[] drawerItems) {
        items.addAll(Arrays.asList(drawerItems));
        return this;
    }

    // Builds the panel, closed, in place of an earlier one
    public a_2 a() {
        ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
        View old;
        while ((old = content.findViewWithTag(TAG)) != null) {
            ((ViewGroup) old.getParent()).removeView(old);
        }

        // a dimmed backdrop closes the panel when touched
        final FrameLayout overlay = new FrameLayout(activity);
        overlay.setTag(TAG);
        overlay.setBackgroundColor(0x66000000);
        overlay.setVisibility(View.GONE);
        overlay.setOnClickListener(v -> overlay.setVisibility(View.GONE));

        LinearLayout panel = new LinearLayout(activity);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setBackgroundColor(Color.WHITE);
        panel.setClickable(true);
        int width = (int) (280 * activity.getResources().getDisplayMetrics().density);
        overlay.addView(panel, new FrameLayout.LayoutParams(width, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.START));

        if (header != 0) {
            LayoutInflater.from(activity).inflate(header, panel, true);
        }
        ListView list = new ListView(activity);
        list.setId(android.R.id.list);
        list.setAdapter(new BaseAdapter() {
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
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                return items.get(position).makeView(activity);
            }
        });
        list.setOnItemClickListener((parent, view, position, id) -> {
            overlay.setVisibility(View.GONE);
            if (listener != null) {
                listener.a(parent, view, position, id, items.get(position));
            }
        });
        panel.addView(list, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        if (footer != null) {
            panel.addView(footer);
        }
        content.addView(overlay, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // a strip along the start edge: a finger dragged from it opens the panel
        View edge = new View(activity);
        edge.setTag(TAG);
        final float[] down = new float[1];
        final int slop = ViewConfiguration.get(activity).getScaledTouchSlop();
        edge.setOnTouchListener((v, event) -> {
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                down[0] = event.getRawX();
            } else if (event.getActionMasked() == MotionEvent.ACTION_MOVE && Math.abs(event.getRawX() - down[0]) > slop) {
                overlay.setVisibility(View.VISIBLE);
            }
            return true;
        });
        int edgeWidth = (int) (20 * activity.getResources().getDisplayMetrics().density);
        content.addView(edge, content.indexOfChild(overlay), new FrameLayout.LayoutParams(edgeWidth, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.START));

        if (toolbar != null) {
            if (toggle) {
                toolbar.setNavigationIcon(android.R.drawable.ic_menu_sort_by_size);
            }
            toolbar.setNavigationOnClickListener(v ->
                    overlay.setVisibility(overlay.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE));
        }
        return this;
    }
}
