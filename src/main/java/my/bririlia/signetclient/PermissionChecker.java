/*
 * Reports whether this app holds a permission by comparing ContextCompat.checkSelfPermission with
 * PERMISSION_GRANTED; any other result gives false.
 */
package my.bririlia.signetclient;

import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

public class PermissionChecker {

    private final Context context;

    public PermissionChecker(Context context) {
        this.context = context;
    }

    public boolean hasPermission(String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }
}
