/*
 * Stand-in for the uni-app runtime's WeChat sign-in callback activity (WeChat sign-in is not
 * rebuilt here): it logs the intent it was started with, and its extras, then finishes.
 */
package io.dcloud.feature.oauth.weixin;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

public class AbsWXCallbackActivity extends Activity {

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    Bundle extras = getIntent().getExtras();
    Log.i("AbsWXCallbackActivity", "WeChat callback: " + getIntent()
        + (extras == null ? "" : " extras=" + new java.util.TreeSet<>(extras.keySet())));
    finish();
  }
}
