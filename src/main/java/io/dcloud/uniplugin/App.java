package io.dcloud.uniplugin;

/**
 * Sizes and recording settings shared by the plugin's classes.
 */
public class App {
    /** 相机预览尺寸（横向，传感器方向） */
    public static int previewWidth;
    public static int previewHeight;
    /** 预览Surface尺寸 */
    public static int saveWidth;
    public static int saveHeight;
    /** 页面尺寸 */
    public static int windowWidth;
    public static int windowHeight;
    /** 录像码率，单位 bit/s */
    public static int bitRate = 4000000;
    public static int FRAME_RATE = 25;
    /** 关键帧间隔，单位秒 */
    public static int IFRAME_INTERVAL = 1;
}
