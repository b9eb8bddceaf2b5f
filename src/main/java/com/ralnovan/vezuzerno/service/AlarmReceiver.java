/*
 * Forwards an alarm broadcast's extras unchanged to SendNotificationService, which builds and
 * posts the notifications; any exception during the start is swallowed.
 */
package com.ralnovan.vezuzerno.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class AlarmReceiver  extends BroadcastReceiver {
    Context context;

    public AlarmReceiver() {
    }

    public void onReceive(Context context, Intent intent) {
        try {
            this.context = context;
            Bundle bundle = intent.getExtras();
            Intent notifyService = new Intent(this.context, SendNotificationService.class);
            notifyService.putExtras(bundle);
            this.context.startService(notifyService);
        } catch (Exception exception) {
        }
    }
}
