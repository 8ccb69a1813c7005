/*
 * Stand-in for the uni-app runtime's UniLogUtils: writes to the Android log.
 */
package io.dcloud.feature.uniapp.utils;

import android.util.Log;

public class UniLogUtils {
  private static final String TAG = "uni-app";

  public static void e(String msg) {
    Log.e(TAG, msg);
  }
}
