/*
 * Hosts a live Camera1 preview inside a uni-app component and adds tap-to-focus, pinch zoom,
 * overlay watermarks, photo capture and video recording. Surface callbacks, activity resume, pause
 * and destroy, and the JS methods all start the preview through requestPreviewStart or
 * requestPreviewRestart. Both check canUseCameraNow and then call checkPermission. checkPermission
 * increments previewRequestSeq, and its callback calls startPreview only while that number is
 * still current, so any later invalidatePreviewRequests makes earlier in-flight requests stale. A
 * restart that arrives while a start is in progress is merged into one pending restart, which runs
 * after that start succeeds. Captured JPEG bytes go through saveImage, and preview frames taken
 * while recording go to MediaMuxerThread with a cached watermark bitmap.
 */
package io.dcloud.uniplugin;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.blankj.utilcode.util.LogUtils;
import com.blankj.utilcode.util.ScreenUtils;
import com.hjq.permissions.XXPermissions;

import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.ui.action.AbsComponentData;
import io.dcloud.feature.uniapp.ui.component.AbsVContainer;
import io.dcloud.feature.uniapp.ui.component.UniComponentProp;
import io.dcloud.feature.uniapp.utils.UniLogUtils;
import io.dcloud.feature.uniapp.utils.UniViewUtils;
import io.dcloud.uniplugin.util.CameraPermissionUtil;
import io.dcloud.uniplugin.util.FileUtil;
import io.dcloud.uniplugin.util.ImageUtil;
import io.dcloud.uniplugin.util.Utils;
import io.dcloud.uniplugin.view.watermark.image.WaterMark4Image;
import io.dcloud.uniplugin.view.watermark.project.WaterMark4Project;
import io.dcloud.uniplugin.view.watermark.table.WaterMark4Table;
import io.dcloud.uniplugin.view.watermark.tag.WaterMark4Tag;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Implements SurfaceHolder.Callback so preview starts and stops follow the surface's life, and
 * Camera.PreviewCallback so buffered NV21 frames come back through onPreviewFrame. Preview state
 * is spread over the flags below and the fields inherited from BaseCamera, such as isPreviewing,
 * isRecording and cameraType.
 */
public class LuanQingCamera extends BaseCamera implements SurfaceHolder.Callback, Camera.PreviewCallback {
    /**
     * The camera that is currently open, or null when no preview runs. safeReleaseCamera clears it
     * only when releasing this same instance, so releasing an older, stale instance leaves a newer
     * camera in place.
     */
    private Camera camera;
    /**
     * 触摸聚焦图标
     */
    private View  mClickFocusView;
    /**
     * 触摸聚焦布局
     */
    private FrameLayout frameLayout;
    /**
     * 预览Surface
     */
    private SurfaceView surfaceView;
    /**
     * SurfaceView持有者
     */
    private SurfaceHolder mHolder;
    /**
     * 水印布局
     */
    private RelativeLayout mWaterMarkRootView;
    /**
     * These arrays hold one view per entry of the last image or tag list. The views are tagged
     * "img"+i or "tag"+i so later updates can find them again with findViewWithTag.
     */
    private WaterMark4Image waterMark4Images[];
    private WaterMark4Tag   waterMark4Tags[];
    /**
     * Set to true only by onActivityDestroy and reset by initComponentHostView. Every gate checks
     * it first, and it is why late surface callbacks are ignored.
     */
    private boolean isComponentDestroyed = false;
    /**
     * Set to true by surfaceCreated, recomputed by surfaceChanged from the reported size and
     * Surface.isValid, and cleared on surface destroy and activity destroy.
     */
    private boolean isSurfaceAvailable = false;
    private boolean isActivityPaused = false;
    /**
     * True from checkPermission until startPreview succeeds or fails, or until the permission is
     * denied or the request goes stale. While it is true, restart requests are merged instead of
     * run.
     */
    private boolean isStartingPreview = false;
    /**
     * When set, holds one merged restart. Only the latest reason is kept, so three restarts during
     * one start produce one extra restart.
     */
    private boolean pendingPreviewRestart = false;
    private String pendingPreviewRestartReason = "";
    /**
     * Request generation number. Each callback captures the value it was issued with and gives up
     * once the field has moved on, because checkPermission and invalidatePreviewRequests both
     * increment it.
     */
    private int previewRequestSeq = 0;
    /**
     * The four orientation fields default to a 90-degree sensor on a display at rotation 0. They
     * keep these values until updateCameraOrientationInfo runs while a camera is opening.
     */
    private int cameraSensorOrientation = 90;
    private int displayRotationDegrees = 0;
    private int previewDisplayOrientation = 90;
    private int photoRotationDegrees = 90;
    public LuanQingCamera(UniSDKInstance instance, AbsVContainer parent, AbsComponentData basicComponentData) {
        super(instance, parent, basicComponentData);
    }

    @Override
    protected FrameLayout initComponentHostView(Context context) {
        // The layout is inflated without a parent, and the FrameLayout found inside it is returned
        // as the component's host view.
        View view = LayoutInflater.from(context).inflate(R.layout.main_view, null);
        frameLayout = view.findViewById(R.id.mFrameLayout);
        surfaceView = view.findViewById(R.id.mSurfaceView);
        // The listener consumes every touch. A one-finger event drives focus and a two-finger
        // event drives pinch zoom. Events with three or more fingers are ignored.
        surfaceView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // This branch does not check the action, so every one-finger event, including a
                // move or an up event, sends a new focus request and restarts the hide timer.
                if (event.getPointerCount() == 1){
                    if(camera==null){
                        return true;
                    }
                    /**
                     * 1 .把(x,y)坐标转换成摄像头的坐标系(左上角是（-1000，-1000）,右下角是（1000,1000）),作为聚焦参数传递过去。
                     */
                    int cameraX = (int) ((event.getX() / surfaceView.getWidth())  * 2000 - 1000);
                    // Worked example: a tap at y=480 on a 1920-pixel-tall surface gives
                    // 480/1920*2000-1000 = -500. The center of the view maps to 0 and the edges
                    // map to -1000 and 1000.
                    int cameraY = (int) ((event.getY() / surfaceView.getHeight())  * 2000 - 1000);
                    /**
                     * 2 .设置聚焦区域是点击位置的±100
                     */
                    Rect focusRect = new Rect();
                    // Clamping keeps the ±100 box inside the driver's range. A tap mapped to
                    // x=-950 gives left=-1000 and right=-850, so the box shrinks at the edges
                    // instead of sliding.
                    focusRect.left = Math.max(cameraX - 100, -1000);
                    focusRect.top = Math.max(cameraY - 100, -1000);
                    focusRect.right = Math.min(cameraX + 100, 1000);
                    focusRect.bottom = Math.min(cameraY + 100, 1000);
                    /**
                     * 3、设置聚焦视图的位置，让所设置图标的中心位于点击时，点击的中心位置。
                     */
                    int focusSize = UniViewUtils.dip2px(80);
                    int focusCenterX = (int) event.getX();
                    // Y is shifted by the surface's top offset inside its parent, because the
                    // surface is centered and may start below the top. X uses the raw event
                    // coordinate.
                    int focusCenterY = (int) (event.getY()+v.getY());
                    // Only negative centers are clamped to 0. No upper bound is applied to either
                    // axis.
                    if(focusCenterX<=0){
                        focusCenterX = 0;
                    }
                    if(focusCenterY<=0){
                        focusCenterY = 0;
                    }
                    // 设置新的焦点区域
                    if (mClickFocusView != null) {
                        mClickFocusView.setVisibility(View.VISIBLE);
                        int halfFocusSize = focusSize / 2;
                        // Subtracting half the icon size puts the icon's center on the tap. For
                        // example, at 3 px per dp the 80 dp icon is 240 px, so a tap at x=500
                        // places the icon's left edge at 380.
                        mClickFocusView.setX(focusCenterX - halfFocusSize);
                        mClickFocusView.setY(focusCenterY - halfFocusSize);
                    }
                    // 1000ms后隐藏视图
                    if(hideFocusHandler!=null){
                        // Message 1 hides the focus icon after one second. HideFocusHandler hides it
                        // for any message it receives.
                        hideFocusHandler.sendEmptyMessageDelayed(1,1000);
                    }
                    /**
                     * 4、通过 setFocusAreas 方法和 setMeteringAreas 方法设置了聚焦的区域（这个区域和先前设置的聚焦图标的位置区域相同）。
                     */
                    try {
                        // A weight of 1000 is the top of the Camera.Area weight range, so this
                        // single area gets full priority.
                        Camera.Area area = new Camera.Area(focusRect, 1000);
                        Camera.Parameters cameraParameters = camera.getParameters();
                        List<Camera.Area> focusAreas = new ArrayList<>();
                        List<Camera.Area> meteringAreas = new ArrayList<>();
                        // The area is added only when the device reports metering-area support.
                        // Otherwise both lists stay empty when they are passed to the parameters.
                        if (cameraParameters.getMaxNumMeteringAreas() > 0) {
                            focusAreas.add(area);
                            meteringAreas.add(area);
                        }
                        // The mode is forced to "auto" because focus areas only take effect
                        // through an explicit autoFocus call, which follows below.
                        cameraParameters.setFocusMode("auto");
                        cameraParameters.setFocusAreas(focusAreas);
                        cameraParameters.setMeteringAreas(meteringAreas);
                        //5 .开始聚焦，首先把之前的聚焦取消掉，然后再进行聚焦操作
                        camera.cancelAutoFocus();
                        camera.setParameters(cameraParameters);
                        // The callback applies the cameraParameters object captured before the
                        // focus run once more. The camera argument inside it shadows the field.
                        camera.autoFocus(new Camera.AutoFocusCallback() {
                            @Override
                            public void onAutoFocus(boolean success, Camera camera) {
                                UniLogUtils.e("开始对焦：" + success);
                                try {
                                    cameraParameters.setFocusMode("auto");
                                    camera.setParameters(cameraParameters);
                                } catch (Exception e) {
                                    UniLogUtils.e("设置对焦参数失败：" + e.getMessage());
                                }
                            }
                        });
                    } catch (Exception e) {
                        UniLogUtils.e("对焦操作失败：" + e.getMessage());
                    }
                } else if (event.getPointerCount() == 2) {
                    int action = event.getActionMasked();
                    switch (action) {
                        case MotionEvent.ACTION_POINTER_DOWN:
                            // POINTER_DOWN fires when the second finger lands. The spacing at that
                            // moment becomes the baseline for the first move step.
                            lastFingerSpacing = getFingerSpacing(event);
                            isZooming = true;
                            break;
                        case MotionEvent.ACTION_MOVE:
                            if (isZooming) {
                                float currentFingerSpacing = getFingerSpacing(event);
                                // 计算缩放增量，200f为系数
                                float zoomIncrement = (currentFingerSpacing - lastFingerSpacing) / 200f;
                                float newZoomLevel = 1f + zoomIncrement;
                                setZoom(newZoomLevel);
                                lastFingerSpacing = currentFingerSpacing;
                            }
                            break;
                        case MotionEvent.ACTION_POINTER_UP:
                            // Lifting either finger ends the gesture. A new POINTER_DOWN is needed
                            // before further moves change the zoom.
                            isZooming = false;
                            break;
                    }
                }
                return true;
            }
        });
        mClickFocusView = view.findViewById(R.id.mClickFocusView);
        mWaterMarkRootView = view.findViewById(R.id.mWaterMarkRootView);
        // The callback is registered only once per component. surfaceCreated and surfaceChanged
        // then replace mHolder with the holder they receive.
        if (mHolder == null) {
            mHolder = surfaceView.getHolder();
            mHolder.addCallback(this);
        }
        // Both flags are reset so that a host view created again after a destroy can pass
        // canUseCameraNow.
        isComponentDestroyed = false;
        isActivityPaused = false;
        UniLogUtils.e("原生相机插件预览视图生命周期：initComponentHostView");
        return frameLayout;
    }

    /**
     * Handles the delayed hide messages sent after a tap. Because the handler is built with the
     * no-argument constructor, it runs on the Looper of the thread that constructs the component.
     */
    private class HideFocusHandler extends Handler{
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // The instance context is cast to Activity so the hide can be posted with
            // runOnUiThread. The null checks skip the hide once the instance or its context is
            // gone.
            if (mUniSDKInstance != null &&
                    mUniSDKInstance.getContext() != null
            ) {
                ((Activity) mUniSDKInstance.getContext()).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (mClickFocusView != null) {
                            mClickFocusView.setVisibility(View.GONE);
                        }
                    }
                });
            }
        }
    }
    /**
     * 视频帧率、码率与分辨率级别
     */
    int frameRate = 25,bitRate=1,sizeLevel=5;
    @Override
    @UniComponentProp(name = "frameRate")
    public void frameRate(int value){
        // The value is kept here and also passed to BaseCamera. The same is done in bitRate.
        frameRate = value;
        super.frameRate(value);
    }
    @Override
    @UniComponentProp(name = "bitRate")
    public void bitRate(int value){
        bitRate = value;
        super.bitRate(value);
    }
    /**
     * 设置分辨率级别（1-5）
     * @param level 级别：1=最小分辨率，5=最大分辨率
     */
    @UniComponentProp(name = "sizeLevel")
    public void sizeLevel(int level){
        // Clamping keeps sizeLevel in 1 to 5, so 0 becomes 1 and 9 becomes 5. Both saveImage's
        // quality table and startPreview's picture-size choice rely on that range.
        if (level < 1) {
            sizeLevel = 1;
        } else if (level > 5) {
            sizeLevel = 5;
        } else {
            sizeLevel = level;
        }
        UniLogUtils.e("【拍照调试】sizeLevel属性被设置为：" + level);
    }
    /**
     * Built together with the component, which sets the Looper the hide messages run on.
     */
    private HideFocusHandler hideFocusHandler = new HideFocusHandler();
    /**
     * Holds the actual zoom factor taken from the device's ratio table, not the zoom index. Pinch
     * gestures multiply against this value.
     */
    private float currentZoom = 1f; // 当前缩放级别
    private float lastFingerSpacing; // 上次手指间距
    private boolean isZooming = false; // 是否正在缩放

    private boolean hasValidSurface() {
        // Surface.isValid turns false once the surface has been destroyed, even while the holder
        // object still exists.
        return mHolder != null && mHolder.getSurface() != null && mHolder.getSurface().isValid();
    }

    private boolean canUseCameraNow() {
        // Every JS entry point, every permission callback and each step of startPreview checks
        // this condition again. Any single failure, such as a paused activity or a zero-size
        // surface, blocks camera use.
        return !isComponentDestroyed
                && !isActivityPaused
                && isSurfaceAvailable
                && hasValidSurface()
                && mUniSDKInstance != null
                && mUniSDKInstance.getContext() != null;
    }

    private boolean canStartPreview(int requestSeq) {
        // A callback is stale once any later checkPermission or invalidatePreviewRequests has
        // incremented previewRequestSeq.
        return requestSeq == previewRequestSeq && canUseCameraNow();
    }

    private void invalidatePreviewRequests() {
        // Incrementing the number makes every permission or picture callback holding an older
        // value exit. The merged restart is dropped as well, so nothing restarts after a pause or
        // destroy.
        previewRequestSeq++;
        isStartingPreview = false;
        clearPendingPreviewRestart();
    }

    private void clearPendingPreviewRestart() {
        pendingPreviewRestart = false;
        pendingPreviewRestartReason = "";
    }

    /**
     * A plain start does nothing while a preview is running or starting. Unlike a restart, it
     * never invalidates the request in flight.
     */
    private void requestPreviewStart(String reason) {
        if (!canUseCameraNow()) {
            UniLogUtils.e("跳过启动预览：" + reason + " surface=" + isSurfaceAvailable
                    + " destroyed=" + isComponentDestroyed + " paused=" + isActivityPaused);
            return;
        }
        if (isPreviewing || isStartingPreview) {
            UniLogUtils.e("跳过重复启动预览：" + reason + " isPreviewing=" + isPreviewing
                    + " isStartingPreview=" + isStartingPreview);
            return;
        }
        checkPermission();
    }

    private void requestPreviewRestart(String reason) {
        if (!canUseCameraNow()) {
            UniLogUtils.e("跳过重启预览：" + reason + " surface=" + isSurfaceAvailable
                    + " destroyed=" + isComponentDestroyed + " paused=" + isActivityPaused);
            return;
        }
        // While a start is in progress only the request is recorded.
        // runPendingPreviewRestartIfNeeded replays it after startPreview succeeds, so settings
        // changed meanwhile, such as camera facing or flash, still get applied.
        if (isStartingPreview) {
            pendingPreviewRestart = true;
            pendingPreviewRestartReason = reason;
            UniLogUtils.e("合并重启预览请求：" + reason);
            return;
        }
        // Otherwise older callbacks are invalidated, and checkPermission then increments the
        // number again for the new request.
        invalidatePreviewRequests();
        checkPermission();
    }

    private void runPendingPreviewRestartIfNeeded(String stage) {
        if (!pendingPreviewRestart) {
            return;
        }
        String reason = pendingPreviewRestartReason;
        // The pending flag is cleared before the restart runs, so the restart does not trigger
        // itself again. isStartingPreview has already been cleared by startPreview, so the restart
        // is not merged a second time.
        clearPendingPreviewRestart();
        if (!canUseCameraNow()) {
            UniLogUtils.e("跳过合并后的重启预览：" + stage + " reason=" + reason);
            return;
        }
        UniLogUtils.e("执行合并后的重启预览：" + stage + " reason=" + reason);
        requestPreviewRestart("pending:" + reason);
    }

    /**
     *SurfaceHolder.Callback
     */
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        mHolder = holder;
        // The surface is only marked as available here. Starting waits for surfaceChanged, which
        // reports the size that startPreview needs.
        isSurfaceAvailable = true;
        UniLogUtils.e("原生相机插件预览视图生命周期：surfaceCreated w=" + App.saveWidth + " h=" + App.saveHeight);
    }
    public static MyClass myClass;
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        if (isComponentDestroyed) {
            UniLogUtils.e("surfaceChanged 已销毁，忽略");
            return;
        }
        mHolder = holder;
        // A zero width or height, or an invalid surface, marks the surface as unavailable, which
        // blocks every later start until a usable size arrives.
        isSurfaceAvailable = width > 0 && height > 0 && hasValidSurface();
        // These shared static App fields feed startPreview's preview-size choice and the logs.
        App.saveWidth = width;
        App.saveHeight = height;
        App.windowWidth = UniViewUtils.getWeexWidth(mUniSDKInstance.getInstanceId());
        App.windowHeight = UniViewUtils.getUniHeight(mUniSDKInstance.getInstanceId());
        UniLogUtils.e("预览尺寸设置 - 预览容器尺寸：" + width + "x" + height + " 保存尺寸：" + App.saveWidth + "x" + App.saveHeight + " 窗口尺寸：" + App.windowWidth + "x" + App.windowHeight);
        // A new instance is created on every surface change and stored in the static field, which
        // onActivityDestroy clears.
        myClass = new MyClass(mUniSDKInstance.getContext());
        // In manual mode (autoPreview false) the page starts preview with startPreviewByUser.
        if (!isPreviewing && isAutoPreview) {
            requestPreviewStart("surfaceChanged");
        }
        UniLogUtils.e("原生相机插件预览视图生命周期：surfaceChanged -- isPreviewing：" + isPreviewing + "  isAutoPreview：" + isAutoPreview);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // The surface is marked unavailable and the requests are invalidated before anything is
        // released, so a permission callback arriving afterwards finds the environment gone.
        // Recording is stopped before the camera it reads frames from is released.
        isSurfaceAvailable = false;
        invalidatePreviewRequests();
        if (isRecording) {
            stopRecord();
        }
        stopPreview("surfaceDestroyed");
        UniLogUtils.e("原生相机插件预览视图生命周期：surfaceDestroyed");
    }

    /**
     * 设置 图片 水印
     * @param mImageData
     */
    @UniJSMethod
    public void setImageWaterMark(List<Map<String,Object>> mImageData) {
        // If the new list is empty, or its length differs from the array, every old image view is
        // removed and the array is dropped. For the same length, the views are kept and updated in
        // place. For example, 3 existing views and a new list of 2 means all 3 are removed and 2
        // are created.
        try {
            isChangeWaterMark = true;
            this.mImageData = mImageData;
            if (mImageData == null || mImageData.size() == 0 || (waterMark4Images != null && waterMark4Images.length != mImageData.size())){
                if(waterMark4Images != null && waterMark4Images.length > 0){
                    for (int i = 0; i < waterMark4Images.length; i++) {
                        if(waterMark4Images[i] != null){
                            mWaterMarkRootView.removeView(waterMark4Images[i]);
                        }
                    }
                    waterMark4Images = null;
                }
            }
        }catch (Exception e){
            return;
        }

        if(mImageData != null && mImageData.size() != 0){
            if(waterMark4Images == null){
                waterMark4Images = new WaterMark4Image[mImageData.size()];
            }
            for (int i = 0; i < mImageData.size(); i++) {
                // Views are looked up by tag rather than through the array, so a kept array only
                // gets entries assigned for views created in this call.
                WaterMark4Image temp = mWaterMarkRootView.findViewWithTag("img"+i);
                if(temp == null){
                    waterMark4Images[i] = new WaterMark4Image(mUniSDKInstance.getContext());
                    temp =  waterMark4Images[i];
                    temp.setTag("img"+i);
                    // Each click handler receives kind code 2 and the item's index.
                    temp.setOnClickListener(new WaterMarkClickEvent(2,i));
                    mWaterMarkRootView.addView(temp);
                }
                temp.updateData(mImageData.get(i));
            }
        }
    }

    /**
     * 工程信息模板  水印
     * @param mTableData
     */
    @UniJSMethod
    public void setTableWaterMark(Map<String,Object> mTableData) {
        // The table is a single view identified by its getWaterMarkName tag. It is added only when
        // no child carries that tag, and updateData is then called on the instance that
        // newInstance returned.
        this.mTableData = mTableData;
        isChangeWaterMark = true;
        if(mTableData != null && mTableData.isEmpty() == false){
            WaterMark4Table temp  = WaterMark4Table.newInstance(mUniSDKInstance.getContext());
            temp.setTag(temp.getWaterMarkName());
            if( mWaterMarkRootView.findViewWithTag(temp.getWaterMarkName()) == null ){
                mWaterMarkRootView.addView(temp);
            }
            temp.updateData(mTableData);
        }else{
            // Null or empty data removes the instance returned by newInstance. removeView only
            // affects that exact instance if it is a child of the layout.
            mWaterMarkRootView.removeView(WaterMark4Table.newInstance(mUniSDKInstance.getContext()));
        }
    }


    /**
     * 设置多个标签水印
     * @param mTagData
     */
    @UniJSMethod
    public void setTagWaterMark(List<Map<String,Object>> mTagData) {
        // Follows the same rebuild rules as setImageWaterMark, with "tag"+i tags and kind code 4.
        this.mTagData = mTagData;
        isChangeWaterMark = true;
        try {
            if(mTagData == null || mTagData.size() == 0 || (waterMark4Tags != null && waterMark4Tags.length != mTagData.size())){
                if(waterMark4Tags != null && waterMark4Tags.length > 0){
                    for (int i = 0; i < waterMark4Tags.length; i++) {
                        if(waterMark4Tags[i] != null){
                            mWaterMarkRootView.removeView(waterMark4Tags[i]);
                        }
                    }
                    waterMark4Tags = null;
                }
            }
        }catch (Exception e){
            return;
        }

        if(mTagData != null && mTagData.size() != 0){
            if(waterMark4Tags == null){
                waterMark4Tags = new WaterMark4Tag[mTagData.size()];
            }
            for (int i = 0; i < mTagData.size(); i++) {
                WaterMark4Tag temp = mWaterMarkRootView.findViewWithTag("tag"+i);
                if(temp == null){
                    waterMark4Tags[i] = new WaterMark4Tag(mUniSDKInstance.getContext());
                    temp =  waterMark4Tags[i];
                    temp.setTag("tag"+i);
                    temp.setOnClickListener(new WaterMarkClickEvent(4,i));
                    mWaterMarkRootView.addView(temp);
                }
                temp.updateData(mTagData.get(i));
            }

        }

    }

    /**
     * 项目信息文字  水印
     * @param mProjectData
     */
    @UniJSMethod
    public void setTextWaterMark(Map<String,Object> mProjectData) {
        // Works like setTableWaterMark. The click listener with kind code 1 is attached only when
        // the view is first added.
        this.mProjectData = mProjectData;
        isChangeWaterMark = true;
        if(mProjectData != null && mProjectData.isEmpty() == false){
            WaterMark4Project temp  = WaterMark4Project.newInstance(mUniSDKInstance.getContext());
            temp.setTag(temp.getWaterMarkName());
            if( mWaterMarkRootView.findViewWithTag(temp.getWaterMarkName()) == null ){
                mWaterMarkRootView.addView(temp);
                temp.setOnClickListener(new WaterMarkClickEvent(1,0));
            }
            temp.updateData(mProjectData);
        }else{
            mWaterMarkRootView.removeView(WaterMark4Project.newInstance(mUniSDKInstance.getContext()));
        }
    }

    //记录当前的水印布局 bitmap
    protected boolean isChangeWaterMark = true;
    /**
     * Caches the watermark layer rendered for video. onPreviewFrame rebuilds it only when
     * isChangeWaterMark is set, so a recording reuses one bitmap until a setter runs again.
     * onActivityDestroy recycles it.
     */
    protected Bitmap lastWaterMark = null;
    /**
     * 保存拍照图片
     *
     * @param bytes 图片二进制数据
     */
    public void saveImage(byte[] bytes) {
        // 检查组件是否已被销毁
        if (isComponentDestroyed || mWaterMarkRootView == null) {
            UniLogUtils.e("组件已销毁，跳过保存图片");
            return;
        }
        
        // The order is: decode, rotate by the sensor-derived angle, mirror for the front camera,
        // merge the watermark, optionally rotate for landscape, then compress at the quality
        // chosen by sizeLevel and write.
        try {
            // 解码图片数据，使用原始尺寸不进行缩放
            BitmapFactory.Options options = new BitmapFactory.Options();
            // A sample size of 1 decodes the full resolution, so the memory used equals width
            // times height times 4 bytes in ARGB_8888.
            options.inSampleSize = 1; // 不进行采样缩小，保持原始尺寸
            options.inPreferredConfig = Bitmap.Config.ARGB_8888; // 使用高质量颜色模式
            Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
            
            if (bitmap == null) {
                // 如果解码失败，抛出异常
                throw new IllegalStateException("照片数据解码失败");
            }
        
            // A rotation of 0 skips the extra bitmap copy. The angle depends on both
            // photoRotationDegrees and the decoded width and height.
            int bitmapRotation = CameraOrientationMath.resolveBitmapRotation(
                    photoRotationDegrees,
                    bitmap.getWidth(),
                    bitmap.getHeight());
            UniLogUtils.e("照片方向诊断：model=" + Build.MODEL + " cameraType=" + cameraType
                    + " sensorOrientation=" + cameraSensorOrientation
                    + " displayRotation=" + displayRotationDegrees
                    + " photoRotation=" + photoRotationDegrees
                    + " bitmapRotation=" + bitmapRotation
                    + " decodedSize=" + bitmap.getWidth() + "x" + bitmap.getHeight());
            if (bitmapRotation != 0) {
                Matrix matrix = new Matrix();
                matrix.postRotate(bitmapRotation); /*翻转bitmapRotation度*/
                bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                LogUtils.e("插件检测中 旋转" + bitmapRotation + "度");
            }
            // For the back camera this matrix stays the identity, and the bitmap is still passed
            // through createBitmap.
            Matrix matrix = new Matrix();
            // 前置摄像头需要镜像翻转
            if (cameraType == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                // 使用左右镜像变换
                matrix.postScale(-1.0f, 1.0f);
                UniLogUtils.e("应用镜像翻转");
            }
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            // 照片需要加上水印再保存
            ImageUtil.mergeWaterMark2Photo(bitmap, mWaterMarkRootView);

            // 根据实际横竖屏方向旋转图片
            if (isAbleLandscape && !"normal".equals(direction)) {
                Matrix rotateMatrix = new Matrix();
                if ("left".equals(direction)) {
                    rotateMatrix.setRotate(-90);  // 向左旋转 90 度
                }
                if ("right".equals(direction)) {
                    rotateMatrix.setRotate(90); 
                }
                if ("reverse".equals(direction)) {
                    rotateMatrix.setRotate(180);
                }
                bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), rotateMatrix, true);
            }
            // The base file name comes from the current time in milliseconds, so two photos taken
            // in the same millisecond would get the same name.
            imageFileName = "lq_img_" + System.currentTimeMillis();
            // 根据sizeLevel配置动态计算JPEG压缩质量（1-5对应10-100）
            int quality = 100; // 默认最高质量
            UniLogUtils.e("【拍照调试】当前sizeLevel值：" + sizeLevel);
            // Maps sizeLevel to JPEG quality: 5 gives 100, 4 gives 80, 3 gives 55, 2 gives 25, and
            // 1 or anything lower gives 10. For example, sizeLevel 3 writes at quality 55.
            if (sizeLevel >= 5) {
                quality = 100;
            } else if (sizeLevel >= 4) {
                quality = 80;
            } else if (sizeLevel >= 3) {
                quality = 55;
            } else if (sizeLevel >= 2) {
                quality = 25;
            } else {
                quality = 10;
            }
            UniLogUtils.e("【拍照调试】计算得到的quality值：" + quality + " (照片尺寸：" + bitmap.getWidth() + "x" + bitmap.getHeight() + ")");
            // Without album saving, the photo goes to the sandbox. Otherwise the helper depends on
            // whether the SDK is below Android Q. Each helper's return value replaces
            // imageSavePath.
            if (isSave2Album == false) {
                // 高清保存私有目录
                imageSavePath = FileUtil.saveSandBoxHighQuality(bitmap, quality);
            } else {
                //判断android Q版本以上是不是使用分区存储模式
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                    imageSavePath = FileUtil.saveFileUnderAndroidQHighQuality(mUniSDKInstance.getContext(), bitmap, imageFileName, imageFormat, imageSavePath, isSave2Album, quality);
                } else {
                    imageSavePath = FileUtil.saveFileOnAndroidQHighQuality(mUniSDKInstance.getContext(), imageSavePath, imageFileName, bitmap, isSave2Album, quality);
                }
            }
            // Success is reported after the write returns and before the bitmap is recycled. Any
            // exception above is reported under code 2004 instead.
            backData("onTakePhotoSuccess", 200, "拍照成功，图片保存成功！");
            // 释放Bitmap资源
            if (bitmap != null && !bitmap.isRecycled()) {
                bitmap.recycle();
            }
        } catch (Exception e) {
            UniLogUtils.e("拍照保存出现异常：" + e.toString());
            backData("onReceiveInfo", 2004, "拍照图片保存失败:[" + e.toString() + "]");
            e.printStackTrace();
        }
    }

    /**
     * The audio permission is added to the request when isNeedRecordModule is above 0. If access
     * is denied, the start flag and the merged restart are both cleared, so no restart runs until
     * a new request comes in.
     */
    public void checkPermission() {
        if (!canUseCameraNow()) {
            UniLogUtils.e("跳过权限申请：相机预览环境不可用");
            return;
        }
        String[] permission = CameraPermissionUtil.previewPermissions(isNeedRecordModule > 0);
        // The pre-increment gives this request a new generation number, which makes every earlier
        // outstanding permission callback stale.
        int requestSeq = ++previewRequestSeq;
        isStartingPreview = true;
        XXPermissions.with(mUniSDKInstance.getContext())
                .permission(permission)
                .request((permissions, all) -> {
                    UniLogUtils.e("权限--->" + all + "  " + permissions.toString());
                    if (!canStartPreview(requestSeq)) {
                        isStartingPreview = false;
                        UniLogUtils.e("权限回调已过期，跳过启动预览 requestSeq=" + requestSeq + " current=" + previewRequestSeq);
                        return;
                    }
                    if (all) {
                        //如果权限都被允许了 就重新开始预览
                        startPreview(requestSeq);
                    } else {
                        isStartingPreview = false;
                        clearPendingPreviewRestart();
                    }
                });
    }

    private void updateCameraOrientationInfo() {
        // Must run after cameraType is set and before setDisplayOrientation. If the camera info
        // cannot be read, a 90-degree sensor is assumed.
        Camera.CameraInfo info = new Camera.CameraInfo();
        try {
            Camera.getCameraInfo(cameraType, info);
            cameraSensorOrientation = CameraOrientationMath.normalizeDegrees(info.orientation);
        } catch (Exception e) {
            cameraSensorOrientation = 90;
            UniLogUtils.e("读取相机方向失败，使用默认90度：" + e.toString());
        }
        displayRotationDegrees = getDisplayRotationDegrees();
        boolean isFrontCamera = cameraType == Camera.CameraInfo.CAMERA_FACING_FRONT;
        // Both the preview rotation and the photo rotation come from the same sensor angle,
        // display angle and front-camera flag, and saveImage later reads photoRotationDegrees.
        previewDisplayOrientation = CameraOrientationMath.resolvePreviewDisplayOrientation(
                cameraSensorOrientation,
                displayRotationDegrees,
                isFrontCamera);
        photoRotationDegrees = CameraOrientationMath.resolvePhotoRotation(
                cameraSensorOrientation,
                displayRotationDegrees,
                isFrontCamera);
        UniLogUtils.e("相机方向诊断：model=" + Build.MODEL
                + " cameraType=" + cameraType
                + " sensorOrientation=" + cameraSensorOrientation
                + " displayRotation=" + displayRotationDegrees
                + " previewDisplayOrientation=" + previewDisplayOrientation
                + " photoRotation=" + photoRotationDegrees);
    }

    private int getDisplayRotationDegrees() {
        int displayRotation = Surface.ROTATION_0;
        try {
            // The Activity's window manager is used when available, and the system service
            // otherwise. Any failure falls back to rotation 0.
            Context context = mUniSDKInstance.getContext();
            WindowManager windowManager = null;
            if (context instanceof Activity) {
                windowManager = ((Activity) context).getWindowManager();
            } else if (context != null) {
                windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            }
            if (windowManager != null && windowManager.getDefaultDisplay() != null) {
                displayRotation = windowManager.getDefaultDisplay().getRotation();
            }
        } catch (Exception e) {
            UniLogUtils.e("读取屏幕方向失败，使用ROTATION_0：" + e.toString());
        }
        return surfaceRotationToDegrees(displayRotation);
    }

    /**预览的帧数回调*/
    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        // Frames from a released or replaced camera instance are ignored, so an old camera's late
        // frames never reach the muxer.
        if (isComponentDestroyed || camera == null || camera != this.camera) {
            return;
        }
        // With setPreviewCallbackWithBuffer, frames keep arriving only while buffers are returned
        // to the camera, so even idle preview frames hand buffer 0 back.
        if (!isRecording) {
            // 非录像状态下，只需添加缓冲区
            try {
                camera.addCallbackBuffer(getCacheBuffer(0));
            } catch (Exception e) {
                UniLogUtils.e("添加预览缓存失败：" + e.toString());
            }
            return;
        }

        if (data == null) {
            return;
        }
        //录像时给视频加水印，预览回调的数据传递给视频编码
        if (isChangeWaterMark) {
            isChangeWaterMark = false;
            //获取当前水印图bitmap
            if (mWaterMarkRootView.getChildCount() > 0) {
                lastWaterMark = ImageUtil.viewToBitmap4Video(mWaterMarkRootView);
            } else {
                lastWaterMark = null;
            }
        }
        //视频加上 水印
        MediaMuxerThread.addVideoFrameData(data, lastWaterMark);
        // 重新添加缓冲区以维持预览流
        try {
            camera.addCallbackBuffer(getCacheBuffer());
        } catch (Exception e) {
            UniLogUtils.e("添加录像预览缓存失败：" + e.toString());
        }
    }

    /**
     * Each release step has its own try block, so a failure in setPreviewCallback or stopPreview
     * still leads to release being attempted.
     */
    private void safeReleaseCamera(Camera item, String tag) {
        if (item == null) {
            return;
        }
        try {
            item.setPreviewCallback(null);
        } catch (Exception e) {
            UniLogUtils.e("释放相机清理回调失败：" + tag + " " + e.toString());
        }
        try {
            item.stopPreview();
        } catch (Exception e) {
            UniLogUtils.e("释放相机停止预览失败：" + tag + " " + e.toString());
        }
        try {
            item.release();
        } catch (Exception e) {
            UniLogUtils.e("释放相机失败：" + tag + " " + e.toString());
        }
        if (camera == item) {
            camera = null;
        }
        UniLogUtils.e("原生相机插件 释放预览：" + tag);
    }

    private void stopPreview(String tag) {
        // The flag is cleared before the release so that takePhoto and the gates see no preview.
        // This also works when camera is already null, because safeReleaseCamera returns early.
        isPreviewing = false;
        safeReleaseCamera(camera, tag);
        camera = null;
        destroyCacheBuffer();
    }

    private void startPreview(int requestSeq) {
        // Staleness is checked at entry, again after the old camera is stopped, and once more
        // after the parameters are set and before the display is attached.
        if (!canStartPreview(requestSeq)) {
            isStartingPreview = false;
            return;
        }
        // Any open camera is released first, because Camera.open fails while the same camera is
        // still held.
        stopPreview("restartPreview");
        isStartingPreview = true;
        Camera openedCamera = null;
        try {
            if (!canStartPreview(requestSeq)) {
                isStartingPreview = false;
                return;
            }
            // 这里打开摄像头是手机的默认比例
            camera = Camera.open(cameraType);
            openedCamera = camera;
            updateCameraOrientationInfo();
            camera.setDisplayOrientation(previewDisplayOrientation);
            Camera.Parameters parameters = camera.getParameters();
            parameters.setPreviewFormat(ImageFormat.NV21);
            //设置最佳预览尺寸
            Camera.Size bestSize = Utils.getOptimalSizeByBest(parameters, App.saveHeight, App.saveWidth);
            UniLogUtils.e("最佳分辨率：" + bestSize.width + "  " + bestSize.height);
            App.previewWidth = bestSize.width;
            App.previewHeight = bestSize.height;
            //如果支持自动对焦
            if (autoFocus) {
                //获取支持自动聚焦的方式
                List<String> supportModeList = parameters.getSupportedFocusModes();
                if (supportModeList.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
                    //优先使用视频连续聚焦
                    parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
                } else if (supportModeList.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                    //其次使用照片聚焦
                    parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
                } else if (supportModeList.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
                    //最后使用普通的聚焦
                    parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
                }
            }
            // 设置录像提示以优化录像质量
            parameters.setRecordingHint(true);
            //后置镜头才设置闪光灯模式
            if (cameraType == Camera.CameraInfo.CAMERA_FACING_BACK) {
                parameters.setFlashMode(flashMode);
            }
            // The layout update runs after the preview size is stored in App, because the layout
            // math reads App.previewWidth and App.previewHeight.
            updatePreviewSurfaceLayout();
            parameters.setPreviewSize(App.previewWidth, App.previewHeight);//设置预览尺寸
            UniLogUtils.e("设置XX预览分辨率：" + App.previewWidth + "  " + App.previewHeight);
            Camera.Size optimalPicSize;
            //sizeLevel 分辨率级别 1-5 级别1=最小分辨率，5=最大分辨率，其他=自动计算最佳分辨率
            if (sizeLevel > 0) {
                //使用分辨率级别配置
                optimalPicSize = Utils.getOptimalSizeByLevel(parameters, sizeLevel, App.previewWidth, App.previewHeight);
            } else {
                //使用自动计算模式（高质量）
                optimalPicSize = Utils.getOptimalPictureSize(parameters, App.previewWidth, App.previewHeight, "high");
            }
            UniLogUtils.e("设置XX最佳照片分辨率：" + optimalPicSize.width + "  " + optimalPicSize.height);
            parameters.setPictureSize(optimalPicSize.width, optimalPicSize.height);
            //白平衡（模拟器下可能无效）
            List<String> whiteBalance = parameters.getSupportedWhiteBalance();
            if (whiteBalance.contains(Camera.Parameters.WHITE_BALANCE_AUTO)) {
                UniLogUtils.e("支持白平衡，并设置为自动");
                parameters.setWhiteBalance(Camera.Parameters.WHITE_BALANCE_AUTO);
            } else if (whiteBalance.contains(Camera.Parameters.WHITE_BALANCE_DAYLIGHT)) {
                UniLogUtils.e("不支持白平衡，并设置白天模式");
                parameters.setWhiteBalance(Camera.Parameters.WHITE_BALANCE_DAYLIGHT);
            }
            // Stores the bits per pixel of the preview format, which is 12 for NV21.
            previewFormat = ImageFormat.getBitsPerPixel(parameters.getPreviewFormat());
            camera.setParameters(parameters);
            // If the request went stale while the camera was being configured, the opened camera
            // is released and the field is cleared before a display is attached.
            if (!canStartPreview(requestSeq)) {
                safeReleaseCamera(openedCamera, "startPreview stale before display");
                isStartingPreview = false;
                return;
            }
            // Attaching the display comes before the buffer and callback setup, and startPreview
            // is called last.
            camera.setPreviewDisplay(mHolder);
            initCacheBuffer();//初始化视频预览缓存
            camera.addCallbackBuffer(getCacheBuffer(0));//设置数据缓存
            camera.setPreviewCallbackWithBuffer(this);
            camera.startPreview();//开始预览
            isPreviewing = true;
            isStartingPreview = false;
            UniLogUtils.e("原生相机插件 启动预览成功 requestSeq=" + requestSeq);
            // Any restart merged while this start ran is replayed only now, on success.
            runPendingPreviewRestartIfNeeded("startPreviewSuccess");
        } catch (Exception e) {
            e.printStackTrace();
            UniLogUtils.e("摄像头模式发生异常：" + e.toString());
            isPreviewing = false;
            isStartingPreview = false;
            clearPendingPreviewRestart();
            // On failure, the camera opened by this call is released, or the field if none was
            // opened yet, and the merged restart is dropped.
            safeReleaseCamera(openedCamera != null ? openedCamera : camera, "startPreview failed");
            destroyCacheBuffer();
        }
    }

    @UniJSMethod
    public void takePhoto() {
        if (!canUseCameraNow()) {
            backData("onReceiveInfo", 400, "相机预览环境不可用，请重新进入相机页面");
            return;
        }
        if (!isPreviewing || this.camera == null) {
            backData("onReceiveInfo", 400, "请先开启预览，自动模式下插件会自行控制，手动模式下需自行调用startPreviewByUser()方法");
            return;
        }
        if (this.camera == null) {
            //预览不成功
            return;
        }
        // The permissions requested depend on album saving and the SDK version. The current
        // generation number is captured without incrementing it, so a restart or pause before the
        // grant cancels the capture.
        String[] permission = CameraPermissionUtil.takePhotoPermissions(isSave2Album, Build.VERSION.SDK_INT);
        int requestSeq = previewRequestSeq;
        XXPermissions.with(mUniSDKInstance.getContext())
                .permission(permission)
                .request((permissions, all) -> {
                    UniLogUtils.e("权限--->" + all + "  " + permissions.toString());
                    if (!canStartPreview(requestSeq) || this.camera == null || !isPreviewing) {
                        UniLogUtils.e("拍照权限回调已过期，跳过拍照");
                        return;
                    }
                    if (all) {
                        // Path slot 1 is claimed before capture, and every exit from the picture
                        // callback or a failed takePicture call releases it again with
                        // resetFullPath(1).
                        getFullPath(1);
                        Camera.ShutterCallback shutterCallback = () -> {
                            backData("onReceiveInfo", 200, "拍照快门已按下");
                            Log.d("照相", "按下快门");
                        };
                        
                        // 根据当前缩放级别动态调整降噪参数
                        try {
                            Camera.Parameters params = this.camera.getParameters();
                            
                            // 应用降噪参数
                            applyNoiseReduction(params, (int) currentZoom);
                            
                            // 缩放时额外开启波浪降噪与原始降噪参数
                            if (currentZoom > 1.0f) {
                                // Vendor keys are set only if the parameters already report them,
                                // because get returns null for keys the driver does not know.
                                if (params.get("wavelet-denoise") != null) {
                                    params.set("wavelet-denoise", "on");
                                }
                                
                                if (params.get("raw-denoise") != null) {
                                    params.set("raw-denoise", "on");
                                }
                            }
                            
                            // 应用新的参数
                            this.camera.setParameters(params);
                        } catch (Exception e) {
                            UniLogUtils.e("拍照前设置降噪参数失败：" + e.toString());
                        }
                        
                        // The preview is restarted before anything else, because Camera1 stops the
                        // preview after takePicture. If the restart fails, isPreviewing is cleared
                        // and a manual restart is needed.
                        Camera.PictureCallback pictureCallback = (data, camera) -> {
                            if (!canStartPreview(requestSeq) || camera == null || camera != this.camera) {
                                UniLogUtils.e("拍照回调已过期，跳过保存");
                                resetFullPath(1);
                                return;
                            }
                            backData("onReceiveInfo", 200, "拍照的相片数据已经收到，等待进行保存处理保存");
                            try {
                                //重新开始预览
                                camera.startPreview();
                                isPreviewing = true;
                            } catch (Exception e) {
                                //标识为假 改成手动预览
                                isPreviewing = false;
                                UniLogUtils.e("拍照后恢复预览失败：" + e.toString());
                            }
                            // Staleness is checked again after the restart, so a pause that
                            // happened in between skips the save.
                            if (!canStartPreview(requestSeq)) {
                                resetFullPath(1);
                                return;
                            }
                            saveImage(data);
                            resetFullPath(1);
                            Log.d("照相", "拍照了");
                        };
                        try {
                            this.camera.takePicture(shutterCallback, null, pictureCallback);
                        } catch (Exception e) {
                            resetFullPath(1);
                            backData("onReceiveInfo", 400, "拍照失败：" + e.toString());
                            UniLogUtils.e("调用拍照失败：" + e.toString());
                        }
                    }
                });
    }

    /**
     * 开启录像前必须先开启预览
     */
    @UniJSMethod
    public void startRecord() {
        if (!canUseCameraNow() || camera == null) {
            backData("onReceiveInfo", 400, "相机预览环境不可用，无法开始录像");
            return;
        }
        // Recording asks for camera, audio and storage permissions every time, and checks
        // staleness with the same captured-generation rule as takePhoto.
        String[] permission = {Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE};
        int requestSeq = previewRequestSeq;
        XXPermissions.with(mUniSDKInstance.getContext())
                .permission(permission)
                .request((permissions, all) -> {
                    UniLogUtils.e("权限--->" + all + "  " + permissions.toString());
                    if (!canStartPreview(requestSeq) || camera == null) {
                        UniLogUtils.e("录像权限回调已过期，跳过录像");
                        return;
                    }
                    if (all) {
                        //录像时需要 初始化视频预览缓存
                        initCacheBuffer();
                        frameCount = 0;
                        camera.addCallbackBuffer(getCacheBuffer(0));//设置预览数据缓存， 用于生成视频，处理水印
                        backData("onReceiveInfo", 200, "开始录像");
                        getFullPath(2);
                        MediaMuxerThread.startMuxer();//开始合成视频
                        isRecording = true;
                    }
                });
    }

    /**
     * 停止录像
     */
    @UniJSMethod
    public void stopRecord() {
        // The flag is cleared first so that onPreviewFrame stops feeding frames before the buffers
        // and the muxer are torn down. This method does not check whether a recording is running.
        isRecording = false;
        destroyCacheBuffer();
        MediaMuxerThread.stopMuxer();//停止合成
        videoSavePath = getFullPath(2);
        UniLogUtils.e("视频保存成功路径：" + videoSavePath);
        //保存相册 需要选择保存
        if (isSave2Album) {
            FileUtil.scanMediaFile(mUniSDKInstance.getContext(), videoSavePath);
        }
        // The size is read only for the log. For example, 5,242,880 bytes prints as 5.0 MB.
        long len = new File(videoSavePath).length();
        UniLogUtils.e("写入数据 结束录制：文件大小= " + len + "字节，" + (len / 1024 / 1024.0) + " MB");
        resetFullPath(2);
        backData("onRecordSuccess", 200, "录制视频保存成功！");
    }

    /**
     * 开启自动对焦
     */
    @UniJSMethod
    public void openAutoFocus() {
        if (!canUseCameraNow()) {
            backData("onReceiveInfo", 400, "相机预览环境不可用，无法设置自动对焦");
            return;
        }
        autoFocus = true;
        // The success message is sent right away, even if the restart is merged, blocked or later
        // denied permission. The same applies to the facing and flash methods below.
        requestPreviewRestart("openAutoFocus");
        backData("onReceiveInfo", 200, "设置为自动对焦");
    }

    /**
     * 关闭自动对焦
     */
    @UniJSMethod
    public void closeAutoFocus() {
        if (!canUseCameraNow()) {
            backData("onReceiveInfo", 400, "相机预览环境不可用，无法关闭自动对焦");
            return;
        }
        autoFocus = false;
        requestPreviewRestart("closeAutoFocus");
        backData("onReceiveInfo", 200, "关闭自动对焦");
    }

    /**
     * 打开前置摄像头
     */
    @UniJSMethod
    public void openFront() {
        if (!canUseCameraNow()) {
            backData("onReceiveInfo", 400, "相机预览环境不可用，无法切换前置摄像头");
            return;
        }
        cameraType = Camera.CameraInfo.CAMERA_FACING_FRONT;
        requestPreviewRestart("openFront");
        backData("onReceiveInfo", 200, "打开前置摄像头");
    }

    /**
     * 打开后置摄像头
     */
    @UniJSMethod
    public void openBack() {
        if (!canUseCameraNow()) {
            backData("onReceiveInfo", 400, "相机预览环境不可用，无法切换后置摄像头");
            return;
        }
        cameraType = Camera.CameraInfo.CAMERA_FACING_BACK;
        requestPreviewRestart("openBack");
        backData("onReceiveInfo", 200, "打开后置摄像头");
    }

    /**
     * 闪光灯开启，在构建参数的时候会用到
     *
     * @param value
     */
    @UniJSMethod
    public void openFlash(String value) {
        if (!canUseCameraNow()) {
            backData("onReceiveInfo", 400, "相机预览环境不可用，无法开启闪光灯");
            return;
        }
        // A null value falls back to "on". The value reaches the camera only on the next preview
        // start, and only for the back camera.
        flashMode = value == null ? "on" : value;
        requestPreviewRestart("openFlash");
        backData("onReceiveInfo", 200, "开启拍照时的闪光灯类型：" + flashMode);
    }

    /**
     * 闪光灯关闭，在构建参数的时候会用到
     */
    @UniJSMethod
    public void closeFlash() {
        if (!canUseCameraNow()) {
            backData("onReceiveInfo", 400, "相机预览环境不可用，无法关闭闪光灯");
            return;
        }
        flashMode = "off";
        requestPreviewRestart("closeFlash");
        backData("onReceiveInfo", 200, "关闭拍照时的闪光灯");
    }

    /**
     * 用户手动开启预览
     */
    @UniJSMethod
    public void startPreviewByUser() {
        if (!canUseCameraNow()) {
            backData("onReceiveInfo", 400, "相机预览环境不可用，无法启动预览");
            return;
        }
        if (!isPreviewing) {
            // Only starts when no preview is running. A start already in progress makes
            // requestPreviewStart return without doing anything, even though the reply is still
            // sent.
            requestPreviewStart("startPreviewByUser");
            //给个消息让 它自行控制
            backData("onReceiveInfo", 200, "手动预览模式：自动申请所需权限并在授权后启动预览");
            return;
        }
        backData("onReceiveInfo", 200, "当前已是预览状态，无需重复开启");
    }

    /**
     * 用户主动停止预览
     */
    @UniJSMethod
    public void stopPreviewByUser() {
        // Invalidation runs even when no preview exists, so it also cancels a start that is still
        // waiting for permission.
        invalidatePreviewRequests();
        if (isPreviewing) {
            stopPreview("stopPreviewByUser");
            backData("onReceiveInfo", 200, "手动预览模式：用户主动停止预览");
        } else {
            backData("onReceiveInfo", 200, "当前不是预览状态，无需停止预览");
        }
    }

    @Override
    public void onActivityResume() {
        super.onActivityResume();
        isActivityPaused = false;
        UniLogUtils.e("原生相机插件生命周期：onActivityResume");
        // Auto mode restarts the preview on resume. Manual mode waits for startPreviewByUser.
        if (isAutoPreview && canUseCameraNow() && !isPreviewing) {
            requestPreviewStart("onActivityResume");
        }
        backData("onReceiveInfo", 200, "组件生命周期 onActivityResume");
    }

    @Override
    public void onActivityPause() {
        super.onActivityPause();
        // The activity is marked as paused and the requests are invalidated before the camera is
        // released, so no permission callback can reopen the camera while the activity is in the
        // background.
        isActivityPaused = true;
        invalidatePreviewRequests();
        stopPreview("onActivityPause");
        UniLogUtils.e("原生相机插件生命周期：onActivityPause");
        backData("onReceiveInfo", 200, "组件生命周期 onActivityPause");
    }

    /**
     * 组件销毁时，释放相机资源
     */
    @Override
    public void onActivityDestroy() {
        super.onActivityDestroy();
        // The destroyed flag and the invalidation come first, so every late callback is blocked.
        // Watermark views and the cached bitmap are cleared and recording is stopped, and only
        // then is the camera released.
        isComponentDestroyed = true;
        isSurfaceAvailable = false;
        invalidatePreviewRequests();
        
        // 关闭定向事件监听器，防止内存泄漏
        if (orientationEventListener != null) {
            orientationEventListener.disable();
            orientationEventListener = null;
        }
        
        // 清理水印布局中的所有子 View
        if (mWaterMarkRootView != null) {
            mWaterMarkRootView.removeAllViews();
        }
        
        // 释放水印缓存的 Bitmap
        if (lastWaterMark != null && !lastWaterMark.isRecycled()) {
            lastWaterMark.recycle();
            lastWaterMark = null;
        }
        
        // 如果正在录像，先停止录像并释放资源
        if (isRecording) {
            stopRecord();
        }
        
        UniLogUtils.e("原生相机插件生命周期：onActivityDestroy");
        backData("onReceiveInfo", 200, "组件生命周期 onActivityDestroy");
        
        // 清理Surface和停止预览
        if (surfaceView != null) {
            surfaceView.setOnTouchListener(null);
        }
        if (mHolder != null) {
            mHolder.removeCallback(this);
        }
        
        stopPreview("onActivityDestroy");
        
        // Clears the static reference that surfaceChanged assigned.
        myClass = null;
    }

    /**
     * 计算两根手指的距离
     */
    private float getFingerSpacing(MotionEvent event) {
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        // This is the Euclidean distance between pointers 0 and 1. For example, offsets of 30 and
        // 40 give a spacing of 50.
        return (float) Math.sqrt(x * x + y * y);
    }

    /**
     * 设置缩放级别
     */
    private void setZoom(float targetZoomLevel) {
        // The relative pinch factor is multiplied by currentZoom and mapped to a device zoom
        // index. Each helper receives currentZoom, so the chosen index depends on both the target
        // and the current zoom.
        if (!canUseCameraNow() || camera == null) {
            return;
        }
        Camera.Parameters params = camera.getParameters();
        if (!params.isZoomSupported()) {
            return;
        }
        int targetZoomIndex = getDirectionalZoomIndex(params, currentZoom * targetZoomLevel);
        float actualZoomFactor = getZoomFactorForIndex(params, targetZoomIndex);

        try {
            // An unchanged index skips setParameters but still updates currentZoom to the factor
            // the device actually uses.
            if (params.getZoom() == targetZoomIndex) {
                currentZoom = actualZoomFactor;
                return;
            }
            UniLogUtils.e("当前缩放倍数：" + actualZoomFactor + "  " + targetZoomLevel + "  index=" + targetZoomIndex);
            params.setZoom(targetZoomIndex);
            
            // 按 Camera1 Zoom 映射后的实际倍率决定降噪强度
            applyNoiseReduction(params, Math.round(actualZoomFactor));
            
            camera.setParameters(params);
            currentZoom = actualZoomFactor;
        } catch (Exception e) {
            UniLogUtils.e("设置缩放失败：" + e.toString());
        }
    }

    @UniJSMethod
    public void setZoomLevel(float targetZoom) {
        if (!canUseCameraNow()) {
            return;
        }
        if (camera == null) {
            return;
        }
        Camera.Parameters params = camera.getParameters();
        if (!params.isZoomSupported()) {
            backData("onReceiveInfo", 400, "当前设备不支持缩放功能");
            return;
        }
        // Unlike the pinch path, an absolute target goes to the closest index, and the reply
        // reports the factor actually applied rather than the requested one.
        int targetZoomIndex = getClosestZoomIndex(params, targetZoom);
        float actualZoomFactor = getZoomFactorForIndex(params, targetZoomIndex);
        try {
            if (params.getZoom() == targetZoomIndex) {
                currentZoom = actualZoomFactor;
                return;
            }
            params.setZoom(targetZoomIndex);
            applyNoiseReduction(params, Math.round(actualZoomFactor));
            camera.setParameters(params);
            currentZoom = actualZoomFactor;
            backData("onReceiveInfo", 200, "设置缩放级别成功：" + formatZoomFactor(currentZoom));
        } catch (Exception e) {
            backData("onReceiveInfo", 400, "设置缩放级别失败：" + e.toString());
        }
    }

    private List<Integer> getSafeZoomRatios(Camera.Parameters params) {
        try {
            List<Integer> zoomRatios = params.getZoomRatios();
            // Returns null when hasUsableZoomRatios rejects the list or reading it throws, and the
            // CameraZoomMath helpers receive that null together with getMaxZoom.
            if (CameraZoomMath.hasUsableZoomRatios(zoomRatios, params.getMaxZoom())) {
                return zoomRatios;
            }
        } catch (Exception e) {
            UniLogUtils.e("获取缩放倍率列表失败：" + e.toString());
        }
        return null;
    }

    private float getZoomFactorForIndex(Camera.Parameters params, int zoomIndex) {
        return CameraZoomMath.resolveZoomFactorForIndex(getSafeZoomRatios(params), params.getMaxZoom(), zoomIndex);
    }

    private float getMaxZoomFactor(Camera.Parameters params) {
        return CameraZoomMath.resolveMaxZoomFactor(getSafeZoomRatios(params), params.getMaxZoom());
    }

    private int getClosestZoomIndex(Camera.Parameters params, float targetZoom) {
        return CameraZoomMath.resolveClosestZoomIndex(getSafeZoomRatios(params), params.getMaxZoom(), targetZoom);
    }

    private int getDirectionalZoomIndex(Camera.Parameters params, float targetZoom) {
        return CameraZoomMath.resolveDirectionalZoomIndex(
                getSafeZoomRatios(params),
                params.getMaxZoom(),
                targetZoom,
                currentZoom);
    }

    private String formatZoomFactor(float zoomFactor) {
        // Locale.US keeps the decimal point as a period, so 1.5 is reported as "1.50" on every
        // device.
        return String.format(Locale.US, "%.2f", zoomFactor);
    }

    private void updatePreviewSurfaceLayout() {
        // The layout is applied now and again after the next layout pass, because the container
        // may still measure 0 when a preview starts.
        applyPreviewSurfaceLayout();
        if (surfaceView == null) {
            return;
        }
        surfaceView.post(new Runnable() {
            @Override
            public void run() {
                if (!canUseCameraNow()) {
                    return;
                }
                applyPreviewSurfaceLayout();
            }
        });
    }

    private void applyPreviewSurfaceLayout() {
        if (surfaceView == null) {
            return;
        }
        int containerWidth = frameLayout != null ? frameLayout.getWidth() : 0;
        int containerHeight = frameLayout != null ? frameLayout.getHeight() : 0;
        // The fallbacks go in order: the container size, then the screen width, then a height
        // derived from the preview aspect ratio. For example, a width of 1080 with a 1920x1080
        // preview gives round(1080*1920/1080) = 1920. After that come the surface height and
        // finally the screen height.
        if (containerWidth <= 0) {
            containerWidth = ScreenUtils.getAppScreenWidth();
        }
        if (containerHeight <= 0 && App.previewWidth > 0 && App.previewHeight > 0) {
            containerHeight = Math.round(containerWidth * (App.previewWidth / (float) App.previewHeight));
        }
        if (containerHeight <= 0) {
            containerHeight = surfaceView.getHeight();
        }
        if (containerHeight <= 0) {
            containerHeight = ScreenUtils.getAppScreenHeight();
        }
        // The crop size is computed from the container and preview sizes, and the surface is
        // centered in its parent at that size.
        CameraPreviewLayoutMath.Size layoutSize = CameraPreviewLayoutMath.resolveCenterCropSize(
                containerWidth,
                containerHeight,
                App.previewWidth,
                App.previewHeight);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                layoutSize.width,
                layoutSize.height);
        params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        surfaceView.setLayoutParams(params);
        UniLogUtils.e("预览布局尺寸：" + containerWidth + "x" + containerHeight
                + " -> " + layoutSize.width + "x" + layoutSize.height);
    }
    
    /**
     * 应用降噪参数
     * @param params 相机参数
     * @param zoomLevel 当前缩放级别
     */
    private void applyNoiseReduction(Camera.Parameters params, int zoomLevel) {
        // 根据缩放级别调整降噪强度
        if (zoomLevel > 1) {
            try {
                // 设置ISO为自动
                if (params.get("iso") != null) {
                    params.set("iso", "auto");
                }
                
                // 设置更强的降噪
                if (params.get("denoise") != null) {
                    params.set("denoise", "on");
                }
                
                // 设置降噪模式为高质量
                if (params.get("noise-reduction-mode") != null) {
                    params.set("noise-reduction-mode", "high-quality");
                }
                
                // 调整边缘增强为高质量
                if (params.get("edge") != null) {
                    params.set("edge", "high");
                }
                
                // 设置锐化参数（根据缩放级别动态调整）
                if (params.get("sharpness") != null) {
                    // 获取最大支持的锐化值，默认100
                    int maxSharpness = 100;
                    try {
                        String sharpnessValues = params.get("sharpness-values");
                        if (sharpnessValues != null && !sharpnessValues.isEmpty()) {
                            String[] values = sharpnessValues.split(",");
                            // The last comma-separated entry of the driver's sharpness list is
                            // taken as the maximum. A parse failure keeps the maximum at 100.
                            maxSharpness = Integer.parseInt(values[values.length - 1]);
                        }
                    } catch (Exception e) {
                        // 解析失败时使用默认值
                    }
                    
                    // 根据缩放级别计算锐化值：zoomLevel越高，锐化越强
                    int sharpness = Math.min(maxSharpness, 50 + (zoomLevel * 5));
                    params.set("sharpness", String.valueOf(sharpness));
                }
                
                // 设置对比度
                if (params.get("contrast") != null) {
                    params.set("contrast", "high");
                }
                
                // 设置JPEG质量为最高
                params.setJpegQuality(100);
                
            } catch (Exception e) {
                UniLogUtils.e("设置降噪参数失败：" + e.toString());
            }
        }
    }

    @UniJSMethod
    public void getZoomLevel() {
        if (!canUseCameraNow()) {
            return;
        }
        if (camera == null) {
            return;
        }
        Camera.Parameters params = camera.getParameters();
        if (!params.isZoomSupported()) {
            backData("onReceiveInfo", 400, "当前设备不支持缩放功能");
            return;
        }
        // Reading the level also updates currentZoom from the device's current index, so later
        // pinch steps start from the device's actual zoom.
        currentZoom = getZoomFactorForIndex(params, params.getZoom());
        backData("onReceiveInfo", 200, "当前缩放级别：" + formatZoomFactor(currentZoom));
    }
    @UniJSMethod
    public void getMaxZoomLevel() {
        if (!canUseCameraNow()) {
            return;
        }
        if (camera == null) {
            return;
        }
        Camera.Parameters params = camera.getParameters();
        if (!params.isZoomSupported()) {
            backData("onReceiveInfo", 400, "当前设备不支持缩放功能");
            return;
        }
        backData("onReceiveInfo", 200, "最大缩放级别：" + formatZoomFactor(getMaxZoomFactor(params)));
    }
    @UniJSMethod
    public void getMinZoomLevel() {
        if (!canUseCameraNow()) {
            return;
        }
        if (camera == null) {
            return;
        }
        Camera.Parameters params = camera.getParameters();
        if (!params.isZoomSupported()) {
            backData("onReceiveInfo", 400, "当前设备不支持缩放功能");
            return;
        }
        // The minimum is always reported as 1, without asking the device.
        backData("onReceiveInfo", 200, "最小缩放级别：1");
    }

    private int surfaceRotationToDegrees(int surfaceRotation) {
        // Maps the four Surface rotation constants to degrees. Any other value is treated as 0.
        switch (surfaceRotation) {
            case Surface.ROTATION_90:
                return 90;
            case Surface.ROTATION_180:
                return 180;
            case Surface.ROTATION_270:
                return 270;
            case Surface.ROTATION_0:
            default:
                return 0;
        }
    }
}
