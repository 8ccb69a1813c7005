/*
 * Computes an enlarged source size whose width-to-height ratio equals the target's height-to-width
 * ratio, for center cropping.
 */
package io.dcloud.uniplugin;

final class CameraPreviewLayoutMath {

  private CameraPreviewLayoutMath() {
  }

  /**
   * A non-positive target returns the source with each side raised to at least 1. Otherwise the
   * width is kept if the derived height is not below the source's; else the height is kept and the
   * width grows, e.g. source 1080x1920, target 1080x1920: 1080*0.5625 rounds to 608 < 1920, so the
   * result is 3413x1920.
   */
  static Size resolveCenterCropSize(int sourceWidth, int sourceHeight, int targetWidth, int targetHeight) {
    int safeSourceWidth = Math.max(1, sourceWidth);
    int safeSourceHeight = Math.max(1, sourceHeight);
    if (targetWidth <= 0 || targetHeight <= 0) {
      return new Size(safeSourceWidth, safeSourceHeight);
    }

    float targetRatio = (float) targetWidth / (float) targetHeight;
    int cropHeight = Math.round(safeSourceWidth * targetRatio);
    if (cropHeight < safeSourceHeight) {
      int cropWidth = Math.round(safeSourceHeight / targetRatio);
      return new Size(cropWidth, safeSourceHeight);
    }

    return new Size(safeSourceWidth, cropHeight);
  }

  static final class Size {
    final int width;
    final int height;

    Size(int width, int height) {
      this.width = width;
      this.height = height;
    }
  }
}
