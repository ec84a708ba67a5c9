/*
 * Acts as a gateway screen for a theme package that depends on the app named by PKG_APPLOCK. If
 * that app is installed, it broadcasts the disable action, opens the app's main activity and
 * closes. Otherwise it shows a dialog linking to the store page. It then listens for package
 * installs and for the finish action. When the awaited package arrives, it may broadcast a startup
 * request carrying this package's name, label and a minimum version, then closes. onDestroy
 * unregisters the listener.
 */
package com.telrozo.room.noregistration;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.domobile.frame.ui.CustomDialog;

public class LauncherActivity extends Activity {
    public static final String PKG_THEME_PREFIX = "com.domobile.aut.";
    public static final String PKG_APPLOCK = "seven.nujoom.chatib.live.chat";
    public static final String PLAY_STORE = "https://play.google.com/store/apps/details?id=";
    public static final String ACTION_DISABLE_THEME_LAUNCHER = "seven.nujoom.chatib.live.chat.ACTION_DISABLE_THEME_LAUNCHER";
    public static final String ACTION_STARTUP_THEME = "seven.nujoom.chatib.live.chat.ACTION_STARTUP_THEME";
    public static final String ACTION_FINISH_LAUNCHER = "com.domobile.aut.ACTION_FINISH_LAUNCHER";
    public static final String EXTRA_THEME_PKGNAME = "seven.nujoom.chatib.live.chat.EXTRA_THEME_PKGNAME";
    public static final String EXTRA_THEME_APPNAME = "seven.nujoom.chatib.live.chat.EXTRA_THEME_APPNAME";
    public static final String EXTRA_APPLOCK_VERSION = "seven.nujoom.chatib.live.chat.EXTRA_APPLOCK_VERSION";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // This is sent before this instance registers its own receiver, so it closes other
        // launcher instances still waiting but not this one.
        sendBroadcast(new Intent(ACTION_FINISH_LAUNCHER));

        if ( isAppInstalled(LauncherActivity.this, PKG_APPLOCK) ) {
            // DisableLauncherReceiver reacts to this action by disabling this activity's
            // component.
            sendBroadcast(new Intent(ACTION_DISABLE_THEME_LAUNCHER));
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setClassName(PKG_APPLOCK,"seven.nujoom.chatib.live.chat.MainActivity");
            intent.putExtra("seven.nujoom.chatib.live.chat.EXTRA_OPEN_ACTIVITY", getString(com.domobile.framework.R.string.open_applock_fragment));
            startActivity(intent);
            finish();
            // Returning early skips the dialog and receiver registration.
            return;
        }

        // The dialog is shown over an empty, centred, full-screen container.
        LinearLayout layoutContainer = new LinearLayout(this);
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        layoutContainer.setLayoutParams(params);
        layoutContainer.setGravity(Gravity.CENTER);
        setContentView(layoutContainer);


        CustomDialog customDialog = new CustomDialog(this);
        customDialog.setMessage(com.domobile.framework.R.string.themes_need_update_applock_message);
        customDialog.setPositiveButton(com.domobile.framework.R.string.download_theme, null);
        // Any dismissal ends the activity, and onDestroy then unregisters mReceiver.
        customDialog.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                finish();
            }
        });
        customDialog.setPositiveButtonListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openAppInPlayStore(getBaseContext(), PKG_APPLOCK);
            }
        }, false).setCancelable(true).show();

        // Wait for the main app to be installed
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_PACKAGE_ADDED);
        filter.addDataScheme("package");
        // ACTION_PACKAGE_ADDED intents carry a package: data URI, and without this scheme the
        // filter would not match them.
        registerReceiver(mReceiver, filter);

        // The finish action carries no data, so it needs its own filter with no data scheme to
        // match.
        filter = new IntentFilter();
        filter.addAction(ACTION_FINISH_LAUNCHER);
        registerReceiver(mReceiver, filter);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // After the early return in onCreate nothing was registered, so unregisterReceiver throws,
        // and the catch absorbs that.
        try {
            unregisterReceiver(mReceiver);
        } catch (Exception e) {
        }
    }

    /**
     * getPackageInfo throws for an absent package, and any exception leaves the result false.
     */
    public static boolean isAppInstalled(Context ctx, String pkgname) {
        boolean installed = false;
        try {
            ctx.getPackageManager().getPackageInfo(pkgname, 0);
            installed = true;
        } catch (Exception e) {

        }
        return installed;
    }

    public static void openAppInPlayStore(Context context, String pkgName) {
        // A null or empty name falls back to this app's own package.
        if (TextUtils.isEmpty(pkgName)) pkgName = context.getPackageName();
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + pkgName));
            // NEW_TASK is required because the caller may pass a non-Activity context such as
            // getBaseContext().
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (Exception e) {
            // If no app handles the market: scheme, the web store URL is tried, and a second
            // failure is silently dropped.
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(PLAY_STORE + pkgName));
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            } catch (Exception e2) {
            }
        }
    }

    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Intent.ACTION_PACKAGE_ADDED.equals(action)) {
                try {
                    Uri uri = intent.getData();
                    // For example, the data URI "package:a.b" becomes "a.b", which is lowercased
                    // before being compared with PKG_APPLOCK.
                    String pkgName = uri.toString().replace("package:", "");
                    String myPkgName = context.getPackageName();
                    if ( PKG_APPLOCK.equals(pkgName.toLowerCase()) ) {
                        // The startup broadcast is sent only when this package begins with
                        // PKG_THEME_PREFIX. In either case the activity finishes once the awaited
                        // package arrives, and installs of other packages are ignored.
                        if ( myPkgName.startsWith(PKG_THEME_PREFIX) ) {
                            startupThisTheme(context);
                        }
                        finish();
                    }
                } catch (Exception ex) {
                    // A missing data URI lands here and is only logged.
                    ex.printStackTrace();
                }
            } else if ( ACTION_FINISH_LAUNCHER.equals(action) ) {
                finish();
            }
        }
    };


    private void startupThisTheme(Context context) {
        Intent intent = new Intent(ACTION_STARTUP_THEME);
        // The minimum version comes from an integer resource, and the label is the loaded
        // application label.
        intent.putExtra(EXTRA_APPLOCK_VERSION, getResources().getInteger(com.domobile.framework.R.integer.minimum_applock_version));
        intent.putExtra(EXTRA_THEME_PKGNAME, getPackageName());
        intent.putExtra(EXTRA_THEME_APPNAME, getApplicationInfo().loadLabel(getPackageManager()));
        // FLAG_INCLUDE_STOPPED_PACKAGES lets the broadcast reach apps that are in the stopped
        // state, such as one that was just installed and never launched.
        intent.setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        context.sendBroadcast(intent);
    }
}
