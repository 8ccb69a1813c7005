/*
 * Abstract RelativeLayout that turns a watermark to follow the device's physical orientation. The
 * constructor reads the screen density for subclasses to scale sizes with, then creates and
 * enables an orientation listener. destroyWaterMark disables that listener, and no further turns
 * happen after it. On each sensor reading the listener asks the subclass for the panel whose size
 * sets the shift and whether to shift at all, then rotates this whole view to 0, 90, 180 or 270
 * degrees. Subclasses set positionHorizontal and positionVertical, which pick the shift direction.
 */
package io.dcloud.uniplugin.view.watermark;

import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.OrientationEventListener;
import android.view.View;
import android.widget.RelativeLayout;

import io.dcloud.uniplugin.BaseCamera;

public abstract class BaseWaterMark extends RelativeLayout {
    protected String positionHorizontal;
    protected String positionVertical;
    /**
     * Pixels per dp. It stays 1.0 when the context is not an Activity or the metrics lookup
     * throws, because the catch leaves it untouched.
     */
    protected float density = 1.0f;

    private MyOrientationEventListener orientationListener;

    public BaseWaterMark(Context context) {
        super(context);
        try {
            DisplayMetrics dm = new DisplayMetrics();
            Activity mainActivity = (Activity) context;
            mainActivity.getWindowManager().getDefaultDisplay().getMetrics(dm);
            density = dm.density;
        } catch (Exception e) {
        }
        if (orientationListener == null) {
            orientationListener = new MyOrientationEventListener(context);
            // The listener receives sensor readings from the moment this view is built, before any
            // data is set.
            orientationListener.enable();
        }
    }

    /**
     * Its width and height set the shift during a quarter turn. Returning null makes the listener
     * ignore every reading.
     */
    protected abstract View getWaterMarkPanelView();

    public void destroyWaterMark(){
        if(orientationListener!=null){
            orientationListener.disable();
            orientationListener=null;
        }
    }
   /**
    * True makes each turn also translate this view; false only rotates it around its centre.
    */
   protected abstract  boolean isMoveWhenRotate();
    private class MyOrientationEventListener extends OrientationEventListener {

        Context mContext = null;

        public MyOrientationEventListener(Context context) {
            super(context);
            mContext = context;
        }

        /**
         * rotation is the device angle in degrees, 0 to 359, or ORIENTATION_UNKNOWN when the
         * device lies flat. Nothing changes unless BaseCamera.isAutoRotate is set.
         */
        @Override
        public void onOrientationChanged(int rotation) {
            View waterMarkLayoutView = getWaterMarkPanelView();
            if (BaseCamera.isAutoRotate && rotation != ORIENTATION_UNKNOWN && waterMarkLayoutView != null) {
                if (rotation >= 45 && rotation < 135) {
                    // 横竖屏转为横屏时处理逻辑
                    int contentWidth = waterMarkLayoutView.getWidth();
                    int contentHeight = waterMarkLayoutView.getHeight();

                    // A quarter turn swaps the visible width and height, so the view moves by half
                    // their difference. Example: 300 wide and 100 high gives dx = -200; with left
                    // and top this is -100 px in X and +100 px in Y.
                    int dx = (contentHeight - contentWidth);
                    if (isMoveWhenRotate()) {
                        if ("left".equals(positionHorizontal)) {
                            setTranslationX(dx / 2);
                        } else {
                            setTranslationX((dx / 2) * -1);
                        }
                        if ("top".equals(positionVertical)) {
                            setTranslationY((dx * -1) / 2);
                        } else {
                            setTranslationY(dx / 2);
                        }
                    }
                    // Readings from 45 to 134 degrees map to 270, and readings from 225 to 314 map
                    // to 90 in the branch below.
                    setRotation(270);
                } else if (rotation >= 225 && rotation < 315) {
                    // 横竖屏转为横屏时处理逻辑
                    int contentWidth = waterMarkLayoutView.getWidth();
                    int contentHeight = waterMarkLayoutView.getHeight();

                    int dx = (contentHeight - contentWidth);
                    if (isMoveWhenRotate()) {
                        if ("left".equals(positionHorizontal)) {
                            setTranslationX(dx / 2);
                        } else {
                            setTranslationX((dx * -1) / 2);
                        }
                        if ("top".equals(positionVertical)) {
                            setTranslationY((dx * -1) / 2);
                        } else {
                            setTranslationY(dx / 2);
                        }
                    }
                    setRotation(90);
                } else if (rotation >= 135 && rotation < 225) {
                    if (isMoveWhenRotate()) {
                        setTranslationX(0);
                        setTranslationY(0);
                    }
                    setRotation(180);
                } else {
                    if (isMoveWhenRotate()) {
                        setTranslationX(0);
                        setTranslationY(0);
                    }
                    setRotation(0);
                }
            }
        }
    }
}
