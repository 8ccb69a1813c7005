package io.dcloud.uniplugin.util;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;

public class BitmapUtil {

    /**
     * Returns a copy of the bitmap with each corner whose flag is above 0 rounded at radius corner,
     * drawn at the opacity that alpha gives as a percentage of transparency. A null bitmap (bytes
     * that did not decode) gives null.
     */
    public static Bitmap fillet(Bitmap bitmap, int corner, int leftTop, int rightTop, int rightBottom, int leftBottom, int alpha) {
        if (bitmap == null) {
            return null;
        }
        Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        float lt = leftTop > 0 ? corner : 0;
        float rt = rightTop > 0 ? corner : 0;
        float rb = rightBottom > 0 ? corner : 0;
        float lb = leftBottom > 0 ? corner : 0;
        Path path = new Path();
        path.addRoundRect(new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight()),
                new float[]{lt, lt, rt, rt, rb, rb, lb, lb}, Path.Direction.CW);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setShader(new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        paint.setAlpha(Utils.getAlphaValue255(alpha));
        new Canvas(output).drawPath(path, paint);
        return output;
    }
}
