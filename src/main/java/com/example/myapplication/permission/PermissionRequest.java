/*
 * Asks for the runtime permissions that are not yet granted and reports the outcome to a listener.
 * When all are already held, the listener hears onGranted at once. Otherwise a fragment with no
 * view is attached to the activity and issues the request; in onRequestPermissionsResult it
 * detaches itself and reports onGranted or the list of refused permissions.
 */
package com.example.myapplication.permission;

import android.app.Activity;
import android.content.pm.PackageManager;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.util.ArrayList;
import java.util.List;

//运行时权限申请：用一个无界面的Fragment接收申请结果
public class PermissionRequest {

    private static final int REQUEST_CODE = 1;

    public void requestRuntimePermission(Activity activity, String[] permissions, PermissionListener listener) {
        List<String> needed = new ArrayList<>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                needed.add(permission);
            }
        }
        if (needed.isEmpty()) {
            listener.onGranted();
            return;
        }
        PermissionFragment fragment = new PermissionFragment();
        // The activity must be a FragmentActivity, or the cast below throws ClassCastException.
        fragment.listener = listener;
        ((FragmentActivity) activity).getSupportFragmentManager().beginTransaction()
                .add(fragment, PermissionFragment.class.getName()).commitNow();
        fragment.requestPermissions(needed.toArray(new String[0]), REQUEST_CODE);
    }

    public static class PermissionFragment extends Fragment {
        private PermissionListener listener;

        @Override
        public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
            List<String> denied = new ArrayList<>();
            for (int i = 0; i < permissions.length; i++) {
                // Any result other than granted counts as refused.
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    denied.add(permissions[i]);
                }
            }
            // The fragment removes itself before reporting, so each request leaves no fragment
            // behind.
            getFragmentManager().beginTransaction().remove(this).commit();
            if (denied.isEmpty()) {
                listener.onGranted();
            } else {
                listener.onDenied(denied);
            }
        }
    }
}
