/*
 * Draws watermark elements onto a photo through a supplied Canvas: right-aligned text lines
 * stacked up from the bottom edge, a bundled location logo, and an image file with its scaling,
 * flipping, rotation and placement read from a map. Positions come from the size of the passed
 * bitmap or canvas, minus caller-given offsets. The text and location logo share a right margin of
 * 18 plus logoOffsetRight. The scaled copies made for drawing are recycled afterwards.
 */
package io.dcloud.uniplugin.util;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;

import io.dcloud.feature.uniapp.utils.UniLogUtils;

import java.util.Map;

import net.luanqing.camera.R;

public class CanvasUtil {
    /**
     * The string is split on '|', one piece per line. A null or empty string draws nothing.
     */
    public static void drawTextLogo(String logoAddress, Bitmap bitmap, Canvas centerCamera, int logoOffsetBottom, int logoOffsetRight, int offsetY, Paint paint) {
        if (logoAddress != null) {
            if (logoAddress.length() > 0) {
                String[] strs = logoAddress.split("\\|");
                UniLogUtils.e("logo距离底部的值：" + logoOffsetBottom + "  " + offsetY);
                int length = strs.length;
                for (int i = 0; i < strs.length; i++) {
                    String text = strs[i];
                    //文字靠右对齐
                    length--;
                    float textWidth = paint.measureText(text);
                    float height = bitmap.getHeight();//图片的高度
                    //各行自上而下排列，最后一行离底部最近
                    float baseY = (float) (height - logoOffsetBottom * 0.6 - (length + 1) * offsetY);

                    // Subtracting the measured width ends every line at the same right margin.
                    float baseX = bitmap.getWidth() - textWidth - 18.0F - logoOffsetRight;

                    centerCamera.drawText(text, baseX, baseY, paint);
                }
            }
        }
    }


    /**
     * Only the value "1" draws the logo. Null or any other value draws nothing. The logo is
     * stretched to 100x100 whatever its own aspect ratio.
     */
    public static void drawLocationImageLogo(String isShowLocationLogo, Resources resources,
                                             Canvas centerCamera, Bitmap bitmap,
                                             int logoOffsetRight, int logoOffsetBottom, int k, int extraHeight) {
        //自带位置打点logo
        if (isShowLocationLogo != null) {
            //从资源文件加载图片，并转成bitmap对象
            if ("1".equals(isShowLocationLogo)) {
                Bitmap logo = BitmapFactory.decodeResource(resources, R.drawable.logo225);
                //获取图像宽高
                int width = logo.getWidth();
                int height = logo.getHeight();
                //设置想要的大小
                int newWidth = 100;
                int newHeight = 100;
                //计算缩放比例
                float scaleWidth = ((float) newWidth) / width;
                float scaleHeight = ((float) newHeight) / height;
                //取得想要缩放的matrix参数
                Matrix matrix = new Matrix();
                matrix.postScale(scaleWidth, scaleHeight);
                //得到新的图片
                Bitmap newbm = Bitmap.createBitmap(logo, 0, 0, width, height, matrix, true);
                logo.recycle();
                //在画布上开始画图
                int baseX = bitmap.getWidth() - newbm.getWidth() - 18 - logoOffsetRight;
                // This is the top edge, placed above the text block. With bitmap height 1000,
                // logoOffsetBottom 100, k 20 and extraHeight 0, it is 1000-60-50-100-16 = 774.
                float logoY = (float) (bitmap.getHeight() - logoOffsetBottom * 0.6 - 2 * (k + 5) - newbm.getHeight() - 16 - extraHeight);
                centerCamera.drawBitmap(newbm, baseX, logoY, new Paint());
                newbm.recycle();
            }
        }
    }


    /**
     * A null map, or a missing or empty "url", draws nothing.
     */
    public static void drawImageLogo(Map<String, Object> imgMap, Canvas centerCamera) {
        if (imgMap != null) {
            String url = CalcUtil.getMapValue(imgMap, "url");
            if (url != null && !"".equals(url)) {
                int sampleSize = CalcUtil.getMapIntValue(imgMap, "sampleSize", 1);
                int left = CalcUtil.getMapIntValue(imgMap, "left", -1);
                int top = CalcUtil.getMapIntValue(imgMap, "top", -1);
                int width = CalcUtil.getMapIntValue(imgMap, "width", 0);
                int height = CalcUtil.getMapIntValue(imgMap,"height", 0);
                int rotate = CalcUtil.getMapIntValue(imgMap, "rotate", 0);//旋转角度
                boolean reversalX = CalcUtil.getMapValue(imgMap, "reversalX", false);//是否水平翻转
                boolean reversalY = CalcUtil.getMapValue(imgMap, "reversalY", true);//是否垂直翻转
                int offsetBottom = CalcUtil.getMapIntValue(imgMap, "offsetBottom", 0);//距离底部的偏移量,仅在left和top都为-1(底部居中效果)有效

                //生成缩略图
                BitmapFactory.Options options = null;
                // Null options decode at full size. A sampleSize of 4 decodes at a quarter of the
                // width and height.
                if (sampleSize > 1) {
                    options = new BitmapFactory.Options();
                    options.inJustDecodeBounds = false;
                    options.inSampleSize = sampleSize;
                }
                Bitmap logoImg = BitmapFactory.decodeFile(url, options);
                // A missing or undecodable file draws no logo.
                if (logoImg == null) {
                    return;
                }
                int newWidth = logoImg.getWidth();
                int newHeight = logoImg.getHeight();

                // The decoded size is kept because createBitmap below reads the whole source; the
                // placement further down reads the size of the scaled and rotated result.
                int w = logoImg.getWidth();
                int h = logoImg.getHeight();

                Matrix matrix = new Matrix();
                // Width and height must both be positive to scale to that exact size. In that case
                // the flip flags are ignored. Otherwise the image keeps its size. Because
                // reversalY defaults to true, a map without it is flipped vertically.
                if(width > 0 && height > 0) {
                    float scaleWidth = (float)width / newWidth;
                    float scaleHeight = (float)height / newHeight;
                    matrix.postScale(scaleWidth, scaleHeight);
                }else{
                    if(reversalX){
                        matrix.postScale(-1, 1); //水平翻转
                    }
                    if(reversalY){
                        matrix.postScale(1, -1); //垂直翻转
                    }
                }

                // Rotation is applied after the scale or flip. The result is the rotated bounding
                // box, which can be larger than the source.
                if(rotate != 0) {
                    //按指定角度旋转
                    matrix.postRotate(rotate);
                }
                //生成新图
                logoImg = Bitmap.createBitmap(logoImg, 0, 0, w, h, matrix, true);


                int centerWidth = centerCamera.getWidth();
                int centerHeight = centerCamera.getHeight();

                // -1 marks an unset position and centers the image, as rotated, horizontally; a 1080
                // canvas and width 200 give left 440.
                if(left == -1){
                    left = (centerWidth / 2) - (logoImg.getWidth() / 2);
                }
                // An unset top puts the image's bottom edge offsetBottom above the canvas bottom.
                // This depends only on top being -1. A 1920 canvas, height 200 and offsetBottom 50
                // give top 1670.
                if(top == -1){
                    top = centerHeight - logoImg.getHeight() - offsetBottom;
                }

                // Values read from the map other than -1 are used directly as canvas pixel
                // coordinates.
                centerCamera.drawBitmap(logoImg, left, top, new Paint());
                logoImg.recycle(); // 位图资源回收机制
            }
        }
    }
}
