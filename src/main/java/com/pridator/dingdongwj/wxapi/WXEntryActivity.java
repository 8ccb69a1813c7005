/*
 * Empty activity that takes all its behavior from the Weixin OAuth callback base class.
 */
package com.pridator.dingdongwj.wxapi;

import io.dcloud.feature.oauth.weixin.AbsWXCallbackActivity;

public class WXEntryActivity extends AbsWXCallbackActivity {
}
