/*
 * Robolectric tests of MainActivity's storage-permission flow and of its lifecycle reports to
 * DataCollect. Tests set grant or deny state on the application's shadow, call
 * onRequestPermissionsResult directly, and then inspect three things: the last recorded permission
 * request, the latest AlertDialog, and whether the process was killed. Only request code 101 gets
 * a response. Results with any other code, or with both permissions granted, change nothing. A
 * dialog button's effect runs on the main looper, so click idles the looper before anything is
 * checked.
 */
package com.cylatec.games.activity;

import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.Process;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowProcess;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * assertArrayEquals compares order, so WRITE then READ must match the order the activity
     * requests them in.
     */
    private static final String[] STORAGE = {WRITE_EXTERNAL_STORAGE, READ_EXTERNAL_STORAGE};
    /**
     * Results line up with STORAGE: one result per permission, in the same order.
     */
    private static final int[] DENIED = {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED};
    private static final int[] GRANTED = {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED};

    /** Starts the manifest's launcher activity, as Android does. */
    public static Activity launch() throws ClassNotFoundException {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The component's class name from the manifest is loaded by reflection. asSubclass throws
        // ClassCastException if that class is not an Activity.
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() takes the activity through create, start, resume and visible, so the launch-time
        // permission check has already run when this returns.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Launches with both permissions granted, then takes them back. */
    private static MainActivity launchThenDeny() throws ClassNotFoundException {
        // Granting before launch stops the activity from requesting at start, so
        // getLastRequestedPermission stays null. Any later request therefore comes from the result
        // handler.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
        MainActivity activity = (MainActivity) launch();
        // Denying afterwards makes the activity's own permission checks report denied when a test
        // feeds it results.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(STORAGE);
        return activity;
    }

    private static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // performClick only posts the button's work. Idling the main looper runs it, including any
        // dismissal, re-request or process kill.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void launchAsksForStoragePermissionsWithoutDialog() throws Exception {
        PermissionsRequest request = shadowOf(launch()).getLastRequestedPermission();
        assertEquals(101, request.requestCode);
        assertArrayEquals(STORAGE, request.requestedPermissions);
        // At first launch, shouldShowRequestPermissionRationale defaults to false, so the activity
        // asks directly without a dialog.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void launchWithBothGrantedAsksNothing() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
        assertNull(shadowOf(launch()).getLastRequestedPermission());
    }

    @Test
    public void lifecycleIsReportedToDataCollect() {
        // Across setup, pause, stop and destroy, exactly three reports are expected, in this
        // order. Each message is the DataCollect method name followed by the package name.
        Robolectric.buildActivity(MainActivity.class).setup().pause().stop().destroy();
        List<String> reports = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("DataCollect")) {
            reports.add(item.msg);
        }
        assertEquals(Arrays.asList("appOnline com.cylatec.games", "appOffline com.cylatec.games",
                "appDestroy com.cylatec.games"), reports);
    }

    @Test
    public void deniedWithRationaleShowsRationaleDialog() throws Exception {
        MainActivity activity = launchThenDeny();
        // Only WRITE_EXTERNAL_STORAGE is marked for rationale. That is enough for the activity to
        // show the rationale dialog instead of the fatal one.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(WRITE_EXTERNAL_STORAGE, true);
        activity.onRequestPermissionsResult(101, STORAGE, DENIED);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("遊戲需要在你的手機上存儲數據，並且需要許可權", shadowOf(dialog).getMessage());

        click(dialog, DialogInterface.BUTTON_POSITIVE);
        // Moving the main looper's clock forward 1 ms lets the re-request triggered by the
        // positive button run before the request is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertArrayEquals(STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions);

        // Permissions are still denied and the rationale flag is still set. After this static
        // request, the negative button of the latest dialog kills the process.
        MainActivity.requestPermissions(STORAGE);
        click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEGATIVE);
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void otherResultsIgnoredAndDeniedForGoodShowsFatalDialog() throws Exception {
        MainActivity activity = launchThenDeny();
        // Code 7 is not the activity's request code, so these denied results raise no dialog and
        // no request.
        activity.onRequestPermissionsResult(7, STORAGE, DENIED);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
        // Granted results for code 101 also need no action: no dialog appears and nothing is
        // re-requested.
        activity.onRequestPermissionsResult(101, STORAGE, GRANTED);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertNull(shadowOf(activity).getLastRequestedPermission());

        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(STORAGE);
        // Denied with no rationale flag set, which is the default, leads to the fatal dialog
        // instead of the rationale dialog. Its positive button kills the process.
        activity.onRequestPermissionsResult(101, STORAGE, DENIED);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("獲取許可權失敗，遊戲無法繼續使用，請在設定中打開許可權", shadowOf(dialog).getMessage());
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }
}
