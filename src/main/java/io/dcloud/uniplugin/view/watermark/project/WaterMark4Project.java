/*
 * Project-style watermark: a panel with an optional title bar (title text plus a left or right
 * icon) above a RecyclerView of content rows. All of it sits in one inflated child of this
 * RelativeLayout. The constructor inflates the views once. Each updateData call then restyles them
 * from a parameter map, hands the rows to WaterMarkItemAdapter, and reuses this view's layout
 * parameters to set width, edge alignment and margins. A static field keeps one instance per
 * context, so repeated updates through newInstance change the same view. Rotation shifts are
 * measured on the inner panel only.
 */
package io.dcloud.uniplugin.view.watermark.project;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.Base64;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.blankj.utilcode.util.LogUtils;

import io.dcloud.uniplugin.R;
import io.dcloud.uniplugin.WaterMarkItemAdapter;
import io.dcloud.uniplugin.util.BitmapUtil;
import io.dcloud.uniplugin.util.DataUtil;
import io.dcloud.uniplugin.util.Utils;
import io.dcloud.uniplugin.util.WatermarkLayoutCalculator;
import io.dcloud.uniplugin.view.watermark.BaseWaterMark;
import io.dcloud.uniplugin.view.watermark.WaterMarkCallBack;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WaterMark4Project extends BaseWaterMark implements WaterMarkCallBack {


    protected WaterMarkItemAdapter adapter;
    /**
     * The adapter is built over this list; later rows reach it through adapter.updateData.
     */
    protected List<Map<String, Object>> contentList = new ArrayList<>();
    private RecyclerView mWaterMarkItemList;
    private TextView mWaterMarkTitle;
    private LinearLayout mWaterMarkLayout;
    private LinearLayout mWaterMarkTitleBarLayout;
    private ImageView leftTitleIcon, rightTitleIcon;
    /**
     * One shared view per context. A call with another context (a new page) builds a new view in
     * that context in place of the old one.
     */
    protected static WaterMark4Project instance;
    public static WaterMark4Project newInstance(Context context) {
        // Contexts are compared by identity, so an equal but different context object still gets a
        // new view.
        if (instance == null || instance.getContext() != context) {
            instance = new WaterMark4Project(context);
        }
        return instance;
    }
    protected WaterMark4Project(Context context) {
        super(context);
        // The layout is inflated with no parent, so its root's XML layout attributes are ignored,
        // and addView gives it default wrap-content parameters.
        addView(LayoutInflater.from(context).inflate(R.layout.layout_water_mark_project, null));
        mWaterMarkTitle = findViewById(R.id.mWaterMarkTitle);

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(context);
        adapter = new WaterMarkItemAdapter(context, contentList);
        mWaterMarkItemList = findViewById(R.id.mWaterMarkItemList);
        // A tap released on the list counts as a click on the whole watermark. Every event returns
        // false so the RecyclerView still scrolls and flings.
        mWaterMarkItemList.setOnTouchListener((v, event) -> {
            if (event.getAction() == MotionEvent.ACTION_UP) {
                WaterMark4Project.this.callOnClick();
            }
            return false;
        });
        mWaterMarkItemList.setLayoutManager(linearLayoutManager);
        mWaterMarkItemList.setAdapter(adapter);
        mWaterMarkLayout = findViewById(R.id.mWaterMarkLayout);
        mWaterMarkTitleBarLayout = findViewById(R.id.mWaterMarkTitleBarLayout);
        leftTitleIcon = findViewById(R.id.leftTitleIcon);
        rightTitleIcon = findViewById(R.id.rightTitleIcon);
    }

    /**
     * Nothing to prepare; all styling happens in updateData.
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
        // A null map is treated as empty, so every value takes its default.
        if (params == null) {
            params = new HashMap<>();
        }
        // corner is given in dp and scaled by density. Each per-corner value only switches that
        // corner's radius on when it is above 0.
        int corner = (int) (DataUtil.getIntValue(params, "corner", 0) * density);
        int cornerLeftTop = DataUtil.getIntValue(params, "cornerLeftTop", 0);
        int cornerLeftBottom = DataUtil.getIntValue(params, "cornerLeftBottom", 0);
        int cornerRightTop = DataUtil.getIntValue(params, "cornerRightTop", 0);
        int cornerRightBottom = DataUtil.getIntValue(params, "cornerRightBottom", 0);
        Object icon = params.get("icon");
        // Both icons are cleared first. Otherwise an icon from an earlier call would remain when
        // this call has none or puts it on the other side.
        leftTitleIcon.setVisibility(View.GONE);
        rightTitleIcon.setVisibility(View.GONE);
        leftTitleIcon.setImageDrawable(null);
        rightTitleIcon.setImageDrawable(null);

        boolean showIcon = false;
        if (icon instanceof Map) {
            Map<String, Object> iconItem = (Map<String, Object>) icon;
            String base64 = DataUtil.getStringValue(iconItem, "base64");
            // The icon is shown only when its map holds a non-empty base64 string. PNG and JPEG
            // data URI prefixes are stripped, and invalid base64 makes Base64.decode throw.
            if (!TextUtils.isEmpty(base64)) {
                base64 = base64.replace("data:image/png;base64,", "");
                base64 = base64.replace("data:image/jpeg;base64,", "");
                byte[] bitmapArrayIcon = Base64.decode(base64, Base64.DEFAULT);


                // Sizes are raw pixels. Width defaults to 108 and height to the width, so giving
                // only a width makes a square icon.
                int width = DataUtil.getIntValue(iconItem, "width", 108);
                int height = DataUtil.getIntValue(iconItem, "height", width);
                int iconCorner = (int) (DataUtil.getIntValue(iconItem, "iconCorner", 0) * density);
                int iconCornerLeftTop = DataUtil.getIntValue(iconItem, "iconCornerLeftTop", 0);
                int iconCornerLeftBottom = DataUtil.getIntValue(iconItem, "iconCornerLeftBottom", 0);
                int iconCornerRightTop = DataUtil.getIntValue(iconItem, "iconCornerRightTop", 0);
                int iconCornerRightBottom = DataUtil.getIntValue(iconItem, "iconCornerRightBottom", 0);
                int iconAlpha = DataUtil.getIntValue(iconItem, "iconAlpha", 0);
                String position = DataUtil.getStringValue(iconItem, "position", "left");

                Bitmap bitmap = BitmapFactory.decodeByteArray(bitmapArrayIcon, 0, bitmapArrayIcon.length);
                Bitmap finalBitmap = BitmapUtil.fillet(bitmap, iconCorner, iconCornerLeftTop, iconCornerRightTop, iconCornerRightBottom, iconCornerLeftBottom, iconAlpha);
                // Any position other than "left" uses the right icon slot.
                ImageView iconView = "left".equals(position) ? leftTitleIcon : rightTitleIcon;
                iconView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                iconView.setImageBitmap(finalBitmap);
                iconView.setLayoutParams(new LinearLayout.LayoutParams(width, height));
                iconView.setVisibility(View.VISIBLE);
                showIcon = true;
            }

        }
        String title = DataUtil.getStringValue(params, "title", null);
        boolean showTitle = false;
        if (!TextUtils.isEmpty(title)) {
            showTitle = true;
            String titleColor = DataUtil.getStringValue(params, "titleColor", "#ffffff");
            // "-1" marks an unset colour; in that case the title bar gets no fill colour.
            String titleBackground = DataUtil.getStringValue(params, "titleBackground", "-1");
            // TextView.setTextSize called with a bare number reads it as sp.
            int titleFontSize = DataUtil.getIntValue(params, "titleFontSize", 16);
            int titleBold = DataUtil.getIntValue(params, "titleBold", 0);
            int titleAlpha = DataUtil.getIntValue(params, "titleAlpha", 25);
            final String titleAlign = DataUtil.getStringValue(params, "titleAlign", "center");
            mWaterMarkTitle.setVisibility(View.VISIBLE);
            mWaterMarkTitleBarLayout.setVisibility(View.VISIBLE);
            mWaterMarkTitle.setText(title);
            mWaterMarkTitle.setTextSize(titleFontSize);
            mWaterMarkTitle.getPaint().setFakeBoldText(titleBold > 0);
            mWaterMarkTitle.setTextColor(Color.parseColor(titleColor));
            // An unknown alignment leaves the gravity set by the previous call or by the layout.
            switch (titleAlign) {
                case "left":
                    mWaterMarkTitle.setGravity(Gravity.LEFT);
                    break;
                case "right":
                    mWaterMarkTitle.setGravity(Gravity.RIGHT);
                    break;
                case "center":
                    mWaterMarkTitle.setGravity(Gravity.CENTER);
                    break;
            }
            GradientDrawable drawableTitle = new GradientDrawable();
            // Only the top corners of the title bar can be rounded, and only when corner is
            // positive and a top switch is on. Its bottom corners are always 0.
            if (corner > 0 && (cornerLeftTop > 0 || cornerRightTop > 0)) {
                float cornerLeftTopFinal = cornerLeftTop > 0 ? corner : 0;
                float cornerRightTopFinal = cornerRightTop > 0 ? corner : 0;
                drawableTitle.setCornerRadii(new float[]{cornerLeftTopFinal, cornerLeftTopFinal, cornerRightTopFinal, cornerRightTopFinal, 0, 0, 0, 0});
            }
            drawableTitle.setAlpha(Utils.getAlphaValue255(titleAlpha));
            if (!"-1".equals(titleBackground))
                drawableTitle.setColor(Color.parseColor(titleBackground));
            mWaterMarkTitleBarLayout.setBackground(drawableTitle);
        } else {
            mWaterMarkTitle.setVisibility(View.GONE);
        }

        // The bar shows when either part has content, so an icon alone still gets a bar, with the
        // title text hidden.
        if (showIcon || showTitle) {
            mWaterMarkTitleBarLayout.setVisibility(View.VISIBLE);
        } else {
            mWaterMarkTitleBarLayout.setVisibility(View.GONE);
        }
        // hasWidth lets the width calculator tell an omitted width from an explicit 0.
        int width = DataUtil.getIntValue(params, "width", 0);
        boolean hasWidth = params.containsKey("width");
        int alpha = DataUtil.getIntValue(params, "alpha", 60);
        int borderWidth = DataUtil.getIntValue(params, "borderWidth", 0);
        int borderAlpha = DataUtil.getIntValue(params, "borderAlpha", 0);
        // Border colour and background use "-1" as the not-set marker, and it is checked before
        // parsing.
        String borderColor = DataUtil.getStringValue(params, "borderColor", "-1");
        String background = DataUtil.getStringValue(params, "background", "-1");

        GradientDrawable gd = new GradientDrawable();
        int leftTopRadius = cornerLeftTop > 0 ? corner : 0;
        int leftBottomRadius = cornerLeftBottom > 0 ? corner : 0;
        int rightTopRadius = cornerRightTop > 0 ? corner : 0;
        int rightBottomRadius = cornerRightBottom > 0 ? corner : 0;
        gd.setAlpha(Utils.getAlphaValue255(borderAlpha));
        gd.setCornerRadii(new float[]{leftTopRadius, leftTopRadius, rightTopRadius, rightTopRadius,
                rightBottomRadius, rightBottomRadius, leftBottomRadius, leftBottomRadius});
        // A stroke is drawn only when both a positive width and a colour are given. The drawable's
        // alpha below is the panel's, so the border alpha goes into the stroke colour.
        if (borderWidth > 0 && !"-1".equals(borderColor)) {
            int stroke = Color.parseColor(borderColor);
            // The shift happens before the mask and the OR. Example: a colour alpha of 128 with a
            // converted border alpha of 51 gives 128 * 51 / 255 = 25 as the stroke alpha, and the
            // RGB is kept.
            gd.setStroke(borderWidth, stroke & 0x00FFFFFF | (Color.alpha(stroke) * Utils.getAlphaValue255(borderAlpha) / 255) << 24);
        }
        if (!"-1".equals(background))
            gd.setColor(Color.parseColor(background));
        gd.setAlpha(Utils.getAlphaValue255(alpha));
        mWaterMarkLayout.setBackground(gd);
        List<Map<String, Object>> content = (List<Map<String, Object>>) params.get("content");
        if (content == null) {
            content = new ArrayList<>();
        }
        // The first row's "key" entry is set to an empty string in the caller's own map.
        if (content.size() > 0) content.get(0).put("key", "");
        // The adapter also gets the scaled corner and the two bottom corner switches, the same
        // ones the panel background uses for its bottom.
        adapter.updateData(content, corner, cornerLeftBottom, cornerRightBottom);

        // The defaults here are left and vertical centre. Unknown values fall back to right and
        // top through the initial values before each switch.
        positionHorizontal = DataUtil.getStringValue(params, "positionHorizontal", "left");
        positionVertical = DataUtil.getStringValue(params, "positionVertical", "center");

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
        // Each offset that is not given falls back to this density-based default. The has flags
        // only feed the log.
        int defaultOffset = WatermarkLayoutCalculator.defaultEdgeOffsetPx(density);
        boolean hasLeft = params.containsKey("offsetLeft");
        boolean hasBottom = params.containsKey("offsetBottom");
        boolean hasRight = params.containsKey("offsetRight");
        boolean hasTop = params.containsKey("offsetTop");
        int left = DataUtil.getIntValue(params, "offsetLeft", defaultOffset);
        int bottom = DataUtil.getIntValue(params, "offsetBottom", defaultOffset);
        int right = DataUtil.getIntValue(params, "offsetRight", defaultOffset);
        int top = DataUtil.getIntValue(params, "offsetTop", defaultOffset);
        // Before this view is attached it has no parent, and parentWidth is 0. The calculator also
        // receives the screen width and both side offsets.
        View parent = (View) getParent();
        int parentWidth = parent != null ? parent.getWidth() : 0;
        int targetWidth = WatermarkLayoutCalculator.resolveContainerWidth(
                width, hasWidth, parentWidth, getResources().getDisplayMetrics().widthPixels, left, right);
        // The existing parameters are reused so other settings survive. All six alignment rules
        // are removed first, so a rule from an earlier position cannot combine with the new one.
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) this.getLayoutParams();
        if (layoutParams == null) {
            layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        }
        layoutParams.width = targetWidth;
        layoutParams.removeRule(RelativeLayout.ALIGN_PARENT_LEFT);
        layoutParams.removeRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        layoutParams.removeRule(RelativeLayout.CENTER_HORIZONTAL);
        layoutParams.removeRule(RelativeLayout.ALIGN_PARENT_TOP);
        layoutParams.removeRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        layoutParams.removeRule(RelativeLayout.CENTER_VERTICAL);
        layoutParams.addRule(l);
        layoutParams.addRule(t);


        RelativeLayout.LayoutParams panelParams = (RelativeLayout.LayoutParams) mWaterMarkLayout.getLayoutParams();
        // Panel and list fill the resolved width instead of wrapping their content.
        panelParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
        mWaterMarkLayout.setLayoutParams(panelParams);

        LinearLayout.LayoutParams listParams= (LinearLayout.LayoutParams) mWaterMarkItemList.getLayoutParams();
        listParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
        mWaterMarkItemList.setLayoutParams(listParams);

        layoutParams.leftMargin = left;
        layoutParams.bottomMargin = bottom;
        layoutParams.rightMargin = right;
        layoutParams.topMargin = top;
        // Both logs are written at error level and only report values.
        LogUtils.e("水印边距配置："
                + "hasLeft=" + hasLeft + " left=" + left
                + " hasRight=" + hasRight + " right=" + right
                + " hasTop=" + hasTop + " top=" + top
                + " hasBottom=" + hasBottom + " bottom=" + bottom
                + " default=" + defaultOffset);
        LogUtils.e("水印宽度：" + targetWidth
                + " 父容器：" + parentWidth
                + " 配置宽度：" + width
                + " 偏移：" + left + "," + right + "," + bottom);
        // setLayoutParams requests a new layout, which applies the width, rules and margins.
        this.setLayoutParams(layoutParams);
    }


    /**
     * Runtime class name, so subclasses report their own.
     */
    @Override
    public String getWaterMarkName() {
        return this.getClass().getName();
    }



    /**
     * Only stops the orientation listener in BaseWaterMark. The static instance still refers to
     * this view afterwards.
     */
    @Override
    public void destroyWaterMark(){
        super.destroyWaterMark();
    }
    /**
     * Rotation shifts are sized from the inner panel, not from this whole view.
     */
    @Override
    protected View getWaterMarkPanelView() {
        return mWaterMarkLayout;
    }
}
