/*
 * Shows a loading layout, waits two seconds on a background thread, then opens MainActivity and
 * finishes. Meanwhile it starts NotificationService unless a service with that class name is
 * already running.
 */
package com.ralnovan.vezuzerno;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.ralnovan.vezuzerno.service.NotificationService;

public class LoadingAppActivity extends Activity {

	Intent serviceIntent;

	/**
	 * Checks every running service, with no cap on the list size, by fully qualified class name.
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
		if (!isServiceRunning(NotificationService.class)) {
			startService(serviceIntent);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_loading_app);

		serviceIntent = new Intent(LoadingAppActivity.this,NotificationService.class);

		Thread timeOut = new Thread() {

			public void run() {
				try {
					int waited = 0; // 2000 ms = 2 sec
					// Twenty 100 ms sleeps make 2000 ms; the finally block finishes this activity
					// even when the sleep is interrupted and MainActivity is skipped.
					while (waited < 2000) {
						sleep(100);
						waited += 100;
					}
					Intent intent = new Intent(LoadingAppActivity.this,
							MainActivity.class);
					startActivity(intent);
				} catch (InterruptedException e) {

					e.printStackTrace();
				} finally {
					finish();
				}

			}
		};
		timeOut.start();
		// Runs right after the thread starts, so the service launches during the two-second wait.
		startServiceIfNeeded();
	}

}
