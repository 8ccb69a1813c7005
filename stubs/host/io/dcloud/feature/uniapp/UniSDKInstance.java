/*
 * Stand-in for the uni-app runtime's UniSDKInstance (the runtime can't be had here): one page
 * instance, holding the Context the page runs in and the id the runtime gave it.
 */
package io.dcloud.feature.uniapp;

import android.content.Context;

public class UniSDKInstance {
  private final Context context;
  private final String instanceId;

  public UniSDKInstance(Context context, String instanceId) {
    this.context = context;
    this.instanceId = instanceId;
  }

  public Context getContext() {
    return context;
  }

  public String getInstanceId() {
    return instanceId;
  }
}
