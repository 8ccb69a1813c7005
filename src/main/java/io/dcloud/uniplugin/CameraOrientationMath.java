/*
 * Integer helpers that turn a camera sensor angle and a device rotation into preview, photo and
 * bitmap rotations, each normalized to 0 to 359 degrees.
 */
package io.dcloud.uniplugin;

final class CameraOrientationMath {

  private CameraOrientationMath() {
  }

  /**
   * Back camera subtracts the screen angle, e.g. 90 and 90 give 0; the front camera mirrors the
   * sum, e.g. 270 and 0 give (360-270)%360 = 90.
   */
  static int resolvePreviewDisplayOrientation(
      int sensorOrientation,
      int deviceRotation,
      boolean usingFrontCamera) {
    int cameraOrientation = normalizeDegrees(sensorOrientation);
    int screenDegrees = normalizeDegrees(deviceRotation);
    if (usingFrontCamera) {
      int result = (cameraOrientation + screenDegrees) % 360;
      return (360 - result) % 360;
    }
    return (cameraOrientation - screenDegrees + 360) % 360;
  }

  /**
   * Signs are swapped from the preview case: a back sensor at 90 with the device at 90 gives 180.
   */
  static int resolvePhotoRotation(
      int sensorOrientation,
      int deviceRotation,
      boolean usingFrontCamera) {
    int cameraOrientation = normalizeDegrees(sensorOrientation);
    int screenDegrees = normalizeDegrees(deviceRotation);
    if (usingFrontCamera) {
      return (cameraOrientation - screenDegrees + 360) % 360;
    }
    return (cameraOrientation + screenDegrees) % 360;
  }

  /**
   * A quarter turn is dropped when the image is already portrait, e.g. 90 with 3000x4000 gives 0.
   */
  static int resolveBitmapRotation(int photoRotation, int width, int height) {
    int normalizedRotation = normalizeDegrees(photoRotation);
    if ((normalizedRotation == 90 || normalizedRotation == 270)
        && width > 0
        && height > 0
        && width < height) {
      return 0;
    }
    return normalizedRotation;
  }

  /**
   * Java's % keeps the sign, so -90 stays -90 and is then shifted to 270.
   */
  static int normalizeDegrees(int value) {
    int degrees = value % 360;
    return degrees < 0 ? degrees + 360 : degrees;
  }
}
