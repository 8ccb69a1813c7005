/*
 * Renders Android views into ARGB_8888 bitmaps and composites them onto photos as watermarks.
 * mergeWaterMark2Photo first lays out the view if it has no size, then captures it through
 * viewToBitmap(View,int,int). It draws that capture onto the photo, scaled by the factors from
 * WatermarkLayoutCalculator.resolveScale times an extra factor. Several methods use the static
 * App.saveWidth/saveHeight (and App.previewHeight) for the output size or as a fallback when the
 * view has no size. Those fields must be positive before viewToBitmapWithSize or
 * viewToBitmap4Video runs, because Bitmap.createBitmap rejects zero sizes.
 */
package io.dcloud.uniplugin.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.view.View;

import io.dcloud.feature.uniapp.utils.UniLogUtils;
import io.dcloud.uniplugin.App;

public class ImageUtil {

    /**
     * 合成照片水印
     * @param photo
     * @param view
     */
    public static void mergeWaterMark2Photo(Bitmap photo, View view) {
        // Delegates with a factor of 1, so the watermark is scaled only by the view-to-photo size
        // ratio.
        mergeWaterMark2Photo(photo, view, 1f);
    }

    /**
     * 合成照片水印（支持额外缩放）
     * 水印尺寸使用preview页面的的渲染指示，而文件的大小使用原始尺寸输出
     *
     * @param photo         原尺寸照片
     * @param view          水印渲染视图
     * @param extraScale    额外的缩放（0.5=缩小一半），小于等于0时按1处理
     */
    public static void mergeWaterMark2Photo(Bitmap photo, View view, float extraScale) {
        // A null photo or view makes the call do nothing. The Canvas draws into photo itself, so
        // the photo is changed in place and must be a mutable bitmap.
        if (photo != null && view != null){
            Canvas canvas = new Canvas(photo);
            Paint paint = new Paint();
            paint.setAntiAlias(true);
            paint.setFilterBitmap(true);

            // 获取bitmap实际尺寸（宽高）
            final int bitmapW;
            final int bitmapH;
            int viewWidth = view.getWidth();
            int viewHeight = view.getHeight();
            //模板显示有可能会出现问题
            if (viewWidth <= 0 || viewHeight <= 0) {
                // A view with no size yet is measured and laid out at App.saveWidth x
                // App.saveHeight, so draw() has bounds to render into; each dimension falls back
                // to the photo's own when not positive, and that size also becomes the capture
                // size.
                int saveWidthNew = App.saveWidth>0?App.saveWidth:photo.getWidth();
                int saveHeightNew = App.saveHeight>0?App.saveHeight:photo.getHeight();
                bitmapW = saveWidthNew;
                bitmapH = saveHeightNew;
                view.measure(View.MeasureSpec.makeMeasureSpec(saveWidthNew, View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(saveHeightNew, View.MeasureSpec.EXACTLY));
                view.layout(0, 0, saveWidthNew, saveHeightNew);
            }else {
                bitmapW = viewWidth;
                bitmapH = viewHeight;
            }

            // Zero or negative factors become 1, so the matrix never collapses or mirrors the
            // watermark.
            float safeExtra = extraScale > 0 ? extraScale : 1f;
            // The factors are output size over view size per axis; e.g. a 360x640 view on a
            // 1080x1920 photo gives 3x3, and with extraScale 0.5 the matrix scales by 1.5,
            // anchored at the photo's top-left corner.
            WatermarkLayoutCalculator.Scale scale = WatermarkLayoutCalculator.resolveScale(
                    bitmapW, bitmapH, photo.getWidth(), photo.getHeight());
            UniLogUtils.e("水印合成 - 照片尺寸：" + photo.getWidth() + "x" + photo.getHeight()
                    + " 水印视图尺寸：" + bitmapW + "x" + bitmapH
                    + " 缩放：" + scale.x + "x" + scale.y
                    + " 额外缩放：" + safeExtra);

            Bitmap bitmap = viewToBitmap(view, bitmapW, bitmapH);
            Matrix matrix = new Matrix();
            matrix.postScale(scale.x * safeExtra, scale.y * safeExtra);
            canvas.drawBitmap(bitmap,matrix,paint);
            // The capture is needed only for the draw above, so its memory is released right away.
            bitmap.recycle();
        }
    }


    /**
     * Renders at App.saveWidth x App.saveHeight and returns it unchanged when realPreviewHeight
     * equals the save height.
     */
    public static Bitmap viewToBitmapWithSize(View view, int realPreviewWidth, int realPreviewHeight){
        int saveWidthNew = App.saveWidth;
        int saveHeightNew = App.saveHeight;
        Bitmap bitmap = Bitmap.createBitmap(saveWidthNew, saveHeightNew, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        view.draw(canvas);
        canvas.setBitmap(null);

        if (realPreviewHeight != saveHeightNew) {
            int differenceCount = 0;
            if (saveHeightNew > realPreviewHeight) {
                differenceCount = saveHeightNew - realPreviewHeight;
            }
            UniLogUtils.e("差值：" + (differenceCount) + "--->" + realPreviewHeight + ":" + realPreviewWidth + " --->" + bitmap.getHeight() + ":" + bitmap.getWidth());
            UniLogUtils.e("对比值差值：" + Math.min(realPreviewWidth,saveWidthNew) + ":" + Math.min(realPreviewHeight, saveHeightNew));
            // Crops min(preview, save) on each axis; when the save height is larger, the crop
            // starts differenceCount rows down and so keeps the bottom part. E.g. save 1080x1920
            // with preview 1080x1600 returns rows 320 to 1919. When the preview is taller, the
            // crop starts at row 0.
            return Bitmap.createBitmap(bitmap, 0, differenceCount, Math.min(realPreviewWidth, saveWidthNew), Math.min(realPreviewHeight, saveHeightNew));
        }else {
            return bitmap;
        }
    }

    /**
     * 生成Bitmap（按需缩放）
     *
     * @param view  水印渲染view
     * @param scale 缩放比例（target/viewWidth），如0.33f。传0或负数则不缩放
     */
    public static Bitmap viewToBitmap(View view, float scale) {
        // Each dimension uses the view's laid-out size, then App.saveWidth/saveHeight, then 1, so
        // the capture never has a zero size.
        int w = view.getWidth() > 0 ? view.getWidth() : App.saveWidth;
        int h = view.getHeight() > 0 ? view.getHeight() : App.saveHeight;
        int safeW = (w > 0) ? w : 1;
        int safeH = (h > 0) ? h : 1;
        UniLogUtils.e("宽高值打印：" + safeW + ":" + safeH + " --->" + view.getWidth() + ":" + view.getHeight() + " 缩放比例：" + scale);

        // 先原尺寸渲染
        Bitmap originalBitmap = viewToBitmap(view, safeW, safeH);

        // Only a positive factor other than 1 rescales, with filtering on; e.g. 0.5 turns a
        // 1080x1920 capture into 540x960.
        if (scale > 0 && scale != 1.0f) {
            // 用Matrix缩放（保留Alpha通道）
            Matrix matrix = new Matrix();
            matrix.postScale(scale, scale);
            return Bitmap.createBitmap(originalBitmap, 0, 0,
                originalBitmap.getWidth(), originalBitmap.getHeight(), matrix, true);
        }
        return originalBitmap;
    }

    /**
     * 生成Bitmap
     *
     * @param view      水印渲染view
     * @param viewWidth  渲染宽度
     * @param viewHeight 渲染高度
     * @return ARGB_8888 Bitmap（支持Alpha透明度）
     */
    public static Bitmap viewToBitmap(View view, int viewWidth, int viewHeight){
        // Dimensions are clamped to at least 1 because Bitmap.createBitmap rejects zero. The view
        // draws at its current layout, so content beyond the given size is clipped and a larger
        // bitmap leaves transparent area.
        Bitmap bitmap = Bitmap.createBitmap(
                Math.max(1, viewWidth),
                Math.max(1, viewHeight),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        view.draw(canvas);
        // Detaches the bitmap from the canvas before the bitmap is handed out.
        canvas.setBitmap(null);
        return bitmap;
    }

    /**
     * Renders at App.saveWidth x App.saveHeight. When that width exceeds App.previewHeight, it
     * shrinks both axes by previewHeight/saveWidth; e.g. save 1920x1080 with previewHeight 1280
     * gives about 0.667, roughly 1280x720.
     */
    public static Bitmap viewToBitmap4Video(View view) {
        int saveWidthNew = App.saveWidth;
        int saveHeightNew = App.saveHeight;
        UniLogUtils.e("新图片的尺寸宽高值打印："  + saveWidthNew + ":" + saveHeightNew + " --->" + App.previewWidth +  ":" + App.previewHeight);

        Bitmap bitmap = Bitmap.createBitmap( saveWidthNew, saveHeightNew, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        view.draw(canvas);
        canvas.setBitmap(null);
        if (saveWidthNew > App.previewHeight){
            // 按预览高度等比缩小
            float scale =  App.previewHeight*1.0f / saveWidthNew;
            UniLogUtils.e("新图片的尺寸  比例：" + scale);
            Matrix matrix = new Matrix();
            matrix.postScale(scale, scale);
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        }
        UniLogUtils.e("新图片的尺寸：" +bitmap.getWidth()+":"+bitmap.getHeight()+ " --->  " + (saveWidthNew > App.previewWidth));
        return bitmap;
    }

    public static int dp2px(Context context, float dp) {
        float scale = context.getResources().getDisplayMetrics().density;
        // Rounds to the nearest pixel: at density 2.75, 10 dp gives 27.5 + 0.5, so 28 px.
        return (int) (dp * scale + 0.5f);
    }

    /**
     * Callback type carrying a captured Bitmap; no method in this class invokes it.
     */
    public interface OnBitmapCapturedListener {
        void onBitmapCaptured(Bitmap bitmap);
    }
}
