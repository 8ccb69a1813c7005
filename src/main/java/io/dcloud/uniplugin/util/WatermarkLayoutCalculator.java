/*
 * Arithmetic for sizing and scaling a watermark: an edge offset in pixels from density, a clamped
 * container width, and per-axis factors that map a view's size onto an output bitmap.
 * ImageUtil.mergeWaterMark2Photo applies those factors to its Matrix. The class holds no state and
 * cannot be instantiated.
 */
package io.dcloud.uniplugin.util;

public final class WatermarkLayoutCalculator {

    public static final class Scale {
        public final float x;
        public final float y;

        public Scale(float x, float y) {
            this.x = x;
            this.y = y;
        }
    }

    /** 水印默认安全边距 (dp) */
    private static final float DEFAULT_EDGE_OFFSET_DP = 0f;

    private WatermarkLayoutCalculator() {
    }

    /**
     * With the offset constant at 0 dp the result is 0 for any density; a non-positive density is
     * treated as 1.
     */
    public static int defaultEdgeOffsetPx(float density) {
        float safeDensity = density > 0 ? density : 1f;
        return Math.max(0, Math.round(DEFAULT_EDGE_OFFSET_DP * safeDensity));
    }

    /**
     * 根据容器与配置计算新的水印容器宽度。
     *
     * @param requestedWidth 配置的目标宽度（像素）
     * @param autoWidth      是否自动宽度
     * @param containerWidth 容器可用宽度（像素，可能为 0）
     * @param screenWidth    屏幕可用宽度（像素）
     * @param startOffset    左侧定位偏移
     * @param endOffset      右侧定位偏移
     */
    public static int resolveContainerWidth(int requestedWidth,
                                     boolean autoWidth,
                                     int containerWidth,
                                     int screenWidth,
                                     int startOffset,
                                     int endOffset) {
        // An unmeasured container falls back to screenWidth, and negative offsets count as 0. E.g.
        // screen 1080 with offsets 40 and 40 leaves 1000: autoWidth with 600 returns 600,
        // otherwise 1000. With no width left, the requested width, at least 1, is returned.
        int safeWidth = containerWidth;
        if (safeWidth <= 0) {
            safeWidth = screenWidth;
        }

        if (safeWidth > 0) {
            int leftLimit = Math.max(0, startOffset);
            int rightLimit = Math.max(0, endOffset);
            int available = safeWidth - leftLimit - rightLimit;
            if (available > 0) {
                if (autoWidth && requestedWidth > 0) {
                    return Math.max(1, Math.min(requestedWidth, available));
                }
                return Math.max(1, available);
            }
        }

        return Math.max(1, requestedWidth);
    }

    /**
     * 根据预览尺寸和渲染尺寸计算缩放比例。
     */
    public static Scale resolveScale(int viewWidth, int viewHeight, int outputWidth, int outputHeight) {
        // A non-positive view dimension gives factor 1 on that axis instead of a division by zero.
        float scaleX = viewWidth > 0 ? (outputWidth * 1.0f / viewWidth) : 1f;
        float scaleY = viewHeight > 0 ? (outputHeight * 1.0f / viewHeight) : 1f;
        return new Scale(scaleX, scaleY);
    }
}
