package android.support.v4.app;

import android.app.Fragment;
import android.app.FragmentManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the support library's FragmentManager: the activity's framework fragment manager.
 */
public class m {

    final FragmentManager manager;

    public m(FragmentManager manager) {
        this.manager = manager;
    }

    // The h fragments added now, never null
    public List<h> c() {
        List<h> list = new ArrayList<>();
        for (Fragment fragment : manager.getFragments()) {
            if (fragment instanceof h) {
                list.add((h) fragment);
            }
        }
        return list;
    }
}
