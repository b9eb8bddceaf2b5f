/*
 * Main screen built on the drawer base class. On creation it sets up the toolbar and drawer views,
 * hides the home-up arrow and starts NotificationService if no service with that class name is
 * running.
 */
package com.ralnovan.vezuzerno;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;

import com.ralnovan.vezuzerno.drawer.DrawerActivity;
import com.ralnovan.vezuzerno.service.NotificationService;

public class MainActivity extends DrawerActivity{
	
	Intent serviceIntent;

	/**
	 * Same lookup as on the loading screen: every running service, uncapped, compared by fully
	 * qualified class name.
	 */
	private boolean isServiceRunning(Class<?> serviceClass) {
		ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		for (ActivityManager.RunningServiceInfo service : manager
				.getRunningServices(Integer.MAX_VALUE)) {
			if (serviceClass.getName().equals(service.service.getClassName())) {
				return true;
			}
		}
		return false;
	}

	public void startServiceIfNeeded() {
		// Any exception from the lookup or the start is logged at info level, so onCreate carries
		// on.
		try {
			if (!isServiceRunning(NotificationService.class)) {
				startService(serviceIntent);
			}
		} catch (Exception e) {
			Log.i("Error start Service", e.getMessage());
		}
	}

	@Override
    protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		// Must be set before startServiceIfNeeded runs, because that call starts the service with this
		// intent.
		serviceIntent = new Intent(this, NotificationService.class);
		setupToolbar();
		initViews(1);
		getSupportActionBar().setDisplayHomeAsUpEnabled(false);	
		startServiceIfNeeded();
	}

	/**
	 * Returns true without adding any items to the menu.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		return true;
	}

}
