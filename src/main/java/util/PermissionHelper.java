/*
 * Returns true only when audio recording is already allowed. Otherwise it requests the permission
 * when given an Activity, whose result arrives with request code 201, and returns false, so the
 * caller has to act again once access is granted.
 */
package util;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

public class PermissionHelper {
    private static final int REQUEST_RECORD_AUDIO = 201;

    public static boolean checkRecordPermission(Context ctx) {
        if (ContextCompat.checkSelfPermission(ctx, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        if (ctx instanceof Activity) {
            ActivityCompat.requestPermissions((Activity) ctx, new String[]{Manifest.permission.RECORD_AUDIO}, REQUEST_RECORD_AUDIO);
        }
        return false;
    }
}
