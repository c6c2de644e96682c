/*
 * Asks for external-storage read and write permission at startup and keeps asking until they are
 * granted or the user ends the app, while reporting resume, pause and destroy to the DataCollect
 * singleton. onCreate stores the instance in a static field for the static helpers and makes the
 * first request. Each result returns through onRequestPermissionsResult, which re-enters
 * requestPermissions with the list, where a dialog either re-requests or kills the process.
 */
package com.cylatec.games.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Process;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.firebase.MessagingUnityPlayerActivity;
import com.komoesdk.android.dc.DataCollect;

public class MainActivity extends MessagingUnityPlayerActivity {
    /**
     * Set in onCreate and used by the static helpers, so they must not run before onCreate.
     */
    private static MainActivity activity = null;
    private static final int STORAGE_PERMISSIONS_REQUEST_CODE = 101;
    private static final String TAG = "unity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = this;

        // Runtime permission requests exist from API 23; older versions grant manifest permissions
        // at install, so nothing is asked there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            requestPermissions(null);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        DataCollect.getInstance().appOnline(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        DataCollect.getInstance().appOffline(this);
    }

    @Override protected void onDestroy ()
    {
        super.onDestroy();
        DataCollect.getInstance().appDestroy(this);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case STORAGE_PERMISSIONS_REQUEST_CODE:
                // grantResults is ignored: the non-null list makes requestPermissions recheck with
                // checkSelfPermission and, if anything is still missing, show a dialog instead of
                // asking silently again.
                requestPermissions(permissions);
                break;

            default:
                break;
        }
    }

    /**
     * An empty array yields true; the first entry that is not granted ends the scan with false.
     */
    private static boolean checkPermissionAllGranted(String[] permissions) {
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    // A null list means the initial request for the storage permissions.
    public static void requestPermissions(String[] permissions) {
        boolean firstTime = false;
        if (permissions == null) {
            firstTime = true;
            permissions = new String[] {
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.READ_EXTERNAL_STORAGE
            };
        }

        if (!checkPermissionAllGranted(permissions)) {
            if (firstTime) {
                ActivityCompat.requestPermissions( activity, permissions,
                        STORAGE_PERMISSIONS_REQUEST_CODE);
            } else {
                // Only the write permission decides the branch. This is true after a plain denial,
                // giving a confirm-or-quit dialog, and false once the system will no longer show
                // the prompt, giving the dialog that can only end the process.
                if (ActivityCompat.shouldShowRequestPermissionRationale(activity,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    // Permission Denied
                    final String[] pendingPermissions = permissions;
                    new AlertDialog.Builder(activity)
                            .setCancelable(false)
                            .setMessage("遊戲需要在你的手機上存儲數據，並且需要許可權")
                            .setPositiveButton("確認", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    // The request is posted to the current looper after 1 ms
                                    // instead of running inside the click callback; its result
                                    // comes back to onRequestPermissionsResult and repeats the
                                    // cycle.
                                    new Handler().postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            ActivityCompat.requestPermissions( activity, pendingPermissions,
                                                    STORAGE_PERMISSIONS_REQUEST_CODE);
                                        }
                                    }, 1);
                                }
                            })
                            .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    // Ends this app's own process; with setCancelable(false), this
                                    // and the confirm button are the only ways out of the dialog.
                                    Process.killProcess(Process.myPid());
                                }
                            })
                            .show();
                } else {
                    // Permission Denied
                    new AlertDialog.Builder(activity)
                            .setCancelable(false)
                            .setMessage("獲取許可權失敗，遊戲無法繼續使用，請在設定中打開許可權")
                            .setPositiveButton("確認", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    // The only button ends the process, so the app goes on only in
                                    // a later launch where the permission check passes.
                                    Process.killProcess(Process.myPid());
                                }
                            })
                            .show();
                }
            }
        }
    }
}
