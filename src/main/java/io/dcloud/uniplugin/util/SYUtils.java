package io.dcloud.uniplugin.util;

import android.graphics.Bitmap;

/**
 * The buffers use a Y plane of width*height bytes followed by interleaved chroma pairs; output
 * arrays need width*height*3/2 bytes, and width and height are expected to be even.
 */
public class SYUtils {
    /**
     * @param originalData Y YUV420 摄像头原始数据
     * @param rotatedData Y YUV420 将要旋转后的数据（初始化方式：rotatedData = new byte[originalData.length];）
     * @param imageWidth Y 原始图像宽度
     * @param imageHeight Y 原始图像高度
     * @return byte[] rotatedData
     * 将Y YUV420格式数据逆时针旋转270度
     */
    public static byte[] rotateYUV420Degree270(byte[] originalData, byte[] rotatedData, int imageWidth, int imageHeight) {
        int y;
        int x;
        int i = 0;
        // Columns are read right to left, each from top to bottom, so each column becomes one
        // output row and the output width equals imageHeight.
        for (x = imageWidth - 1; x >= 0; x--) {
            int offset = 0;
            for (y = 0; y < imageHeight; y++) {
                rotatedData[i++] = originalData[offset + x];
                offset += imageWidth;
            }
        }
        // 读取U数据和V数据（y=0 开始， y < 数据高度/2; 避开y部分数据）
        i = imageWidth * imageHeight;
        int wh = imageWidth * imageHeight;
        int uvHeight = imageHeight >> 1;
        // Chroma pairs move as a unit; x stops at 1 so that x-1 still reaches column 0.
        for (x = imageWidth - 1; x > 0; x = x - 2) {
            for (y = 0; y < uvHeight; y++) {
                // 读取U数据
                rotatedData[i] = originalData[(y * imageWidth) + x - 1 + wh];
                // 读取V数据
                rotatedData[i + 1] = originalData[(y * imageWidth) + x + wh];
                i = i + 2;
            }
        }
        return rotatedData;
    }


    /**
     * @param originalData
     *            Y YUV420 摄像头原始数据
     * @param rotatedData
     *            Y YUV420 将要旋转后的数据
     * @param imageWidth
     *            Y 原始图像宽度
     * @param imageHeight
     *            Y 原始图像高度
     * @return
     *      逆时针旋转180度源数据
     */
    public static byte[] rotateYUV420Degree180(byte[] originalData, byte[] rotatedData, int imageWidth, int imageHeight) {

        int i = 0;
        int count = 0;
        for (i = imageWidth * imageHeight - 1; i >= 0; i--) {
            rotatedData[count++] = originalData[i];
        }
        // Chroma is walked from the end two bytes at a time, writing (i-1, i) so each pair keeps
        // its byte order.
        for (i = imageWidth * imageHeight * 3 / 2 - 1; i >= imageWidth * imageHeight; i -= 2) {
            rotatedData[count++] = originalData[i - 1];
            rotatedData[count++] = originalData[i];
        }
        return rotatedData;
    }

    /**
     * @param originalData
     *            Y YUV420 摄像头原始数据
     * @param rotatedData
     *            Y YUV420 将要旋转后的数据
     * @param imageWidth
     *            Y 原始图像宽度
     * @param imageHeight
     *            Y 原始图像高度
     * @return
     *      顺时针旋转90度源数据
     */
    public static byte[] rotateYUV420Degree90(byte[] originalData, byte[] rotatedData, int imageWidth, int imageHeight) {
        int y;
        int x;
        int i = 0;
        // Each column is read bottom to top, which turns the image clockwise.
        for (x = 0; x < imageWidth; x++) {
            int offset = (imageHeight - 1) * imageWidth;
            for (y = imageHeight - 1; y >= 0; y--) {
                rotatedData[i++] = originalData[offset + x];
                offset -= imageWidth;
            }
        }
        // 读取U数据和V数据（y=0 开始， y < 数据高度/2; 避开y部分数据）

        i = imageWidth * imageHeight * 3 / 2 - 1;
        int wh = imageWidth * imageHeight;
        int uvHeight = imageHeight >> 1;
        for (x = imageWidth - 1; x > 0; x = x - 2) {
            for (y = 0; y < uvHeight; y++) {
                // 读取U数据
                rotatedData[i--] = originalData[(y * imageWidth) + x + wh];
                // 读取V数据
                rotatedData[i--] = originalData[(y * imageWidth) + x - 1 + wh];
            }
        }
        return rotatedData;

    }

    public static byte[] bitmapToNv21(Bitmap bitmap, int width, int height, byte[] rgb, int[] pixels) {
        // Returns null when the bitmap is smaller than width x height; pixels needs width*height
        // entries.
        if (bitmap == null || bitmap.getWidth() < width || bitmap.getHeight() < height) {
            return null;
        }
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        return argbToNv21(pixels, width, height, rgb);
    }

    // Y = 0.299R + 0.587G + 0.114B
    //U = 0.492(B-Y)
    //V = 0.877(R-Y)
    public static byte[] argbToNv21(int[] pixels, int width, int height, byte[] rgb) {
        int frameSize = width * height;  //图像像素个数
        int yIndex = 0;  //Y
        int uvIndex = frameSize; //U/V起点位置
        int index = 0; //像素读取位置

        int argb;
        int r, g, b;
        int y, u, v;
        for (int j = 0; j < height; j++) {
            for (int i = 0; i < width; i++) {
                argb = pixels[index];
                r = (argb & 0x00ff0000) >> 16;
                g = (argb & 0x0000ff00) >> 8;
                b = (argb & 0x000000ff);

                // well known RGB to YUV algorithm
                y = ((66 * r + 129 * g + 25 * b + 128) >> 8) + 16;
                u = ((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128;
                v = ((112 * r - 94 * g - 18 * b + 128) >> 8) + 128;

                rgb[yIndex++] = (byte) ((y < 0) ? 0 : ((y > 255) ? 255 : y));
                // One chroma pair is taken from each even row and even column; with an even width,
                // index parity equals column parity. V comes before U, which is NV21 order.
                if (j % 2 == 0 && index % 2 == 0 && uvIndex <= rgb.length - 2) {
                    rgb[uvIndex++] = (byte) ((v < 0) ? 0 : ((v > 255) ? 255 : v));
                    rgb[uvIndex++] = (byte) ((u < 0) ? 0 : ((u > 255) ? 255 : u));
                }
                index++;
            }
        }
        return rgb;
    }

    /**
     * 需要放置在屏幕上旋转的 Nv21
     *
     * @param rotated     传入到编码器的数据
     * @param rotate      完整的
     * @param imageWidth  imageHeight互换
     * @param imageHeight imageWidth互换
     */
    public static void NV21toI420SemiPlanar(byte[] rotate, byte[] rotated, final int imageWidth, final int imageHeight) {
        // The Y plane is copied as is; the chroma bytes are swapped pairwise, turning VU order
        // into UV.
        System.arraycopy(rotate, 0, rotated, 0, imageWidth * imageHeight);
        for (int i = imageWidth * imageHeight; i < rotate.length; i += 2) {
            rotated[i] = rotate[i + 1];
            rotated[i + 1] = rotate[i];
        }
    }

}
