package com.ralnovan.vezuzerno.activity;

import android.os.Bundle;

import com.ralnovan.vezuzerno.R;
import com.ralnovan.vezuzerno.drawer.DrawerActivity;

/**
 * Shows the text of the consent to the processing of personal data.
 */
public class PersonDataActivity extends DrawerActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_person_data);
        setupToolbar();
    }
}
