package com.xs.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.content.ContextCompat;

public class AuthorityUtils {
    /**
     * Whether the permission is granted to this app.
     */
    public static boolean permissionChecks(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }
}
