package android.support.v7.app;

import android.app.ActionBar;

/**
 * Stand-in for the support library's ActionBar, over the framework action bar.
 */
public class a {

    private final ActionBar actionBar;

    a(ActionBar actionBar) {
        this.actionBar = actionBar;
    }

    // Shows the Up button
    public void a(boolean enabled) {
        actionBar.setDisplayHomeAsUpEnabled(enabled);
    }

    // Shows the built-in title
    public void b(boolean enabled) {
        actionBar.setDisplayShowTitleEnabled(enabled);
    }
}
