/*
 * Asks Android only when at least one permission is missing, and folds the per-permission answers
 * into one of three PermissionResult callbacks. The callback field holds only the latest caller,
 * so a second ask before the first answer replaces whose callback fires.
 */
package com.evnoto.paykwik.permissionhelper;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;

/**
 * An activity that asks for runtime permissions and reports the answer to a PermissionResult.
 */
public class ActivityManagePermission extends AppCompatActivity {

    private static final int PERMISSION_REQUEST_CODE = 20;
    private PermissionResult permissionResult;

    public void askCompactPermissions(String[] permissions, PermissionResult permissionResult) {
        this.permissionResult = permissionResult;
        for (String permission : permissions) {
            if (ActivityCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                // The whole array is requested, the granted entries included.
                ActivityCompat.requestPermissions(this, permissions, PERMISSION_REQUEST_CODE);
                return;
            }
        }
        // Reached when every permission is already held, or when the array is empty; the callback
        // then fires at once and no dialog is shown.
        permissionResult.permissionGranted();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != PERMISSION_REQUEST_CODE) {
            return;
        }
        boolean foreverDenied = false;
        for (int i = 0; i < permissions.length; i++) {
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                // Android answers false here after a never-ask-again refusal, so that case is
                // collected as forever denied, while a plain refusal returns at once.
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[i])) {
                    permissionResult.permissionDenied();
                    return;
                }
                foreverDenied = true;
            }
        }
        // A plain refusal wins wherever it sits: [A forever denied, B refused] still ends in
        // permissionDenied at B.
        if (foreverDenied) {
            permissionResult.permissionForeverDenied();
        } else {
            permissionResult.permissionGranted();
        }
    }

    /**
     * Opens this app's system settings page, where a permission that can no longer be requested
     * can still be granted.
     */
    public void openSettingsApp(Context context) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.setData(Uri.parse("package:" + context.getPackageName()));
        context.startActivity(intent);
    }
}
