/*
 * On a received broadcast, asks CompanionStorage to schedule reminders, then redraws every placed
 * companion widget with the current content.
 */
package com.echo.personaldata;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import unnamed.CompanionStorage;

public class CompanionBootReceiver extends BroadcastReceiver {
    @Override
    public final void onReceive(Context context, Intent intent) {
        CompanionStorage.scheduleReminders(context);
        EchoCompanionWidgetProvider.refreshWidgets(context);
    }
}
