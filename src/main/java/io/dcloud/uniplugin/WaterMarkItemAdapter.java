/*
 * Adapts a list of maps, one per row, into styled single-text rows for a watermark list. Each map
 * supplies the label key, value, text color, optional background, alignment, font size, bold flag
 * and background alpha. updateData replaces the list in place, stores the bottom-corner settings
 * and redraws everything. Those corner settings round only the last row.
 */
package io.dcloud.uniplugin;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import io.dcloud.uniplugin.util.DataUtil;
import io.dcloud.uniplugin.util.Utils;

import java.util.List;
import java.util.Map;

/**
 * @function 水印列表的刷新适配器
 */
public class WaterMarkItemAdapter extends RecyclerView.Adapter<WaterMarkItemAdapter.ViewHolder> {
    private List<Map<String, Object>> data;
    private Context context;
    /**
     * Radius in pixels, as GradientDrawable takes it; stays zero until updateData sets it.
     */
    private int corner; //最后一项底部圆角的半径，大于0时才生效
    private int leftBottom; //大于0时最后一项设置左下角圆角
    private int rightBottom;//大于0时最后一项设置右下角圆角

    public WaterMarkItemAdapter(Context context, List<Map<String, Object>> list) {
        this.data = list;
        this.context = context;
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        private TextView textView;

        public ViewHolder(View view) {
            super(view);
            textView = view.findViewById(R.id.textView);
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View view = LayoutInflater.from(this.context).inflate(R.layout.layout_list_item,
                viewGroup, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        Map<String, Object> item = data.get(position);
        String key = (String) item.get("key");
        String value = (String) item.get("value");
        String color = DataUtil.getStringValue(item, "color", "#000000");
        // "-1" is a sentinel meaning no background fill is applied.
        String backgroundColor = DataUtil.getStringValue(item, "background", "-1");
        String align = DataUtil.getStringValue(item, "align", "left");
        int fontSize = DataUtil.getIntValue(item, "fontSize", 14);
        int bold = DataUtil.getIntValue(item, "bold", 0);
        int alpha = DataUtil.getIntValue(item, "alpha", 50);
        //设置字体颜色和字号
        holder.textView.setTextColor(Color.parseColor(color));
        // The single-argument setTextSize reads the number as sp.
        holder.textView.setTextSize(fontSize);
        //新建一个GradientDrawable作为背景
        GradientDrawable gradientDrawable = new GradientDrawable();
        // 设置透明度
        gradientDrawable.setAlpha(Utils.getAlphaValue255(alpha));
        if (!"-1".equals(backgroundColor)) {
            //设置颜色
            gradientDrawable.setColor(Color.parseColor(backgroundColor));
        }
        //判断数据是否要用圆角，仅对最后一项设置底部圆角
        int endIndex = data.size() - 1;
        // With 3 items, only position 2 qualifies, and only when corner is positive and at least
        // one side flag is set.
        if (position == endIndex && corner > 0 && (leftBottom > 0 || rightBottom > 0)) {
            //设置 左上 右上 右下 左下 4个角的圆角半径
            int leftBottomRadius = 0;
            if (leftBottom > 0) {
                leftBottomRadius = corner;
            }
            int rightBottomRadius = 0;
            if (rightBottom > 0) {
                rightBottomRadius = corner;
            }
            // Pairs of x/y radii in the order top-left, top-right, bottom-right, bottom-left. For
            // example, corner 8 with leftBottom 1 and rightBottom 0 gives {0,0,0,0,0,0,8,8}.
            float[] fRadius = new float[]{0, 0, 0, 0, rightBottomRadius, rightBottomRadius, leftBottomRadius, leftBottomRadius};
            gradientDrawable.setCornerRadii(fRadius);
        }
        holder.textView.setBackground(gradientDrawable);
        // Any align value other than "left" or "center" falls through to right.
        if ("left".equals(align)) {
            holder.textView.setGravity(Gravity.LEFT);
        } else if ("center".equals(align)) {
            holder.textView.setGravity(Gravity.CENTER);
        } else {
            holder.textView.setGravity(Gravity.RIGHT);
        }
        // Both branches are needed because recycled views keep the previous row's paint state.
        if (bold > 0) {
            holder.textView.getPaint().setFakeBoldText(true);
        } else {
            holder.textView.getPaint().setFakeBoldText(false);
        }
        if (key == null || "".equals(key)) {
            key = "";
        }
        if (value == null) {
            value = "";
        }
        // Key "A" with value "1" renders " A：1", while an empty key renders " 1" with no
        // separator.
        holder.textView.setText(" " + key + ("".equals(key) ? "" : "：") + value);

    }

    /**
     * Corner settings apply on the next bind, which notifyDataSetChanged triggers for every
     * visible row.
     */
    public void updateData(List<Map<String, Object>> list, int corner, int leftBottom, int rightBottom) {
        this.corner = corner;
        this.leftBottom = leftBottom;
        this.rightBottom = rightBottom;
        data.clear();
        data.addAll(list);
        this.notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return data == null ? 0 : data.size();
    }


}
