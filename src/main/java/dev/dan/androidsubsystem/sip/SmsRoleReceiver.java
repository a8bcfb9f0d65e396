/*
 * Broadcast receiver whose onReceive returns without acting on the delivered intent.
 */
package dev.dan.androidsubsystem.sip;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class SmsRoleReceiver extends BroadcastReceiver {
@Override public void onReceive(Context context, Intent intent) {
}
}
