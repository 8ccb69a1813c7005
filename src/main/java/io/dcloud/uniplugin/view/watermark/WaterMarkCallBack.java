package io.dcloud.uniplugin.view.watermark;

import java.util.Map;

/**
 * What every watermark panel does: set itself up, show the page's data, and name itself.
 */
public interface WaterMarkCallBack {
    void initWaterMark();

    void updateData(Map<String, Object> params);

    String getWaterMarkName();
}
