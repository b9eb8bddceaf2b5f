package com.ralnovan.vezuzerno;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The program's start under Robolectric, its host: the launcher splash, then the screen its Intent
 * opens, printed. Run by the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() {
        TestSupport.context();
        Activity splash = Robolectric.buildActivity(LoadingAppActivity.class).setup().get();
        Intent service = shadowOf(splash).getNextStartedService();
        System.out.println("Service started by the app: " + (service == null ? "none" : service.getComponent().getClassName()));

        // the splash opens the next screen from its own timer thread after 2 s
        Intent[] next = new Intent[1];
        TestSupport.waitUntil(() -> (next[0] = shadowOf(splash).getNextStartedActivity()) != null);
        Activity main = Robolectric.buildActivity(MainActivity.class, next[0]).setup().visible().get();
        System.out.println("Screen: " + main.getClass().getSimpleName());
        print(main.findViewById(android.R.id.content), "");

        ListView drawer = TestSupport.drawerList(main);
        System.out.println("Side drawer:");
        for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
            print(drawer.getAdapter().getView(i, null, drawer), "  ");
        }
    }

    // the visible texts, in screen order; the closed drawer is printed on its own
    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE || view instanceof ListView) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent);
            }
        }
    }
}
