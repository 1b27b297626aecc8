/*
 * Logs each broadcast it receives and, unless the action is BOOT_COMPLETED, asks the system to
 * stop ViPER4AndroidService; on boot it does nothing else.
 */
package com.torrenor.viperfx.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.torrenor.viperfx.service.ViPER4AndroidService;

import java.util.Objects;

public final class BootCompletedReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, final Intent intent) {
        // Logged for every broadcast, before the action is checked.
        Log.i("BootCompletedReceiver", "BootCompleted received");
        // Any broadcast other than BOOT_COMPLETED stops the service
        if (!Objects.equals(
                intent != null ? intent.getAction() : null, "android.intent.action.BOOT_COMPLETED")) {
            // A null intent gives a null action, which fails the equality check and so also
            // reaches this stop path.
            final Intent serviceIntent = new Intent(context, ViPER4AndroidService.class);
            if (context != null) {
                context.stopService(serviceIntent);
            }
        }
    }
}
