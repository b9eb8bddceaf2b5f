package android.support.v4.app;

import android.view.ViewGroup;

/**
 * Stand-in for the support library's FragmentPagerAdapter: page i is the fragment a(i), added to
 * the activity's fragment manager inside the page container of the ViewPager.
 */
public abstract class q {

    private final m fragmentManager;

    public q(m fragmentManager) {
        this.fragmentManager = fragmentManager;
    }

    public abstract h a(int position);

    public abstract int b();

    public CharSequence c(int position) {
        return null;
    }

    // Puts the fragment of the page into its container
    public void instantiateItem(ViewGroup container, int position) {
        fragmentManager.manager.beginTransaction()
                .add(container.getId(), a(position))
                .commitNowAllowingStateLoss();
    }
}
