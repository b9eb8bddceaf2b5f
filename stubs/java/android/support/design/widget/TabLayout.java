package android.support.design.widget;

import android.content.Context;
import android.support.v4.app.q;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the design library's TabLayout: one tab per page of a ViewPager; a click on a tab
 * shows its page, the selected tab is drawn opaque.
 */
public class TabLayout extends LinearLayout {

    private ViewPager pager;
    private q shownAdapter;
    private final List<Tab> tabs = new ArrayList<>();

    public TabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setupWithViewPager(ViewPager viewPager) {
        pager = viewPager;
        pager.addListener(this::update);
        update();
    }

    public Tab a(int index) {
        return tabs.get(index);
    }

    // Makes the tabs again when the adapter changed, then marks the current one
    private void update() {
        q adapter = pager.getAdapter();
        if (adapter != shownAdapter) {
            shownAdapter = adapter;
            removeAllViews();
            tabs.clear();
            for (int i = 0; adapter != null && i < adapter.b(); i++) {
                tabs.add(new Tab(i, adapter.c(i)));
            }
        }
        for (int i = 0; i < tabs.size(); i++) {
            boolean selected = i == pager.getCurrentItem();
            tabs.get(i).view.setSelected(selected);
            tabs.get(i).view.setAlpha(selected ? 1f : 0.5f);
        }
    }

    public class Tab {

        private final TextView view;

        Tab(final int index, CharSequence title) {
            view = new TextView(getContext());
            view.setText(title);
            view.setGravity(Gravity.CENTER);
            view.setOnClickListener(v -> pager.setCurrentItem(index));
            addView(view, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        }

        // Sets the tab's icon
        public Tab c(int icon) {
            view.setCompoundDrawablesWithIntrinsicBounds(0, icon, 0, 0);
            return this;
        }
    }
}
