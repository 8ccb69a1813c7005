/*
 * Stand-in for the uni-app runtime's UniComponent (the runtime can't be had here). It keeps the
 * page instance, builds the host view once when the page lays the component out, passes the
 * activity's lifecycle on, and "sends" events to the page by printing each one on a line: its
 * name, then its data as JSON.
 */
package io.dcloud.feature.uniapp.ui.component;

import android.content.Context;
import android.view.View;

import com.alibaba.fastjson.JSON;

import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.ui.action.AbsComponentData;

import java.util.Map;

public abstract class UniComponent<T extends View> {
  protected UniSDKInstance mUniSDKInstance;
  private T hostView;

  public UniComponent(UniSDKInstance instance, AbsVContainer parent, AbsComponentData basicComponentData) {
    mUniSDKInstance = instance;
  }

  protected abstract T initComponentHostView(Context context);

  public T getHostView() {
    if (hostView == null) {
      hostView = initComponentHostView(mUniSDKInstance.getContext());
    }
    return hostView;
  }

  public void fireEvent(String type, Map<String, Object> data) {
    System.out.println("[event] " + type + " " + JSON.toJSONString(data));
  }

  public void onActivityResume() {
  }

  public void onActivityPause() {
  }

  public void onActivityDestroy() {
  }
}
