/*
 * Turns off the LauncherActivity entry of this app through the package manager whenever a
 * broadcast with the disable-theme-launcher action arrives, and exposes the same switch as a
 * static helper that can also turn it back on.
 */
package com.telrozo.room.noregistration;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

public class DisableLauncherReceiver extends BroadcastReceiver {
    public static final String ACTION_DISABLE_THEME_LAUNCHER =
            "seven.nujoom.chatib.live.chat.ACTION_DISABLE_THEME_LAUNCHER";

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // Any other action is ignored, so this receiver only ever disables the component and never
        // re-enables it.
        if (ACTION_DISABLE_THEME_LAUNCHER.equals(action)) {
            changeComponentState(context, false);
        }
    }


    public static void changeComponentState(Context ctx, boolean enable) {
        // true maps to ENABLED and false to DISABLED; DONT_KILL_APP lets the change apply without
        // stopping the running process.
        int enableState = enable ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DISABLED;

        PackageManager pm = ctx.getPackageManager();
        ComponentName launcher = new ComponentName(ctx, LauncherActivity.class);
        pm.setComponentEnabledSetting(launcher, enableState, PackageManager.DONT_KILL_APP);
    }
}
