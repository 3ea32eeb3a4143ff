/*
 * Result of one permission request: onGranted when nothing is missing, otherwise onDenied with the
 * refused names.
 */
package com.example.myapplication.permission;

import java.util.List;

public interface PermissionListener {
    void onGranted();

    void onDenied(List<String> deniedPermission);
}
