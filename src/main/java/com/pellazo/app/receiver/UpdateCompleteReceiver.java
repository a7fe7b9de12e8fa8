/*
 * Listens for broadcasts and, when the extra complete_status equals "0000", has MainActivity clear
 * its React host and recreate itself.
 */
package com.pellazo.app.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.pellazo.mba.MainActivity;

public class UpdateCompleteReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {

        String complete_status = intent.getStringExtra("complete_status");
        // A missing extra or any other value leaves the app as it is.
        if(complete_status != null && "0000".equals(complete_status)){
            MainActivity.reCreateApp();
        }

    }
}
