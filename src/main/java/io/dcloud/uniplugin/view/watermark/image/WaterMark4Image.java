/*
 * Image watermark: decodes a base64 PNG or JPEG from the parameter map, rounds its corners and
 * shows it in one ImageView over a rounded, bordered background. updateData can be called
 * repeatedly. Each call reuses the same ImageView and builds fresh layout parameters for this
 * view, which place it against an edge or the centre of its RelativeLayout parent with margin
 * offsets. Rotation shifts from BaseWaterMark are on and are measured on this whole view.
 */
package io.dcloud.uniplugin.view.watermark.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.Base64;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import io.dcloud.uniplugin.util.BitmapUtil;
import io.dcloud.uniplugin.util.DataUtil;
import io.dcloud.uniplugin.util.Utils;
import io.dcloud.uniplugin.view.watermark.BaseWaterMark;
import io.dcloud.uniplugin.view.watermark.WaterMarkCallBack;

import java.util.Map;

public class WaterMark4Image extends BaseWaterMark implements WaterMarkCallBack {
    private ImageView iconView;


    public WaterMark4Image(Context context) {
        super(context);
        // Created here but attached only in updateData, so it has no parent until data with an
        // image arrives.
        iconView = new ImageView(context);
    }

    /**
     * No setup is needed; updateData builds everything.
     */
    @Override
    public void initWaterMark() {
    }

    @Override
    protected boolean isMoveWhenRotate() {
        return true;
    }

    @Override
    public void updateData(Map<String, Object> params) {
        String base64 = DataUtil.getStringValue(params, "base64");
        // Without a non-empty base64 value the call changes nothing, position and size included.
        if (base64 != null && !"".equals(base64)) {
            // Only these two data URI prefixes are removed. The rest must be plain base64, because
            // Base64.decode throws IllegalArgumentException on bad input.
            base64 = base64.replace("data:image/png;base64,", "");
            base64 = base64.replace("data:image/jpeg;base64,", "");
            byte[] bitmapArray = Base64.decode(base64, Base64.DEFAULT);
            // corner is given in dp and scaled to pixels. The four per-corner values below act
            // only as on/off switches.
            int corner = (int) (DataUtil.getIntValue(params, "corner", 0) * density);
            int width = DataUtil.getIntValue(params, "width", ViewGroup.LayoutParams.WRAP_CONTENT);
            int height = DataUtil.getIntValue(params, "height", ViewGroup.LayoutParams.WRAP_CONTENT);
            // Border width, image size and offsets are used as raw pixels and are not scaled by
            // density.
            int borderWidth = DataUtil.getIntValue(params, "borderWidth", 4);
            int cornerLeftTop = DataUtil.getIntValue(params, "cornerLeftTop", 0);
            int cornerLeftBottom = DataUtil.getIntValue(params, "cornerLeftBottom", 0);
            int cornerRightTop = DataUtil.getIntValue(params, "cornerRightTop", 0);
            int cornerRightBottom = DataUtil.getIntValue(params, "cornerRightBottom", 0);
            int alpha = DataUtil.getIntValue(params, "alpha", 0);
            int borderAlpha = DataUtil.getIntValue(params, "borderAlpha", 0);
            String borderColor = DataUtil.getStringValue(params, "borderColor", "#E00300");
            positionHorizontal = DataUtil.getStringValue(params, "positionHorizontal", "right");
            positionVertical = DataUtil.getStringValue(params, "positionVertical", "top");

            Bitmap bitmap = BitmapFactory.decodeByteArray(bitmapArray, 0, bitmapArray.length);
            // The bitmap is rounded with the same corner switches, so the image matches the shape
            // of the background.
            Bitmap finalBitmap = BitmapUtil.fillet(bitmap, corner, cornerLeftTop, cornerRightTop, cornerRightBottom, cornerLeftBottom, alpha);

            // Centres the image inside this layout, so with a fixed size the border shows evenly
            // around it.
            this.setGravity(Gravity.CENTER);

            GradientDrawable gd = new GradientDrawable();
            // Example: corner 8 at density 2.75 gives 22; with cornerLeftTop 1 the top left radius
            // is 22 px, and with cornerLeftTop 0 that corner stays square.
            cornerLeftTop = cornerLeftTop > 0 ? corner : 0;
            cornerLeftBottom = cornerLeftBottom > 0 ? corner : 0;
            cornerRightTop = cornerRightTop > 0 ? corner : 0;
            cornerRightBottom = cornerRightBottom > 0 ? corner : 0;
            gd.setAlpha(Utils.getAlphaValue255(borderAlpha));
            // GradientDrawable takes the radii as x,y pairs, clockwise from the top left.
            gd.setCornerRadii(new float[]{cornerLeftTop, cornerLeftTop, cornerRightTop, cornerRightTop,
                    cornerRightBottom, cornerRightBottom, cornerLeftBottom, cornerLeftBottom});
            // Color.parseColor throws IllegalArgumentException for a colour string it does not
            // recognise.
            gd.setStroke(borderWidth, Color.parseColor(borderColor));
            this.setBackground(gd);

            iconView.setTag("iconView");
            iconView.setImageBitmap(finalBitmap);
            // iconView is added on the first call only; later calls update it in place.
            if (iconView.getParent() == null) {
                this.addView(iconView);
            }
            // addView above gives the ImageView default layout parameters. Read before that,
            // getLayoutParams would return null.
            ViewGroup.LayoutParams iconViewParams = iconView.getLayoutParams();
            iconViewParams.width = width;
            iconViewParams.height = height;
            iconView.setLayoutParams(iconViewParams);

            // New params on every call, so a changed position leaves no old rule behind.
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

            // The border is added to a given image size. Example: 200 + 4 = 204 px. An omitted
            // size keeps WRAP_CONTENT, so the view wraps the image.
            layoutParams.width = width < 0 ? width : width + borderWidth;
            layoutParams.height = height < 0 ? height : height + borderWidth;
            // An unknown horizontal value keeps right alignment, and an unknown vertical value
            // below keeps top alignment.
            int l = RelativeLayout.ALIGN_PARENT_RIGHT;
            switch (positionHorizontal) {
                case "left":
                    l = RelativeLayout.ALIGN_PARENT_LEFT;
                    break;
                case "right":
                    l = RelativeLayout.ALIGN_PARENT_RIGHT;
                    break;
                case "center":
                    l = RelativeLayout.CENTER_HORIZONTAL;
                    break;
            }
            int t = RelativeLayout.ALIGN_PARENT_TOP;
            switch (positionVertical) {
                case "top":
                    t = RelativeLayout.ALIGN_PARENT_TOP;
                    break;
                case "bottom":
                    t = RelativeLayout.ALIGN_PARENT_BOTTOM;
                    break;
                case "center":
                    t = RelativeLayout.CENTER_VERTICAL;
                    break;
            }
            layoutParams.addRule(l);
            layoutParams.addRule(t);

            // Offsets become pixel margins and default to 0.
            int left = DataUtil.getIntValue(params, "offsetLeft", 0);
            int bottom = DataUtil.getIntValue(params, "offsetBottom", 0);
            int right = DataUtil.getIntValue(params, "offsetRight", 0);
            int top = DataUtil.getIntValue(params, "offsetTop", 0);

            layoutParams.leftMargin = left;
            layoutParams.bottomMargin = bottom;
            layoutParams.rightMargin = right;
            layoutParams.topMargin = top;

            this.setLayoutParams(layoutParams);
        }

    }

    @Override
    public String getWaterMarkName() {
        // Uses the runtime class, so a subclass reports its own name.
        return this.getClass().getName();
    }

    @Override
    protected View getWaterMarkPanelView() {
        // Rotation shifts are measured on this whole view, border included.
        return this;
    }
}
