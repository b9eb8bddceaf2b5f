package android.support.v4.app;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Stand-in for the support library's Fragment: a framework fragment whose callbacks go to the
 * obfuscated hooks a(..).
 */
public class h extends Fragment {

    // onCreate hook
    public void a(Bundle savedInstanceState) {
    }

    // onCreateView hook: the returned view becomes the fragment's view
    public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return null;
    }

    // onViewCreated hook
    public void a(View view, Bundle savedInstanceState) {
    }

    // onActivityResult hook
    public void a(int requestCode, int resultCode, Intent data) {
    }

    public Activity l() {
        return getActivity();
    }

    public View t() {
        return getView();
    }

    public void a(Intent intent) {
        startActivity(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        a(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return a(inflater, container, savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        a(view, savedInstanceState);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        a(requestCode, resultCode, data);
    }
}
