/*
 * Receives broadcasts but does nothing with them, because onReceive ignores every intent it gets.
 */
package com.pritavo.mainController;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class myReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
