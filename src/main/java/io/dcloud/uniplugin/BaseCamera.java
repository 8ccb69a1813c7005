package io.dcloud.uniplugin;

import android.content.Context;
import android.os.Environment;
import android.view.OrientationEventListener;
import android.view.View;
import android.widget.FrameLayout;

import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.ui.action.AbsComponentData;
import io.dcloud.feature.uniapp.ui.component.AbsVContainer;
import io.dcloud.feature.uniapp.ui.component.UniComponent;
import io.dcloud.feature.uniapp.ui.component.UniComponentProp;
import io.dcloud.feature.uniapp.utils.UniLogUtils;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public abstract class BaseCamera extends UniComponent<FrameLayout> {
  
  /**
   * Set by addOrientationListener; the listener calls it only when the reported direction changes.
   */
  protected UniJSCallback orientationCallback;
  
  /**
   * Field initializers run before this body, so isSave2Album is still true when initFilePath runs;
   * the lines after it then overwrite the static fileSavePath with the app-specific mediasFiles
   * folder, which stays in effect until the isSave2Album prop calls initFilePath again.
   */
  public BaseCamera(UniSDKInstance instance, AbsVContainer parent, AbsComponentData basicComponentData) {
    super(instance, parent, basicComponentData);
    initFilePath();
    String path = mUniSDKInstance.getContext().getExternalFilesDir(null).getPath();
    File savePath = new File(path + File.separator + "mediasFiles" + File.separator);
    if (!savePath.exists()) {
      savePath.mkdirs();
    }
    fileSavePath = savePath.getPath();
    // The listener is an inner class, so it writes this instance's orientation and lastDirection
    // as well as the shared static direction.
    orientationEventListener = new MyOrientationEventListener(mUniSDKInstance.getContext());
    orientationEventListener.enable();
  }
  
  
  protected boolean isLandscape = false;
  
  protected List<Map<String, Object>> mImageData;
  protected List<Map<String, Object>> mTagData;
  protected Map<String, Object> mProjectData;
  protected Map<String, Object> mTableData;
  
  /**
   * Last direction delivered to orientationCallback; compared with direction so repeated readings
   * in the same quadrant are not sent again.
   */
  public String lastDirection = "normal";
  /**
   * Raw angle from the orientation listener, 0 to 359; unknown readings leave the previous value.
   */
  protected int orientation=0;
  
  /**
   * 当前设备方向
   */
  public static String direction = "normal";//- normal 普通竖屏;- left横屏向左;- right 横屏向右;- reverse 普通竖屏倒立
  /**
   * 自动对焦
   */
  protected boolean autoFocus = true;
  /**
   * 自动预览
   */
  protected boolean isAutoPreview = true;
  /**
   * 是否正在预览
   */
  protected boolean isPreviewing = false;
  
  /**
   * 是否显示log调试信息
   */
  protected boolean isShowLog = true;
  
  protected boolean isRecording = false;
  /**
   * 照片的文件名
   */
  protected String imageFileName = "";
  protected String videoSavePath;
  protected String imageSavePath;
  protected String flashMode = "off";
  /**
   * 是否保存到相册
   */
  protected boolean isSave2Album = true;
  
  protected boolean isAbleLandscape = true;
  
  protected String imageFormat = ".jpg";
  public String quality = "high";
  
  /**
   * Kept within 1 to 5 by setSizeLevel.
   */
  protected int sizeLevel = 5;
  
  protected int frameCount = 0;
  
  protected MyOrientationEventListener orientationEventListener;
  /**
   * Index of the next buffer getCacheBuffer returns; wraps to 0 after the last one.
   */
  protected int countCacheId = 0;
  
  
  /**
   * Pool of ten equal-size byte arrays handed out in turn by getCacheBuffer.
   */
  protected Vector<byte[]> bufferArray;
  /**
   * Used as bits per pixel when sizing the pooled buffers.
   */
  protected int previewFormat;
  
  /**
   * Size is width times height times bits per pixel over 8, e.g. 1280x720 with 12 gives 1,382,400
   * bytes. A pool that already holds buffers is left as is, so its buffers keep their earlier size
   * even if the preview size has changed.
   */
  protected void initCacheBuffer() {
    int size = App.previewWidth * App.previewHeight * previewFormat / 8;
    if (bufferArray == null || bufferArray.size() == 0) {
      bufferArray = new Vector<>();
      for (int i = 0; i < 10; i++) {
        bufferArray.add(new byte[size]);
      }
    }
  }
  
  /**
   * With ten buffers, successive calls return slots 0 to 9 and then slot 0 again, so a buffer is
   * handed out again after ten more calls.
   */
  protected byte[] getCacheBuffer() {
    if (bufferArray == null || bufferArray.size() < 1) {
      initCacheBuffer();
    }
    byte[] buff = bufferArray.get(countCacheId);
    countCacheId++;
    if (countCacheId >= bufferArray.size()) {
      //重新设置 0
      countCacheId = 0;
    }
    return buff;
  }
  
  
  /**
   * The size argument is not read; this always returns the first pooled buffer, building the pool
   * first if it is null or empty.
   */
  protected byte[] getCacheBuffer(int size) {
    
    if (bufferArray == null || bufferArray.size() < 1) {
      initCacheBuffer();
    }
    return bufferArray.get(0);
  }
  
  /**
   * Nulls each slot, then drops the vector so the next getCacheBuffer call builds a fresh pool at
   * the preview size current at that time.
   */
  protected void destroyCacheBuffer() {
    if (bufferArray == null) {
      return;
    }
    for (int i = 0; i < bufferArray.size(); i++) {
      bufferArray.set(i, null);
    }
    bufferArray.clear();
    bufferArray = null;
  }
  
  /**
   * Album mode uses the public DCIM folder as is; otherwise the app-specific mediasFiles folder is
   * created if missing. The result goes to the static fileSavePath, so it changes the folder for
   * every instance.
   */
  protected void initFilePath() {
    if (isSave2Album) {
      fileSavePath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getPath();
    }
    else {
      String path = mUniSDKInstance.getContext().getExternalFilesDir(null).getPath();
      File savePath = new File(path + File.separator + "mediasFiles" + File.separator);
      if (!savePath.exists()) {
        savePath.mkdirs();
      }
      fileSavePath = savePath.getPath();
    }
    UniLogUtils.e("媒体文件路径：" + fileSavePath);
  }
  
  /**
   * 保存文件夹路径
   */
  public static String fileSavePath;
  
  protected int isNeedRecordModule = 1;
  /**
   * Static, so the isAutoRotate prop of one instance applies to all.
   */
  public static boolean isAutoRotate = true;
  /**
   * Filled by getFullPath on first use and cleared only by resetFullPath.
   */
  public static String jpgSavePath;
  public static String mp4SavePath;
  
  /**
   * Type 3 builds a new timestamped .jpg name on every call and caches nothing. Types 1 and 2
   * build examplecam-<millis>.jpg or .mp4 but keep the first result in jpgSavePath or mp4SavePath,
   * so later calls return that same path until resetFullPath clears it. Any other type caches
   * nothing and returns mp4SavePath as it stands.
   */
  public static  String getFullPath(int type){
    if(type ==3){
      return fileSavePath +File.separator+ System.currentTimeMillis()+".jpg";
    }
    String savePath =  fileSavePath +File.separator+ "examplecam-"+System.currentTimeMillis()+(type==1 ? ".jpg" : ".mp4");
    if(mp4SavePath==null && type ==2 ){
      mp4SavePath = savePath;
    }
    if(jpgSavePath==null && type ==1 ){
      jpgSavePath = savePath;
    }
    UniLogUtils.e("文件保存路径："+mp4SavePath+"  ： "+jpgSavePath);
    return type==1? jpgSavePath : mp4SavePath;
  }
  
  /**
   * Clears the cached photo (1) or video (2) path so the next getFullPath call builds a new
   * timestamped name; other types change nothing.
   */
  public  void resetFullPath(int type){
    if(type ==1){
      jpgSavePath =null;
      return;
    }
    if(type==2){
      mp4SavePath = null;
    }
  }
  
  /**
   * Static and written through this by defaultCamera, so the last component to set it decides the
   * value for all.
   */
  protected static int cameraType;
  
  @UniComponentProp(name = "isNeedRecordModule")
  public void isNeedRecordModule(int isNeedRecordModule) {
    this.isNeedRecordModule = isNeedRecordModule;
  }
  
  @UniComponentProp(name = "defaultCamera")
  public void defaultCamera(int cameraType) {
    this.cameraType = cameraType;
  }
  
  /**
   * Only "1" or "YES" turn album saving on; any other value, null included, turns it off.
   * initFilePath then repoints fileSavePath, but paths already cached by getFullPath keep the old
   * folder until they are reset.
   */
  @UniComponentProp(name = "isSave2Album")
  public void isSave2Album(String isSave2Album) {
    this.isSave2Album = "1".equals(isSave2Album) || "YES".equals(isSave2Album);
    initFilePath();
    UniLogUtils.e("是否保存到相册:" + isSave2Album);
  }
  
  @UniComponentProp(name = "quality")
  public void quality(String quality) {
    this.quality = quality;
  }
  
  /**
   * Clamps to 1 to 5, e.g. 0 becomes 1 and 9 becomes 5.
   */
  @UniComponentProp(name = "sizeLevel")
  public void setSizeLevel(int sizeLevel) {
    if (sizeLevel < 1) {
      this.sizeLevel = 1;
    }
    else if (sizeLevel > 5) {
      this.sizeLevel = 5;
    }
    else {
      this.sizeLevel = sizeLevel;
    }
    UniLogUtils.e("设置照片清晰度级别：" + this.sizeLevel);
  }
  
  @UniComponentProp(name = "isAutoRotate")
  public void isAutoRotate(String isAutoRotate) {
    this.isAutoRotate = "1".equals(isAutoRotate) || "YES".equals(isAutoRotate);
    UniLogUtils.e("是否自动旋转:" + isAutoRotate);
  }
  
  //set code rate 比特率
  @UniComponentProp(name = "bitRate")
  public void bitRate(int bitRate) {
    // Written to a static field of App and so shared by every camera instance; the same holds for
    // frameRate and iframeInterval below.
    App.bitRate =  bitRate;
  }
  
  @UniComponentProp(name = "frameRate")
  public void frameRate(int frameRate) {
    App.FRAME_RATE = frameRate;
  }
  
  @UniComponentProp(name = "iframeInterval")
  public void iframeInterval(int iframeInterval) {
    App.IFRAME_INTERVAL = iframeInterval;
  }
  
  /**
   * onReceiveInfo events are dropped when isShowLog is false. The three known names are fired
   * first under a hyphenated alias and then again under the given name, so listeners of either
   * spelling receive them; any other name fires once.
   */
  public void backData(String eventName, int code, String msg) {
    if ("onReceiveInfo".equals(eventName) && !isShowLog) {
      return;
    }
    Map<String, Object> singleResult = new HashMap<>();
    Map<String, Object> eventData = new HashMap<>();
    eventData.put("code", code);
    eventData.put("message", msg);
  
    eventData.put("direction",direction);
    // 路径统一带上 file:// 前缀
    String videoPath = videoSavePath;
    String imagePath = imageSavePath;
    if (this.videoSavePath != null && !this.videoSavePath.isEmpty() && !this.videoSavePath.startsWith("file://")) {
      videoPath = "file://" + videoSavePath;
    }
    if (this.imageSavePath != null && !this.imageSavePath.isEmpty() && !this.imageSavePath.startsWith("file://")) {
      imagePath = "file://" + imageSavePath;
    }
    eventData.put("videoPath",videoPath);
    eventData.put("imagePath",imagePath);
    eventData.put("isSave2Album",isSave2Album);
    
    eventData.put("timestamp",System.currentTimeMillis());
    eventData.put("describe","Example Studio-原生相机插件升级加强版V3.2");
    singleResult.put("detail", eventData);
    if ("onReceiveInfo".equals(eventName)) {
      fireEvent("on-receive-info", singleResult);
    }else if("onTakePhotoSuccess".equals(eventName)){
      fireEvent("on-take-photo-success", singleResult);
    }else if("onRecordSuccess".equals(eventName)){
      fireEvent("on-record-success", singleResult);
    }
    fireEvent(eventName, singleResult);
  }
  
  @UniComponentProp(name = "autoPreview")
  public void setAutoPreview(boolean autoPreview) {
    isAutoPreview = autoPreview;
  }
  
  @UniComponentProp(name = "isAbleLandscape")
  public void isAbleLandscape(String isAbleLandscape) {
    this.isAbleLandscape = "1".equals(isAbleLandscape) || "YES".equals(isAbleLandscape);
    UniLogUtils.e("是否可支持横屏拍照:" + isAbleLandscape);
  }
  
  /**
   * Replaces any earlier callback, so only one listener is held.
   */
  @UniJSMethod
  public void addOrientationListener(UniJSCallback callback) {
    this.orientationCallback = callback;
  }
  
  public class MyOrientationEventListener extends OrientationEventListener {
    
    private Context mContext;
    
    public MyOrientationEventListener(Context context) {
      super(context);
      mContext = context;
    }
    
    @Override
    public void onOrientationChanged(int degrees) {
      // -1 is OrientationEventListener's unknown reading, as when the device lies flat; returning
      // here keeps the previous direction.
      if (degrees == -1) {
        return;
      }
      orientation=degrees;
      // Quadrants: 225 to 314 is left, 45 to 134 right, 135 to 224 reverse, and 315 through 44
      // normal, e.g. 100 degrees gives right.
      if (degrees >= 225 && degrees < 315) {
        direction = "left";
      } else if (degrees >= 45 && degrees < 135) {
        direction = "right";
      }else if(degrees >= 135 && degrees < 225){
        direction = "reverse";
      }else{
        direction = "normal";
      }
      // lastDirection only advances while a callback is set; invokeAndKeepAlive lets the same
      // callback fire again on each later change.
      if(orientationCallback!=null && !direction.equals(lastDirection)){
        JSONObject mData = new JSONObject();
        mData.put("orientation", direction);
        lastDirection = direction;
        orientationCallback.invokeAndKeepAlive(mData);
      }
    }
  }
  
  /**
   * Click handler for a watermark view that reports its type as the code and its id as the
   * message, under both a camelCase and a hyphenated event name.
   */
  protected  class WaterMarkClickEvent implements View.OnClickListener{
    int type;
    int id;
    public WaterMarkClickEvent(int type, int id){
      this.type=type;
      this.id=id;
    }
    
    @Override
    public void onClick(View v) {
      backData("onClickCallBack", type, ""+id);
      backData("on-click-call-back", type, ""+id);
      UniLogUtils.e("点击了水印："+type+" "+id);
    }
  }
  
}
