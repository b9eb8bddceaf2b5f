/*
 * Screen that shows the user agreement layout on a DrawerActivity base, setting the content view
 * first and then the toolbar through setupToolbar.
 */
package com.ralnovan.vezuzerno.activity;

import android.os.Bundle;

import com.ralnovan.vezuzerno.R;
import com.ralnovan.vezuzerno.drawer.DrawerActivity;

/**
 * Shows the text of the user agreement.
 */
public class UserAgreementActivity extends DrawerActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_user_agreement);
        setupToolbar();
    }
}
