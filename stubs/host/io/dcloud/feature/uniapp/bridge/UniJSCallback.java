/*
 * Stand-in for the uni-app runtime's UniJSCallback: a JS function handed to a component method.
 * invoke answers once; invokeAndKeepAlive keeps the callback for later answers.
 */
package io.dcloud.feature.uniapp.bridge;

public interface UniJSCallback {
  void invoke(Object data);

  void invokeAndKeepAlive(Object data);
}
