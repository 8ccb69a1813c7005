/*
 * Stand-in for XXPermissions (the library is not served by the registry). It checks each
 * permission against the context; when some are missing it asks the Activity for them and reads
 * the answer once the main thread has handled the request. The callback hears onGranted with the
 * granted ones when any is granted, and onDenied with the others when any is denied.
 */
package com.hjq.permissions;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class XXPermissions {
  private static final int REQUEST_CODE = 1025;
  private final Context context;
  private List<String> permissions = new ArrayList<>();

  private XXPermissions(Context context) {
    this.context = context;
  }

  public static XXPermissions with(Context context) {
    return new XXPermissions(context);
  }

  public XXPermissions permission(String... permissions) {
    this.permissions = new ArrayList<>(Arrays.asList(permissions));
    return this;
  }

  public void request(OnPermissionCallback callback) {
    List<String> denied = denied();
    if (denied.isEmpty()) {
      report(callback);
      return;
    }
    if (context instanceof Activity) {
      ((Activity) context).requestPermissions(denied.toArray(new String[0]), REQUEST_CODE);
    }
    new Handler(Looper.getMainLooper()).post(() -> report(callback));
  }

  private List<String> denied() {
    List<String> denied = new ArrayList<>();
    for (String permission : permissions) {
      if (context.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
        denied.add(permission);
      }
    }
    return denied;
  }

  private void report(OnPermissionCallback callback) {
    List<String> denied = denied();
    List<String> granted = new ArrayList<>(permissions);
    granted.removeAll(denied);
    if (!granted.isEmpty()) {
      callback.onGranted(granted, denied.isEmpty());
    }
    if (!denied.isEmpty()) {
      callback.onDenied(denied, false);
    }
  }
}
