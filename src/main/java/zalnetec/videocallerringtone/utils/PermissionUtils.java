/*
 * Holds the read and write storage permission pair and a check over an array of permission
 * results.
 */
package zalnetec.videocallerringtone.utils;

import android.Manifest;
import android.content.pm.PackageManager;

public class PermissionUtils {
    public static final String[] STORAGE_PERMISSIONS = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    /** True when there is at least one result and every result is granted. */
    public static boolean verifyPermissions(int[] grantResults) {
        // An empty array, as when a permission request is interrupted, counts as not granted.
        if (grantResults.length < 1) {
            return false;
        }
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }
}
