/*
 * Stand-in for the phone's camera hardware under Robolectric (a device can't be had here). On top
 * of Robolectric's ShadowCamera it answers as a back camera (sensor at 90 degrees) and a front
 * camera (270) would: their parameters (white balance, zoom, focus modes, preview sizes up to
 * 1920x1080, picture sizes), autofocus that reports back, takePicture that hands the JPEG callback
 * a landscape JPEG of the set picture size, and, when the host asks for frames, NV21 frames of the
 * preview size written into the buffers that the app queued.
 */
package io.dcloud.uniplugin.device;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;

import java.io.ByteArrayOutputStream;
import java.util.ArrayDeque;

@Implements(Camera.class)
public class ShadowCameraDevice extends ShadowCamera {
  private static final String DEVICE_PARAMETERS = "whitebalance-values=auto,daylight,cloudy-daylight;whitebalance=auto"
      + ";zoom-supported=true;max-zoom=4;zoom-ratios=100,150,200,300,400;zoom=0"
      + ";focus-mode-values=auto,continuous-picture,continuous-video;focus-mode=auto;flash-mode=auto"
      + ";preview-size-values=1920x1080,1280x720,1280x960,640x480;preview-size=1280x720"
      + ";picture-size-values=1920x1080,1280x960,1280x720,640x480,640x360;picture-size=1280x720";
  /** The camera now previewing, whose frames the host asks for. */
  private static ShadowCameraDevice previewing;

  @RealObject private Camera camera;
  private boolean isConfigured;
  private Camera.PreviewCallback previewCallback;
  private final ArrayDeque<byte[]> queuedBuffers = new ArrayDeque<>();
  private int frameNumber;

  @Implementation
  protected static void getCameraInfo(int cameraId, Camera.CameraInfo info) {
    info.facing = cameraId;
    info.orientation = cameraId == Camera.CameraInfo.CAMERA_FACING_FRONT ? 270 : 90;
  }

  @Implementation
  protected static int getNumberOfCameras() {
    return 2;
  }

  @Override
  @Implementation
  protected Camera.Parameters getParameters() {
    Camera.Parameters parameters = super.getParameters();
    // A camera opens with the device's defaults, whatever an earlier one was set to.
    if (!isConfigured) {
      isConfigured = true;
      parameters.unflatten(parameters.flatten() + ";" + DEVICE_PARAMETERS);
    }
    return parameters;
  }

  @Override
  @Implementation
  protected void setPreviewCallbackWithBuffer(Camera.PreviewCallback callback) {
    super.setPreviewCallbackWithBuffer(callback);
    previewCallback = callback;
  }

  @Override
  @Implementation
  protected void addCallbackBuffer(byte[] buffer) {
    super.addCallbackBuffer(buffer);
    queuedBuffers.add(buffer);
  }

  @Override
  @Implementation
  protected void startPreview() {
    super.startPreview();
    previewing = this;
  }

  @Override
  @Implementation
  protected void stopPreview() {
    super.stopPreview();
    if (previewing == this) {
      previewing = null;
    }
  }

  @Override
  @Implementation
  protected void release() {
    stopPreview();
    super.release();
  }

  @Override
  @Implementation
  protected void autoFocus(Camera.AutoFocusCallback callback) {
    super.autoFocus(callback);
    // Reports once focused, unless the focus was cancelled or asked for again meanwhile.
    new Handler(Looper.getMainLooper()).post(() -> {
      if (hasRequestedAutoFocus()) {
        invokeAutoFocusCallback(true, camera);
      }
    });
  }

  /**
   * Preview stops for the shot, as on a phone. The scene is a sky band over ground; the sensor
   * lies sideways, so the sky is on the left of a back camera's image and on the right of a
   * front camera's.
   */
  @Override
  @Implementation
  protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
    if (shutter != null) {
      shutter.onShutter();
    }
    stopPreview();
    if (jpeg == null) {
      return;
    }
    Camera.Size size = getParameters().getPictureSize();
    Bitmap picture = Bitmap.createBitmap(size.width, size.height, Bitmap.Config.ARGB_8888);
    Canvas canvas = new Canvas(picture);
    canvas.drawColor(Color.rgb(60, 140, 60));
    Paint sky = new Paint();
    sky.setColor(Color.rgb(90, 160, 230));
    boolean isFront = getLastOpenedCameraId() == Camera.CameraInfo.CAMERA_FACING_FRONT;
    canvas.drawRect(isFront ? size.width * 2 / 3f : 0, 0, isFront ? size.width : size.width / 3f, size.height, sky);
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    picture.compress(Bitmap.CompressFormat.JPEG, 95, out);
    jpeg.onPictureTaken(out.toByteArray(), camera);
  }

  /**
   * Fills up to count queued buffers with NV21 frames of the preview size and hands each to the
   * preview callback, as the sensor does; returns how many frames were delivered.
   */
  public static int deliverFrames(int count) {
    int delivered = 0;
    while (delivered < count && previewing != null && previewing.deliverFrame()) {
      delivered++;
    }
    return delivered;
  }

  private boolean deliverFrame() {
    byte[] buffer = queuedBuffers.poll();
    if (buffer == null || previewCallback == null) {
      return false;
    }
    Camera.Size size = getParameters().getPreviewSize();
    int lumaSize = size.width * size.height;
    // A gradient that moves one step a frame; chroma stays neutral grey.
    for (int i = 0; i < lumaSize && i < buffer.length; i++) {
      buffer[i] = (byte) (16 + ((i % size.width) / 8 + frameNumber) % 200);
    }
    for (int i = lumaSize; i < buffer.length; i++) {
      buffer[i] = (byte) 128;
    }
    frameNumber++;
    previewCallback.onPreviewFrame(buffer, camera);
    return true;
  }
}
