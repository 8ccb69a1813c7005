/*
 * Maps between zoom indexes and zoom factors, reading each list entry as the factor times 100 (150
 * is 1.5x). When the list is null or shorter than maxZoomIndex+1, index i stands for factor i+1
 * instead. The factor and closest-index lookups clamp indexes to 0..maxZoomIndex and factors to at
 * least 1x, and the directional lookup uses a 0.001 tolerance to stop at the target without
 * crossing it.
 */
package io.dcloud.uniplugin;

import java.util.List;

final class CameraZoomMath {

  private CameraZoomMath() {
  }

  static boolean hasUsableZoomRatios(List<Integer> zoomRatios, int maxZoomIndex) {
    return zoomRatios != null && maxZoomIndex >= 0 && zoomRatios.size() > maxZoomIndex;
  }

  /**
   * E.g. ratios [100,150,200] with max 2 and requested 5 clamp to index 2 and give 2.0; without
   * usable ratios, index 2 gives 3.0.
   */
  static float resolveZoomFactorForIndex(
      List<Integer> zoomRatios,
      int maxZoomIndex,
      int requestedIndex) {
    int safeMaxIndex = Math.max(0, maxZoomIndex);
    int safeIndex = Math.max(0, Math.min(requestedIndex, safeMaxIndex));
    if (hasUsableZoomRatios(zoomRatios, safeMaxIndex)) {
      return Math.max(1f, zoomRatios.get(safeIndex) / 100f);
    }
    return safeIndex + 1f;
  }

  static float resolveMaxZoomFactor(List<Integer> zoomRatios, int maxZoomIndex) {
    return resolveZoomFactorForIndex(zoomRatios, maxZoomIndex, maxZoomIndex);
  }

  /**
   * The factor is first held between 1 and the maximum factor. The fallback rounds factor-1, so
   * 2.6 gives index 2; otherwise the nearest entry wins, and ties keep the lower index because the
   * test is strict.
   */
  static int resolveClosestZoomIndex(List<Integer> zoomRatios, int maxZoomIndex, float zoomFactor) {
    int safeMaxIndex = Math.max(0, maxZoomIndex);
    float safeZoomFactor = Math.max(
        1f,
        Math.min(zoomFactor, resolveMaxZoomFactor(zoomRatios, safeMaxIndex)));
    if (!hasUsableZoomRatios(zoomRatios, safeMaxIndex)) {
      return Math.max(0, Math.min(Math.round(safeZoomFactor - 1f), safeMaxIndex));
    }

    int closest = 0;
    float minDelta = Float.MAX_VALUE;
    for (int index = 0; index <= safeMaxIndex; index++) {
      float candidate = zoomRatios.get(index) / 100f;
      float delta = Math.abs(candidate - safeZoomFactor);
      if (delta < minDelta) {
        minDelta = delta;
        closest = index;
      }
    }
    return closest;
  }

  /**
   * Picks the nearest index on the side the zoom is coming from: with ratios [100,150,200,300],
   * current 3.0 and target 1.6 give index 2 (2.0), and current 1.0 with target 2.5 also give index
   * 2. A non-positive target, or a current factor within 0.001 of the target, returns the index
   * nearest the current factor.
   */
  static int resolveDirectionalZoomIndex(
      List<Integer> zoomRatios,
      int maxZoomIndex,
      float currentZoomFactor,
      float targetZoomFactor) {
    int safeMaxIndex = Math.max(0, maxZoomIndex);
    if (targetZoomFactor <= 0f) {
      return resolveClosestZoomIndex(zoomRatios, safeMaxIndex, currentZoomFactor);
    }

    float safeCurrentZoomFactor = Math.max(
        1f,
        Math.min(currentZoomFactor, resolveMaxZoomFactor(zoomRatios, safeMaxIndex)));
    if (safeCurrentZoomFactor > targetZoomFactor + 0.001f) {
      return resolveNextZoomIndex(zoomRatios, safeMaxIndex, targetZoomFactor);
    }
    if (safeCurrentZoomFactor < targetZoomFactor - 0.001f) {
      return resolvePreviousZoomIndex(zoomRatios, safeMaxIndex, targetZoomFactor);
    }
    return resolveClosestZoomIndex(zoomRatios, safeMaxIndex, safeCurrentZoomFactor);
  }

  /**
   * First index whose factor is above the target, or the last index if none is.
   */
  private static int resolveNextZoomIndex(
      List<Integer> zoomRatios,
      int maxZoomIndex,
      float targetZoomFactor) {
    for (int index = 0; index <= maxZoomIndex; index++) {
      float candidate = resolveZoomFactorForIndex(zoomRatios, maxZoomIndex, index);
      if (candidate > targetZoomFactor + 0.001f) {
        return index;
      }
    }
    return maxZoomIndex;
  }

  /**
   * Last index whose factor is below the target, or 0 if none is.
   */
  private static int resolvePreviousZoomIndex(
      List<Integer> zoomRatios,
      int maxZoomIndex,
      float targetZoomFactor) {
    for (int index = maxZoomIndex; index >= 0; index--) {
      float candidate = resolveZoomFactorForIndex(zoomRatios, maxZoomIndex, index);
      if (candidate < targetZoomFactor - 0.001f) {
        return index;
      }
    }
    return 0;
  }
}
