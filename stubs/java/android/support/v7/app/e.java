package android.support.v7.app;

import android.app.ActionBar;
import android.app.Activity;
import android.support.v4.app.m;
import android.support.v7.widget.Toolbar;

/**
 * Stand-in for the support library's AppCompatActivity: a framework activity that uses the
 * Toolbar as its action bar.
 */
public class e extends Activity {

    private m fragmentManager;

    // Makes the toolbar the action bar
    public void a(Toolbar toolbar) {
        setActionBar(toolbar);
    }

    public void setSupportActionBar(Toolbar toolbar) {
        a(toolbar);
    }

    // The action bar, or null when none is set
    public a h() {
        ActionBar actionBar = getActionBar();
        return actionBar == null ? null : new a(actionBar);
    }

    public m f() {
        if (fragmentManager == null) {
            fragmentManager = new m(getFragmentManager());
        }
        return fragmentManager;
    }
}
