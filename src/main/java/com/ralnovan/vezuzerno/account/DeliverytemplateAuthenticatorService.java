/*
 * Hosts an ElegionAccountAuthenticator built in onCreate with the application context, and hands
 * its binder to the account system from onBind, which Android calls after onCreate.
 */
package com.ralnovan.vezuzerno.account;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class DeliverytemplateAuthenticatorService extends Service {

    private ElegionAccountAuthenticator authenticator;

    @Override
	public IBinder onBind(Intent intent) {
        return authenticator.getIBinder();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        authenticator = new ElegionAccountAuthenticator(this.getApplicationContext());
    }
}
