/*
 * Static helpers for reading map values, copying a content Uri into the app's external cache, and
 * choosing camera preview and picture sizes from Camera.Parameters. There are also helpers for a
 * center-crop Matrix for a preview surface and for touch geometry and alpha. The size pickers are
 * fallback chains: each tries a strict match, then looser ratio tolerances, then the closest
 * height. Within a pass the first hit in list order wins, so the order of the supported-size list
 * decides between equal candidates. No method keeps state between calls.
 */
package io.dcloud.uniplugin.util;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.net.Uri;
import android.os.FileUtils;
import android.provider.OpenableColumns;

import io.dcloud.feature.uniapp.utils.UniLogUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

public class Utils {

    /**
     * A missing key and a null value both give ""; a non-String value makes the cast throw
     * ClassCastException.
     */
    public static String getValueByKey(Map<String,Object> map, String key) {
        String value = (String)map.get(key);
        if(value == null){
            value = "";
        }
        return value;
    }

    /**
     * A file Uri returns its own path, and a content Uri is copied into the external cache
     * directory and the copy's path is returned. Any other scheme, an empty cursor or a failed
     * copy returns null.
     */
    public static String uriToFileApiQ(Context context, Uri uri) {
        File file = null;
        //android10以上转换
        if (uri.getScheme().equals(ContentResolver.SCHEME_FILE)) {
            file = new File(uri.getPath());
        } else if (uri.getScheme().equals(ContentResolver.SCHEME_CONTENT)) {
            //把文件复制到沙盒目录
            ContentResolver contentResolver = context.getContentResolver();
            Cursor cursor = contentResolver.query(uri, null, null, null, null);
            // Only the first row is read; the display name is cut to its last path segment before
            // it is used as a file name.
            if (cursor.moveToFirst()) {
                String displayName = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
                if (displayName != null) {
                    displayName = new File(displayName).getName();
                }
                try (InputStream is = contentResolver.openInputStream(uri)) {
                    // The name is a number from 1000 to 2000, from Math.round((random + 1) *
                    // 1000), followed by the display name, e.g. "1427photo.jpg"; a null display
                    // name appends the text "null".
                    File cache = new File(context.getExternalCacheDir().getAbsolutePath(),
                            Math.round((Math.random() + 1) * 1000) + displayName);
                    try (FileOutputStream fos = new FileOutputStream(cache)) {
                        FileUtils.copy(is, fos);
                    }
                    file = cache;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            cursor.close();
        }
        // null when the uri could not be turned into a file.
        return file == null ? null : file.getAbsolutePath();
    }

    /**
     * Runs four passes over preview sizes at least 1000 px wide, returning the first hit in list
     * order. The ratio must be within 0.1 of reqWidth/reqHeight, then within 0.15; after that both
     * sides must be within 20 px. If none match, getOptimalSize picks from all sizes, narrow ones
     * included.
     */
    public static Camera.Size getOptimalSizeByBest(Camera.Parameters mCameraParameters, int reqWidth,
                                                   int reqHeight) {
        float PIC_DIFF = 0.1f;
        List<Camera.Size> sizeList = mCameraParameters.getSupportedPreviewSizes();
        // Reverses the returned list in place, so the two ratio passes scan it from its other end.
        Collections.reverse(sizeList);
        float aspectRatio = (float) (reqWidth * 1.0 / reqHeight);
        int width = 0;
        int height = 0;
        for (Camera.Size size : sizeList) {
            width = size.width;
            if (width < 1000) continue;
            height = size.height;

            if (Math.abs(aspectRatio - (float) (width * 1.0 / height)) < PIC_DIFF) {
                return size;
            }
        }
        for (Camera.Size size : sizeList) {
            width = size.width;
            if (width < 1000) continue;
            height = size.height;

            if (Math.abs(aspectRatio - (float) (width * 1.0 / height)) <= 0.15) {
                return size;
            }
        }
        List<Camera.Size> sizes = mCameraParameters.getSupportedPreviewSizes();
        for (Camera.Size size : sizes) {
            width = size.width; // Preview 의 width 와 mSelectedPictureSize 의 width 의 대소비교
            if (width < 1000) continue;
            height = size.height; // Preview 의 height 와 mSelectedPictureSize 의 height 의 대소비교
            // Both sides must be under 20 px from the request, e.g. 1920x1088 matches a 1920x1080
            // request.
            if (Math.abs(reqWidth - width) < 20 && Math.abs(reqHeight - height) < 20) {
                return size;
            }
        }
        for (Camera.Size size : sizes) {
            width = size.width; // Preview 의 width 와 mSelectedPictureSize 의 width 의 대소비교
            if (width < 1000) continue;
            height = size.height; // Preview 의 height 와 mSelectedPictureSize 의 height 의 대소비교
            if (Math.abs(reqWidth - width) < 20 && Math.abs(reqHeight - height) < 20) {
                return size;
            }
        }
        return getOptimalSize(sizes, reqWidth, reqHeight);
    }


   /**
    * Among sizes whose ratio is within 0.1 of the request, keeps the smallest height gap, with the
    * earliest winning ties through the strict comparison. With no ratio match it takes the
    * smallest height gap over all sizes; an empty list returns null.
    */
   private static Camera.Size getOptimalSize(List<Camera.Size> cameraSizes, int reqWidth, int reqHeight) {
        Camera.Size destCameraSizes = null;          // 만족하는 Sizes 를 담을 Object
        double REQ_DIFF_SIZE = 0.1D;                 // 원하는 size 비율 오차 범위
        double diffHeightSizes = Double.MAX_VALUE;            // 원하는 size 높이 오차 범위
        double aspectRatio = (double) reqWidth / reqHeight;   // 찾고자 하는 사이즈의 비율 (w/h)
        // 비율이 맞는 것 중에서 height 의 차이가 가장 적은걸 반환한다.
        for (Camera.Size size : cameraSizes) {
            // 너비와 높이의 비율을 구한다.
            double sizeRatio = (double)size.width / size.height;
            if (Math.abs(sizeRatio - aspectRatio) > REQ_DIFF_SIZE)
                continue;
            if (diffHeightSizes > Math.abs(size.height - reqHeight)) {
                destCameraSizes = size;
                diffHeightSizes = Math.abs(size.height - reqHeight);
            }
        }
        // 찾고자 하는 비율의 사이즈가 존재하지 않는다면 사이즈 높이 값만 비교해서 리턴한다.
        if (destCameraSizes == null) {
            diffHeightSizes = Double.MAX_VALUE;
            for (Camera.Size size : cameraSizes) {
                if (Math.abs(size.height - reqHeight) < diffHeightSizes) {
                    destCameraSizes = size;
                    diffHeightSizes = Math.abs(size.height - reqHeight);
                }
            }
        }
        return destCameraSizes;
    }



    /**
     * Builds a center-crop transform: the axis where the surface is relatively shorter is scaled
     * up to keep the camera ratio, then shifted back by half the overflow. E.g. a 1000x2000 screen
     * (0.5) with camera ratio 0.75 gives scaleX 1.5 and translateX (1000 - 1500) / 2 = -250,
     * hiding 250 px on each side.
     */
    public static Matrix calculateSurfaceHolderTransform(int screenWidth, int screenHeight, int camWidth, int camHeight) {
        float camRatio = camWidth / (float) camHeight; // 相机旋转后的宽高比
        float screenRatio = screenWidth / (float) screenHeight;

        float postScaleX = 1;
        float postScaleY = 1;
        if (screenRatio < camRatio) {
            postScaleX = camRatio / screenRatio;
        } else {
            postScaleY = screenRatio / camRatio;
        }
        float finalX = (screenWidth - screenWidth * postScaleX) / 2;
        float finalY = (screenHeight - screenHeight * postScaleY) / 2;
        Matrix matrix = new Matrix();
        matrix.postScale(postScaleX, postScaleY);
        matrix.postTranslate(finalX, finalY);
        return matrix;
    }

    /**
     * Picks a picture size in four steps, each scanning the list in order. Both sides must be
     * within 20 px of the request, then the ratio within 0.1; then it takes the closest height
     * among ratio matches, then the closest height overall. "high" reverses the list first, and
     * "medium" skips widths outside 1000 to 4000 in the first two steps only.
     */
    public static Camera.Size getOptimalPictureSize(Camera.Parameters mCameraParameters, int reqWidth, int reqHeight, String mSelectedPictureQuality) {

        List<Camera.Size> supportedPictureSize = mCameraParameters.getSupportedPictureSizes();
        // 获取相机配置界面配置的图片质量
        if ("high".equals(mSelectedPictureQuality)) {
            // Reverses the parameters' own list in place, and that reversed list is the one every
            // step below scans.
            Collections.reverse(supportedPictureSize);
        }
        // Logging pass over every candidate; it selects nothing.
        for (Camera.Size size : supportedPictureSize) {
            UniLogUtils.e("模式->"+mSelectedPictureQuality+" 高度支持的照片尺寸："+size.width+":"+size.height+"  比例："+(size.height * 1.0 / size.width));

        }

        for (Camera.Size size : supportedPictureSize) {
            int w = size.width;


            // 相机配置的图片质量在小规模质量下过滤
            if ("medium".equals(mSelectedPictureQuality) && (w < 1000 || w > 4000)) {
                continue;
            }

            int h = size.height;

            if (Math.abs(reqWidth - w) < 20 && Math.abs(reqHeight - h) < 20) {
                return size;
            }
        }
        UniLogUtils.e("第一步未获得分辨率高度宽度");
        // 根据屏幕比例选取相机支持的分辨率
        for (Camera.Size size : supportedPictureSize) {
            int w = size.width;
            int h = size.height;
            if ("medium".equals(mSelectedPictureQuality) && (w < 1000 || w > 4000)) continue;
            if (Math.abs(w * 1.0f / h - reqWidth * 1.0f / reqHeight) <= 0.1) {
                return size;
            }
        }

        UniLogUtils.e("第二步未获得分辨率高度宽度");
        double aspectRatio = (double) reqWidth / reqHeight;
        double minDiff = Double.MAX_VALUE;
        Camera.Size optimalSize = null;
        for (Camera.Size size : supportedPictureSize) {
            double sizeRatio = (double) size.width / size.height;
            if (Math.abs(sizeRatio - aspectRatio) > 0.1) continue;
            if (Math.abs(size.height - reqHeight) < minDiff) {
                optimalSize = size;
                minDiff = Math.abs(size.height - reqHeight);
            }
        }

        if (optimalSize == null) {
            minDiff = Double.MAX_VALUE;
            for (Camera.Size size : supportedPictureSize) {
                if (Math.abs(size.height - reqHeight) < minDiff) {
                    optimalSize = size;
                    minDiff = Math.abs(size.height - reqHeight);
                }
            }
        }

        UniLogUtils.e("第三步未获得分辨率高度宽度" + optimalSize.width + ":" + optimalSize.height);
        return optimalSize;
    }

    /**
     * 根据档位获取相机分辨率
     *
     * @param parameters Camera.Parameters，相机参数对象
     * @param level       用户选择的档位（1-5档）
     * @return Camera.Size，最佳分辨率对象
     */
    public static Camera.Size getOptimalSizeByLevel(Camera.Parameters parameters, int level) {
        // Zero preview dimensions skip ratio filtering, so the level picks from every supported
        // picture size.
        return getOptimalSizeByLevel(parameters, level, 0, 0);
    }

    /**
     * 根据预览比例和档位，获取相机最佳分辨率
     *
     * @param parameters      Camera.Parameters，相机参数对象
     * @param level            用户选择的档位（1-5档）
     * @param previewWidth    预览宽度
     * @param previewHeight   预览高度
     * @return Camera.Size，最佳分辨率对象
     */
    public static Camera.Size getOptimalSizeByLevel(Camera.Parameters parameters, int level, int previewWidth, int previewHeight) {
        // Copied into a new list, so the filtering and sorting below leave the parameters' list
        // untouched.
        List<Camera.Size> supportedSizes = new ArrayList<>(parameters.getSupportedPictureSizes());

        // 1. 根据预览比例过滤候选尺寸
        List<Camera.Size> filteredSizes = new ArrayList<>();
        if (previewWidth > 0 && previewHeight > 0) {
            float screenRatio = (float) previewWidth / previewHeight;
            float targetRatioTolerance = 0.1f;

            // 尝试找到比例匹配的尺寸
            for (Camera.Size size : supportedSizes) {
                float sizeRatio = (float) size.width / size.height;
                // Keeps sizes within 0.1 of the preview ratio; e.g. preview 1920x1080 (1.778)
                // keeps 4000x2250 and drops 4000x3000 (1.333).
                if (Math.abs(sizeRatio - screenRatio) <= targetRatioTolerance) {
                    filteredSizes.add(size);
                }
            }

            // 如果没有找到精确匹配，使用更宽松的容差重试
            if (filteredSizes.size() == 0) {
                // Runs only when the strict pass kept nothing; e.g. 1280x768 (1.667) is 0.111 off
                // 1.778, failing 0.1 but passing 0.15.
                for (Camera.Size size : supportedSizes) {
                    float sizeRatio = (float) size.width / size.height;
                    if (Math.abs(sizeRatio - screenRatio) <= 0.15f) {
                        filteredSizes.add(size);
                    }
                }
            }
        }

        // 如果过滤后没有候选尺寸，使用所有尺寸
        if (filteredSizes.size() == 0) {
            // With no preview size, or no ratio match in either pass, every supported size stays a
            // candidate.
            filteredSizes.addAll(supportedSizes);
        }

        // 2. 按像素数排序（从小到大）
        Collections.sort(filteredSizes, new Comparator<Camera.Size>() {
            @Override
            public int compare(Camera.Size lhs, Camera.Size rhs) {
                // Areas are compared as long to keep the product from overflowing; equal areas
                // keep their earlier order because Collections.sort is stable.
                long number1 = (long) lhs.width * lhs.height;
                long number2 = (long) rhs.width * rhs.height;
                return Long.compare(number1, number2);
            }
        });

        // 3. 根据档位选择索引（1-5档）
        int safeLevel = Math.max(1, Math.min(level, 5));
        int selectedIndex;

        if (safeLevel <= 1) {
            selectedIndex = 0;
        } else if (safeLevel >= 5) {
            selectedIndex = filteredSizes.size() - 1;
        } else {
            // 线性映射：档位2-4映射到中间索引
            // 例如：9个尺寸时，档位2->索引2，档位3->索引4，档位4->索引6
            float position = (float)(safeLevel - 1) / 4.0f;
            // With 5 candidates, levels 2, 3 and 4 give round(0.25 * 4) = 1, 2 and 3.
            selectedIndex = Math.round(position * (filteredSizes.size() - 1));
        }

        Camera.Size selectedSize = filteredSizes.get(selectedIndex);

        UniLogUtils.e("选择的照片尺寸（级别" + safeLevel + "）：" + selectedSize.width + "x" + selectedSize.height +
                      " 预览目标：" + previewWidth + "x" + previewHeight + " 候选数量：" + filteredSizes.size());

        return selectedSize;
    }


    /**
     * Euclidean distance; e.g. (0,0) to (3,4) gives 5.
     */
    public static double spacing(float x1, float y1, float x2, float y2) {
        double x = (x2 - x1);
        double y = (y2 - y1);
        return Math.sqrt(x * x + y * y);
    }

    /**
     * Converts atan(y/x) to degrees, so the result lies in -90 to 90 and (1,1) and (-1,-1) both
     * give 45.
     */
    public static float degree(float x, float y) {
        //获取斜边相对于初始的旋转弧度值
        return (float) (Math.atan(y / x) * 180 / Math.PI);
    }

    public static float angleBetweenPoints(float fx, float fy, float sx, float sy) {
        float dx = sx - fx;
        float dy = sy - fy;
        // atan2 receives (dx, dy), so the angle is measured from the +y axis before being shifted
        // by 90 and negated; e.g. dx = 1, dy = 0 gives atan2 = 90 and a result of -180.
        double angle = Math.atan2(dx, dy) * 180 / Math.PI;
        return (float) -(angle + 90);
    }


    public static int getAlphaValue255(int alpha_percent)
    {
        // Maps a transparency percentage to an alpha byte: 0 gives 255, 100 gives 0, and 50 gives
        // 127 after truncating 127.5.
        return (int) (255 - alpha_percent * 2.55f);
    }


}
