/*
 * Asks the user for whichever of a given set of permissions are not yet granted, and reports the
 * outcome through a PermissionCallback. requestAllPermissions stores the callback and drops
 * granted and repeated entries. It then either reports success at once or starts a system request
 * with code 1. onRequestPermissionsResult sorts the answers into granted or denied and calls the
 * same stored callback. That field is the only state the two methods share, so a request has to be
 * made before its result can be reported.
 */
package com.pritavo.mainController.permission;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import androidx.core.app.ActivityCompat;
import permission.PermissionCallback;
import androidx.core.content.ContextCompat;

public class PermissionRequest extends Activity {


    private PermissionCallback callback;

    public void requestAllPermissions(Context context, String[] mPermissionArrays, PermissionCallback callback) {
        this.callback = callback;
        //检查权限，并返回对应权限的状况
        List<String> permissions = new ArrayList<>();
        for (String permission : mPermissionArrays) {
            int permissionState = ContextCompat.checkSelfPermission(context, permission);
            if (permissionState != PackageManager.PERMISSION_GRANTED && !permissions.contains(permission)) {
                permissions.add(permission);
            }
        }
        // When nothing is missing, including for an empty input array, no system dialog appears
        // and success is reported straight away.
        if (!permissions.isEmpty()) {
            // context must be an Activity or this cast throws, and the system delivers the answer
            // to that activity's onRequestPermissionsResult.
            ActivityCompat.requestPermissions((Activity) context, permissions.toArray(new String[permissions.size()]), 1);
        } else {
            if (this.callback != null) {
                this.callback.onAllGranted();
                Log.d("PermissionRequest", "权限都授予了");
            }
        }
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An empty result array, which Android gives when the request is interrupted, reports
        // nothing to the callback.
        if (requestCode == 1 && grantResults.length > 0) {
            List<String> mPermissionList = new ArrayList<>();
            for (int i = 0; i < grantResults.length; i++) {
                String value = permissions[i];
                int permissionState = grantResults[i];
                //判断权限状态是否被拒绝
                if (permissionState != PackageManager.PERMISSION_GRANTED && !mPermissionList.contains(value)) {
                    mPermissionList.add(value);
                }
            }
            if (mPermissionList.isEmpty()) {
                if (this.callback != null) {
                    this.callback.onAllGranted();
                    Log.d("PermissionRequest", "权限都授予了");
                }

            } else {
                if (this.callback != null) {
                    this.callback.onDenied(mPermissionList);
                    Log.e("PermissionRequest", "有权限被拒绝了");
                }
            }
        }
    }
}
