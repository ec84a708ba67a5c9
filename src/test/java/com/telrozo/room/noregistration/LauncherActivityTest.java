/*
 * Robolectric tests of LauncherActivity, run against a shadow application, package manager and
 * main looper. Together they check two start-up paths. Without the app lock package, a dialog with
 * a store button is shown. With it, the launcher component is disabled and control passes to
 * another activity. The tests also cover package-added and finish broadcasts and the store
 * fallback. Helpers read state back from the shadows: sent broadcasts, started activities, dialog
 * views and the component enabled setting.
 */
package com.telrozo.room.noregistration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import com.domobile.framework.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LauncherActivityTest {
    private static final String APPLOCK = LauncherActivity.PKG_APPLOCK;
    /**
     * The shadow of this application records every broadcast and started activity, and the helpers
     * below read those records.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Registers a bare PackageInfo so the package manager reports the app lock package as
     * installed. Without this call, the package is absent.
     */
    private void installAppLock() {
        PackageInfo info = new PackageInfo();
        info.packageName = APPLOCK;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    /**
     * Runs the tasks queued on the main looper, such as broadcast deliveries, before the
     * assertions read their effects.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The dialog's message (0) or button (1), in the order CustomDialog adds them. */
    private static TextView dialogView(Dialog dialog, int index) {
        ViewGroup content = dialog.findViewById(android.R.id.content);
        // The content frame's first child is the LinearLayout given to setContentView. The
        // TextView cast also fits the Button, since Button extends TextView.
        return (TextView) ((ViewGroup) content.getChildAt(0)).getChildAt(index);
    }

    /**
     * Keeps every broadcast the application sent during the test whose action matches, in the
     * order they were sent.
     */
    private List<Intent> sent(String action) {
        List<Intent> found = new ArrayList<>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (action.equals(intent.getAction())) found.add(intent);
        }
        return found;
    }

    /**
     * Reads the enabled setting of the launcher component. It stays
     * COMPONENT_ENABLED_STATE_DEFAULT until something changes it.
     */
    private int launcherState() {
        return app.getPackageManager().getComponentEnabledSetting(new ComponentName(app, LauncherActivity.class));
    }

    @Test
    public void launchWithoutAppLockShowsDialogAndStaysOpen() {
        LauncherActivity activity = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        idle();

        // Exactly one finish broadcast goes out, yet the check below shows that it does not finish
        // the activity that sent it.
        assertEquals(1, sent(LauncherActivity.ACTION_FINISH_LAUNCHER).size());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(app.getString(R.string.themes_need_update_applock_message), dialogView(dialog, 0).getText().toString());
        assertEquals(app.getString(R.string.download_theme), dialogView(dialog, 1).getText().toString());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void downloadOpensStoreAndKeepsDialog() {
        Robolectric.buildActivity(LauncherActivity.class).setup();
        Dialog dialog = ShadowDialog.getLatestDialog();

        // The button is child 1, so this click goes to the store button.
        dialogView(dialog, 1).performClick();
        idle();

        Intent store = shadowOf(app).getNextStartedActivity();
        assertEquals(Uri.parse("market://details?id=" + APPLOCK), store.getData());
        // The bit mask checks that FLAG_ACTIVITY_NEW_TASK is set, whatever other flags are
        // present.
        assertTrue((store.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertTrue(dialog.isShowing());
    }

    @Test
    public void storeFallsBackToWebPageAndOwnPage() {
        // With activity checking on, only intents that resolve can start. Registering the web URI
        // makes that URI resolvable, and the web URI is the one expected.
        shadowOf(app).checkActivities(true);
        Uri web = Uri.parse(LauncherActivity.PLAY_STORE + APPLOCK);
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, web), new ResolveInfo());

        LauncherActivity.openAppInPlayStore(app, APPLOCK);
        assertEquals(web, shadowOf(app).getNextStartedActivity().getData());

        shadowOf(app).checkActivities(false);
        // With checking off and an empty package name, the market URI names a fixed package
        // instead.
        LauncherActivity.openAppInPlayStore(app, "");
        assertEquals(Uri.parse("market://details?id=com.domobile.aut.noregistration"),
                shadowOf(app).getNextStartedActivity().getData());
    }

    @Test
    public void closingDialogFinishesActivity() {
        LauncherActivity activity = Robolectric.buildActivity(LauncherActivity.class).setup().get();

        // Back cancels the dialog. The expected result is that the activity finishes, not just
        // that the dialog closes.
        ShadowDialog.getLatestDialog().onBackPressed();
        idle();

        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void launchWithAppLockHidesLauncherAndHandsOver() {
        installAppLock();
        ActivityController<LauncherActivity> controller = Robolectric.buildActivity(LauncherActivity.class).setup();
        idle();

        // Null means no dialog was shown at all during this test.
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, launcherState());
        Intent main = shadowOf(app).getNextStartedActivity();
        // The started intent names an explicit component inside the app lock package and carries a
        // string extra taken from a resource.
        assertEquals(new ComponentName(APPLOCK, "seven.nujoom.chatib.live.chat.MainActivity"), main.getComponent());
        assertEquals(app.getString(R.string.open_applock_fragment),
                main.getStringExtra("seven.nujoom.chatib.live.chat.EXTRA_OPEN_ACTIVITY"));
        assertTrue(controller.get().isFinishing());
        controller.destroy();
    }

    @Test
    public void receiverIgnoresOtherActions() {
        // A receiver given any other action must leave the component at its default state.
        new DisableLauncherReceiver().onReceive(app, new Intent(LauncherActivity.ACTION_STARTUP_THEME));

        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DEFAULT, launcherState());
    }

    @Test
    public void appLockInstallAnnouncesThemeOtherPackagesDoNot() {
        LauncherActivity activity = Robolectric.buildActivity(LauncherActivity.class).setup().get();

        // PACKAGE_ADDED carries the package as a "package:" URI. A package other than the app lock
        // must trigger nothing and leave the activity open.
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.other")));
        idle();
        assertTrue(sent(LauncherActivity.ACTION_STARTUP_THEME).isEmpty());
        assertFalse(activity.isFinishing());

        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + APPLOCK)));
        idle();
        List<Intent> startup = sent(LauncherActivity.ACTION_STARTUP_THEME);
        assertEquals(1, startup.size());
        Intent theme = startup.get(0);
        // FLAG_INCLUDE_STOPPED_PACKAGES lets the broadcast reach apps that are in the stopped
        // state.
        assertTrue((theme.getFlags() & Intent.FLAG_INCLUDE_STOPPED_PACKAGES) != 0);
        // The -1 default makes a missing extra fail, unless the resource value itself is -1.
        assertEquals(app.getResources().getInteger(R.integer.minimum_applock_version),
                theme.getIntExtra(LauncherActivity.EXTRA_APPLOCK_VERSION, -1));
        assertEquals("com.domobile.aut.noregistration", theme.getStringExtra(LauncherActivity.EXTRA_THEME_PKGNAME));
        assertEquals(app.getString(R.string.app_name),
                theme.getCharSequenceExtra(LauncherActivity.EXTRA_THEME_APPNAME).toString());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void finishBroadcastFromAnotherLauncherFinishesOpenOne() {
        LauncherActivity activity = Robolectric.buildActivity(LauncherActivity.class).setup().get();

        // The test sends this broadcast itself, in place of another launcher instance, and the
        // open activity must finish on receiving it.
        app.sendBroadcast(new Intent(LauncherActivity.ACTION_FINISH_LAUNCHER));
        idle();

        assertTrue(activity.isFinishing());
    }
}
