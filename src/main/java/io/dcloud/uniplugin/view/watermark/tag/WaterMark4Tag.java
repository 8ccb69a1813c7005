/*
 * Shows one text label that the page places with alignment keywords and pixel offsets. Each
 * updateData call restyles the single TextView child and replaces this view's RelativeLayout
 * parameters, and those rules only take effect inside a RelativeLayout parent. The label needs no
 * setup step, and the whole view, not just the text, serves as the panel.
 */
package io.dcloud.uniplugin.view.watermark.tag;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import io.dcloud.uniplugin.util.DataUtil;
import io.dcloud.uniplugin.util.Utils;
import io.dcloud.uniplugin.view.watermark.BaseWaterMark;
import io.dcloud.uniplugin.view.watermark.WaterMarkCallBack;

import java.util.Map;

/**
 * Watermark showing one text label. Text style keys and defaults follow the list rows of
 * WaterMarkItemAdapter; position and offsets follow WaterMark4Image.
 */
public class WaterMark4Tag extends BaseWaterMark implements WaterMarkCallBack {
    /**
     * Created once in the constructor and reused by every update, so repeated calls change text
     * and style in place rather than adding children.
     */
    private TextView textView;

    public WaterMark4Tag(Context context) {
        super(context);
        textView = new TextView(context);
        addView(textView);
    }

    /**
     * Nothing to set up here: the child view already exists from the constructor, and all styling
     * comes from updateData.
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
        // Both colours go to Color.parseColor, which throws IllegalArgumentException on a string
        // it cannot parse, such as one without a leading #.
        String color = DataUtil.getStringValue(params, "color", "#000000");
        String background = DataUtil.getStringValue(params, "background", "-1");
        int alpha = DataUtil.getIntValue(params, "alpha", 50);
        // corner is in dp, like the other panels, and rounds all four corners.
        int corner = (int) (DataUtil.getIntValue(params, "corner", 0) * density);
        // Any unknown value falls through to the defaults below: anything but left or center
        // aligns right, and anything but bottom or center aligns top.
        positionHorizontal = DataUtil.getStringValue(params, "positionHorizontal", "right");
        positionVertical = DataUtil.getStringValue(params, "positionVertical", "top");

        textView.setText(DataUtil.getStringValue(params, "text", ""));
        textView.setTextColor(Color.parseColor(color));
        // With a single argument, setTextSize reads the number as sp, so fontSize scales with the
        // user's font setting.
        textView.setTextSize(DataUtil.getIntValue(params, "fontSize", 14));
        textView.getPaint().setFakeBoldText(DataUtil.getIntValue(params, "bold", 0) > 0);
        GradientDrawable gd = new GradientDrawable();
        // This alpha applies to the background drawable only, to its fill and rounded shape, and
        // not to the text colour.
        gd.setAlpha(Utils.getAlphaValue255(alpha));
        // "-1" means no fill colour.
        if (!"-1".equals(background)) {
            gd.setColor(Color.parseColor(background));
        }
        gd.setCornerRadius(corner);
        textView.setBackground(gd);

        // New params on every call, so a changed position leaves no old rule behind.
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.addRule("left".equals(positionHorizontal) ? RelativeLayout.ALIGN_PARENT_LEFT
                : "center".equals(positionHorizontal) ? RelativeLayout.CENTER_HORIZONTAL : RelativeLayout.ALIGN_PARENT_RIGHT);
        layoutParams.addRule("bottom".equals(positionVertical) ? RelativeLayout.ALIGN_PARENT_BOTTOM
                : "center".equals(positionVertical) ? RelativeLayout.CENTER_VERTICAL : RelativeLayout.ALIGN_PARENT_TOP);
        // Offsets are used as raw pixels and are not multiplied by density the way corner is;
        // WaterMarkTest expects offsetLeft 15 to give a left edge of 15.
        layoutParams.leftMargin = DataUtil.getIntValue(params, "offsetLeft", 0);
        layoutParams.topMargin = DataUtil.getIntValue(params, "offsetTop", 0);
        layoutParams.rightMargin = DataUtil.getIntValue(params, "offsetRight", 0);
        layoutParams.bottomMargin = DataUtil.getIntValue(params, "offsetBottom", 0);
        setLayoutParams(layoutParams);
    }

    @Override
    public String getWaterMarkName() {
        // Every tag instance reports the same class name, so this name cannot tell two tags apart.
        return this.getClass().getName();
    }

    @Override
    protected View getWaterMarkPanelView() {
        return this;
    }
}
