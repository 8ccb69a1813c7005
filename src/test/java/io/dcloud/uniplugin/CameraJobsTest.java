/*
 * Drives the camera component the way a page would, through PagePlayer: it opens the component,
 * calls page methods by name, fires activity lifecycle steps, taps, pinches and turns the device.
 * Results are read back from the events the page received, from the frames ShadowCameraDevice
 * delivers, and from the live Camera.Parameters. Several checks read the last onReceiveInfo
 * message, so each of those assertions depends on the call just before it being the latest one to
 * report.
 */
package io.dcloud.uniplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Rect;
import android.hardware.Camera;
import android.view.SurfaceView;
import android.view.View;

import com.alibaba.fastjson.JSONObject;

import io.dcloud.uniplugin.device.ShadowCameraDevice;
import io.dcloud.uniplugin.example.PagePlayer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/** The component's jobs as the page drives them through the host. */
@RunWith(RobolectricTestRunner.class)
public class CameraJobsTest {
  private final PagePlayer page = new PagePlayer();

  @Before
  public void resetSharedState() {
    // cameraType and direction are static on BaseCamera and outlive a test, so every test starts
    // from the back camera facing normal; without this reset, an openFront in one test would carry
    // into the next.
    BaseCamera.cameraType = Camera.CameraInfo.CAMERA_FACING_BACK;
    BaseCamera.direction = "normal";
  }

  @After
  public void close() {
    if (page.camera != null) {
      page.activity("destroy");
    }
  }

  private void open(boolean autoPreview) throws Exception {
    page.open(Map.of("autoPreview", autoPreview), Collections.emptyList());
  }

  private String lastInfo() {
    // Throws if no info event has arrived yet, because the last index of an empty list is -1.
    List<JSONObject> infos = page.events("onReceiveInfo");
    return infos.get(infos.size() - 1).getString("message");
  }

  private Camera.Parameters parameters() {
    // The component keeps its Camera in a private field named camera, read here by reflection;
    // fetching the parameters afresh after each call shows what the component actually applied.
    Camera camera = ReflectionHelpers.getField(page.camera, "camera");
    return camera.getParameters();
  }

  @Test
  public void previewStartsByItselfInAutoMode() throws Exception {
    open(true);
    // Here deliverFrames(1) is read as how many offered frames reached a running preview: 1 means
    // the preview runs and 0 means it is stopped.
    assertEquals(1, ShadowCameraDevice.deliverFrames(1));
  }

  @Test
  public void manualModeWaitsForStartPreviewByUser() throws Exception {
    open(false);
    assertEquals(0, ShadowCameraDevice.deliverFrames(1));
    page.call("startPreviewByUser");
    assertEquals(1, ShadowCameraDevice.deliverFrames(1));
    page.call("stopPreviewByUser");
    assertEquals(0, ShadowCameraDevice.deliverFrames(1));
    assertTrue(lastInfo().contains("用户主动停止预览"));
  }

  @Test
  public void manualModeStaysStoppedAfterResume() throws Exception {
    open(false);
    page.activity("pause");
    page.activity("resume");
    // In manual mode, resume must not start a preview the user never started.
    assertEquals(0, ShadowCameraDevice.deliverFrames(1));
  }

  @Test
  public void openFrontAndOpenBackSwitchTheCamera() throws Exception {
    open(true);
    page.call("openFront");
    // The last opened id is compared with the facing constant, so in this setup the camera ids
    // match the facings.
    assertEquals(Camera.CameraInfo.CAMERA_FACING_FRONT, ShadowCamera.getLastOpenedCameraId());
    assertEquals(1, ShadowCameraDevice.deliverFrames(1));
    assertEquals("打开前置摄像头", lastInfo());
    page.call("openBack");
    assertEquals(Camera.CameraInfo.CAMERA_FACING_BACK, ShadowCamera.getLastOpenedCameraId());
    assertEquals(1, ShadowCameraDevice.deliverFrames(1));
  }

  @Test
  public void flashModeReachesOnlyTheBackCamera() throws Exception {
    open(true);
    page.call("openFlash", "torch");
    assertEquals("torch", parameters().getFlashMode());
    page.call("closeFlash");
    assertEquals("off", parameters().getFlashMode());
    // The on mode asked for on the back camera does not follow it to the front one; after
    // openFront the parameters read auto.
    page.call("openFlash", "on");
    page.call("openFront");
    assertEquals("auto", parameters().getFlashMode());
  }

  @Test
  public void autoFocusPrefersContinuousVideo() throws Exception {
    open(true);
    // With auto focus on the component picks continuous-video; closing it falls back to auto, and
    // reopening restores continuous-video.
    assertEquals("continuous-video", parameters().getFocusMode());
    page.call("closeAutoFocus");
    assertEquals("auto", parameters().getFocusMode());
    assertEquals("关闭自动对焦", lastInfo());
    page.call("openAutoFocus");
    assertEquals("continuous-video", parameters().getFocusMode());
  }

  @Test
  public void tapNearTheBottomRightFocusesNearTheCorner() throws Exception {
    open(true);
    SurfaceView surface = page.view.findViewById(R.id.mSurfaceView);
    // Camera focus areas use a -1000 to 1000 grid over the preview, so a tap 10 px inside the
    // corner maps near (1000, 1000); the area is cut at the grid's edge, which leaves right and
    // bottom at exactly 1000 while left and top stay above 800.
    page.tap(surface.getWidth() - 10, surface.getHeight() - 10);
    Rect area = parameters().getFocusAreas().get(0).rect;
    assertEquals(1000, area.right);
    assertEquals(1000, area.bottom);
    assertTrue(area.left > 800 && area.left < area.right);
    assertTrue(area.top > 800 && area.top < area.bottom);
    View focusView = page.view.findViewById(R.id.mClickFocusView);
    assertEquals(View.VISIBLE, focusView.getVisibility());
    // Advancing the page clock by 1100 hides the focus ring again.
    page.idle(1100);
    assertEquals(View.GONE, focusView.getVisibility());
  }

  @Test
  public void zoomMethodsReportTheZoomFactors() throws Exception {
    open(true);
    // Zoom index 2 is set directly; the reports give 2.00 for the current level and 4.00 for the
    // maximum, while the minimum comes back as a plain 1.
    page.call("setZoomLevel", 2);
    assertEquals(2, parameters().getZoom());
    page.call("getZoomLevel");
    assertEquals("当前缩放级别：2.00", lastInfo());
    page.call("getMaxZoomLevel");
    assertEquals("最大缩放级别：4.00", lastInfo());
    page.call("getMinZoomLevel");
    assertEquals("最小缩放级别：1", lastInfo());
  }

  @Test
  public void pinchOutZoomsInAndPinchInZoomsOut() throws Exception {
    open(true);
    // The first pinch widens from 200 to 500 and the second narrows from 500 to 300; only the
    // direction of each zoom change is checked, not a level.
    page.pinch(200, 500);
    int zoomedIn = parameters().getZoom();
    assertTrue(zoomedIn > 0);
    page.pinch(500, 300);
    assertTrue(parameters().getZoom() < zoomedIn);
  }

  @Test
  public void turningTheDeviceTellsTheListenerOfEachNewDirection() throws Exception {
    open(true);
    page.call("addOrientationListener");
    // 90 gives right; 100 lies in the same direction as 90, so no event fires; 270 gives left and
    // 180 gives reverse, which makes three events in all.
    page.turn(90);
    page.turn(100);
    page.turn(270);
    page.turn(180);
    List<String> directions = new ArrayList<>();
    for (JSONObject answer : page.events("callback")) {
      directions.add(answer.getString("orientation"));
    }
    assertEquals(List.of("right", "left", "reverse"), directions);
  }

  @Test
  public void pauseReleasesTheCameraAndResumeReopensIt() throws Exception {
    open(true);
    page.activity("pause");
    // Pause releases the camera, so no frame reaches a preview until resume reopens it; destroy
    // releases it again.
    assertEquals(0, ShadowCameraDevice.deliverFrames(1));
    assertEquals("组件生命周期 onActivityPause", lastInfo());
    page.activity("resume");
    assertEquals(1, ShadowCameraDevice.deliverFrames(1));
    page.activity("destroy");
    assertEquals(0, ShadowCameraDevice.deliverFrames(1));
    assertEquals("组件生命周期 onActivityDestroy", lastInfo());
  }

  @Test
  public void weChatCallbackActivityFinishes() {
    // With a null argument, the callback activity is already finishing once it has started.
    assertTrue(page.wechat(null).isFinishing());
  }
}
