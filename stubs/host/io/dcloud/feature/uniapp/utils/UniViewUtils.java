/*
 * Stand-in for the uni-app runtime's UniViewUtils. A page here fills the screen, so its width and
 * height are the display's, in pixels.
 */
package io.dcloud.feature.uniapp.utils;

import android.content.res.Resources;

public class UniViewUtils {

  public static int dip2px(float dpValue) {
    return (int) (dpValue * Resources.getSystem().getDisplayMetrics().density + 0.5f);
  }

  public static int getWeexWidth(String instanceId) {
    return Resources.getSystem().getDisplayMetrics().widthPixels;
  }

  public static int getUniHeight(String instanceId) {
    return Resources.getSystem().getDisplayMetrics().heightPixels;
  }
}
