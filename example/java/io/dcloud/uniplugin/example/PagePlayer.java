/*
 * The start: does the uni-app host's part for LuanQingCamera under Robolectric, and nothing more.
 * It opens an Activity with a page instance, builds the component, hands it the page's props,
 * puts its view on the screen, reports the preview surface as a window would, grants the
 * permissions the page does not deny, hands Android's media store a stand-in, and plays the page
 * script given by -Dpage (see README), writing PNGs and every reported photo or video into -Dout.
 */
package io.dcloud.uniplugin.example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.ImageReader;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.ParserConfig;
import com.alibaba.fastjson.util.TypeUtils;

import com.pridator.dingdongwj.wxapi.WXEntryActivity;

import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.ui.component.UniComponentProp;
import io.dcloud.uniplugin.LuanQingCamera;
import io.dcloud.uniplugin.R;
import io.dcloud.uniplugin.device.MediaStoreProvider;
import io.dcloud.uniplugin.device.ShadowCameraDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSurfaceView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.LinkedHashSet;

/**
 * Drives one page per run: play() reads the script, open() sets up the activity, component and
 * surface, each step then acts on the shared controller, camera and view fields, and the events
 * list collects what the component prints and what callbacks receive, in arrival order.
 */
@RunWith(RobolectricTestRunner.class)
public class PagePlayer {
  /**
   * Granted in open() unless the script's "deny" list names them; the removal compares whole
   * strings, so a deny entry must be the full name, such as "android.permission.CAMERA".
   */
  private static final String[] PERMISSIONS = {
      Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE};
  /**
   * 1920 * 1080 * 3 / 2 = 3,110,400 bytes, one full-size luma plane plus half as much chroma at
   * 1920x1080; it sizes both buffers of the pass-through video encoder, so a frame up to that size
   * fits one buffer.
   */
  private static final int MAX_FRAME_BYTES = 1920 * 1080 * 3 / 2;
  /**
   * Taken when the class loads, before captureEvents() replaces System.out, so the wrapper writes
   * to the real console and a second open() wraps this stream again rather than the previous
   * wrapper.
   */
  private static final PrintStream CONSOLE = System.out;

  /** Every event the component fired, and every callback answer (named "callback"): name, then data. */
  public final List<Map.Entry<String, JSONObject>> events = new ArrayList<>();
  /**
   * Set by open(); every step method reads controller, camera or view, so open() must run before
   * any step.
   */
  public ActivityController<Activity> controller;
  public LuanQingCamera camera;
  public FrameLayout view;
  /** The format the video encoder was last configured with. */
  public MediaFormat videoFormat;
  /**
   * Where PNGs and copied media go; -Dout replaces it in play() before anything is written.
   */
  private File out = new File("target/page");

  /**
   * The script needs "steps"; "props" and "deny" may be missing, e.g.
   * {"props":{...},"deny":["android.permission.CAMERA"],"steps":[{"call":"name","args":[...]},{"frames":10},{"png":"a.png"}]}.
   * Files are copied only after the last step, so paths reported by any step are gathered.
   */
  @Test
  public void play() throws Exception {
    String page = System.getProperty("page");
    if (page == null) {
      throw new IllegalArgumentException("give the page script: -Dpage=script.json");
    }
    if (System.getProperty("out") != null) {
      out = new File(System.getProperty("out"));
    }
    JSONObject script = JSON.parseObject(new String(Files.readAllBytes(new File(page).toPath()), "UTF-8"));
    JSONArray deny = script.getJSONArray("deny");
    open(script.getJSONObject("props"), deny == null ? new ArrayList<>() : deny.toJavaList(String.class));
    for (Object step : script.getJSONArray("steps")) {
      play((JSONObject) step);
    }
    copyReportedFiles();
  }

  /** Opens the page with these props, every permission granted but those denied. */
  public void open(Map<String, Object> props, Collection<String> denied) throws Exception {
    // Installed first, so events printed while props are set and the surface is reported are
    // recorded too.
    captureEvents();
    ShadowLog.stream = System.out;
    // Without an added accelerometer, getDefaultSensor in turn() would have nothing to return.
    shadowOf((SensorManager) RuntimeEnvironment.getApplication().getSystemService(SensorManager.class))
        .addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
    // Registered before the component exists, so any encoder it creates by type finds these
    // codecs.
    registerEncoders();
    // Inserts under MediaStore.AUTHORITY resolve to MediaStoreProvider instead of the platform's
    // media store.
    Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
    // setup() takes the activity through create, start, resume and visible.
    controller = Robolectric.buildActivity(Activity.class).setup();
    Activity activity = controller.get();
    List<String> granted = new ArrayList<>(Arrays.asList(PERMISSIONS));
    granted.removeAll(denied);
    shadowOf(activity.getApplication()).grantPermissions(granted.toArray(new String[0]));
    // The page instance id is "page-1"; the component gets null for its other two constructor
    // arguments.
    camera = new LuanQingCamera(new UniSDKInstance(activity, "page-1"), null, null);
    view = camera.getHostView();
    if (props != null) {
      for (Map.Entry<String, Object> prop : props.entrySet()) {
        setProp(prop.getKey(), prop.getValue());
      }
    }
    // Content is set after the props, so the first layout already reflects them; idle(0) then lays
    // the view out, giving it the width and height that reportSurface uses.
    activity.setContentView(view);
    idle(0);
    reportSurface(view.getWidth(), view.getHeight());
  }

  /**
   * Steps are matched by key in this fixed order and only the first match runs, so
   * {"tap":[1,2],"idle":100} only taps.
   */
  public void play(JSONObject step) throws Exception {
    System.out.println("[host] " + step);
    if (step.containsKey("call")) {
      JSONArray args = step.getJSONArray("args");
      call(step.getString("call"), args == null ? new Object[0] : args.toArray());
    } else if (step.containsKey("frames")) {
      frames(step.getIntValue("frames"));
    } else if (step.containsKey("tap")) {
      tap(step.getJSONArray("tap").getFloatValue(0), step.getJSONArray("tap").getFloatValue(1));
    } else if (step.containsKey("pinch")) {
      pinch(step.getJSONArray("pinch").getFloatValue(0), step.getJSONArray("pinch").getFloatValue(1));
    } else if (step.containsKey("turn")) {
      turn(step.getIntValue("turn"));
    } else if (step.containsKey("click")) {
      click(step.getString("click"));
    } else if (step.containsKey("activity")) {
      activity(step.getString("activity"));
    } else if (step.containsKey("idle")) {
      idle(step.getIntValue("idle"));
    } else if (step.containsKey("wechat")) {
      wechat(step.getJSONObject("wechat"));
    } else if (step.containsKey("png")) {
      png(step.getString("png"));
    } else {
      throw new IllegalArgumentException("unknown step " + step);
    }
  }

  /** Hands the value to every method that declares this prop name, as the runtime does. */
  public void setProp(String name, Object value) throws Exception {
    for (Method method : camera.getClass().getMethods()) {
      UniComponentProp prop = method.getAnnotation(UniComponentProp.class);
      if (prop != null && prop.name().equals(name)) {
        method.invoke(camera, TypeUtils.cast(value, method.getParameterTypes()[0], ParserConfig.getGlobalInstance()));
      }
    }
  }

  /** Calls a JS method; a callback argument (any value where the method takes one) records what it is given. */
  public void call(String name, Object... args) throws Exception {
    for (Method method : camera.getClass().getMethods()) {
      if (method.getName().equals(name) && method.isAnnotationPresent(UniJSMethod.class)) {
        Type[] types = method.getGenericParameterTypes();
        Object[] values = new Object[types.length];
        for (int i = 0; i < types.length; i++) {
          values[i] = types[i] == UniJSCallback.class ? new PageCallback()
              : TypeUtils.cast(args[i], types[i], ParserConfig.getGlobalInstance());
        }
        method.invoke(camera, values);
        // Lets work the method posted to the main thread run before the next step.
        idle(0);
        return;
      }
    }
    throw new IllegalArgumentException("no JS method " + name);
  }

  /**
   * Delivers one frame per pass and then idles 1000 / 25 = 40 ms, pacing at 25 frames a second;
   * returns the sum of the counts deliverFrames reports, e.g. 10 passes each reporting 1 give 10.
   */
  public int frames(int count) {
    int delivered = 0;
    for (int i = 0; i < count; i++) {
      delivered += ShadowCameraDevice.deliverFrames(1);
      idle(1000 / 25);
    }
    System.out.println("[host] frames delivered: " + delivered);
    return delivered;
  }

  /** A tap at x,y on the preview surface. */
  public void tap(float x, float y) {
    SurfaceView surface = view.findViewById(R.id.mSurfaceView);
    long now = SystemClock.uptimeMillis();
    // Down and up share the same downTime; the up is stamped 50 ms later, so the gesture reads as
    // a short tap at one point.
    surface.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
    surface.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    idle(0);
  }

  /** Two fingers on the middle of the preview, moving from one spacing to the other. */
  public void pinch(float fromSpacing, float toSpacing) {
    SurfaceView surface = view.findViewById(R.id.mSurfaceView);
    long now = SystemClock.uptimeMillis();
    // Pointer index 1 is shifted into the action, so these events say the second finger went down
    // or up while the first stays.
    int pointerDown = MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
    int pointerUp = MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
    // Second finger down at fromSpacing, one move to toSpacing, second finger up; pinch [100,300]
    // spreads the fingers from 100 to 300 pixels apart.
    surface.dispatchTouchEvent(twoFingers(now, pointerDown, fromSpacing));
    surface.dispatchTouchEvent(twoFingers(now, MotionEvent.ACTION_MOVE, toSpacing));
    surface.dispatchTouchEvent(twoFingers(now, pointerUp, toSpacing));
    idle(0);
  }

  /**
   * Both fingers sit on the view's horizontal midline, spacing apart around its centre: width 1080
   * and spacing 200 give x = 440 and 640.
   */
  private MotionEvent twoFingers(long time, int action, float spacing) {
    float cx = view.getWidth() / 2f;
    float cy = view.getHeight() / 2f;
    MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[2];
    MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[2];
    for (int i = 0; i < 2; i++) {
      properties[i] = new MotionEvent.PointerProperties();
      properties[i].id = i;
      coords[i] = new MotionEvent.PointerCoords();
      coords[i].x = cx + (i == 0 ? -spacing : spacing) / 2;
      coords[i].y = cy;
    }
    return MotionEvent.obtain(time, time, action, 2, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
  }

  /** Turns the device to this angle (0 upright, 90 its right side down) through the accelerometer. */
  public void turn(int degrees) {
    // The reading is gravity at angle 90 - degrees: 0 gives x = 0, y = 9.81, gravity along the
    // device's y axis; 90 gives x = -9.81, y = 0.
    double angle = Math.toRadians(90 - degrees);
    float g = SensorManager.GRAVITY_EARTH;
    SensorManager sensors = RuntimeEnvironment.getApplication().getSystemService(SensorManager.class);
    Sensor accelerometer = sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
    shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
        .setSensor(accelerometer)
        .setValues(new float[]{(float) (-g * Math.cos(angle)), (float) (g * Math.sin(angle)), 0})
        .setTimestamp(SystemClock.elapsedRealtimeNanos())
        .build());
    idle(0);
  }

  /**
   * Searches the whole host view for the tag and throws if nothing carries it, so a misspelled tag
   * stops the script.
   */
  public void click(String tag) {
    View watermark = view.findViewWithTag(tag);
    if (watermark == null) {
      throw new IllegalArgumentException("no view tagged " + tag);
    }
    watermark.performClick();
    idle(0);
  }

  /** Activity lifecycle, handed to the component as uni-app does. */
  public void activity(String state) {
    switch (state) {
      case "pause":
        // To the background: paused, then stopped, and the window takes the surface away.
        controller.pause();
        camera.onActivityPause();
        controller.stop();
        // Iterates a copy, because a callback may unregister itself while being told the surface
        // is gone.
        for (SurfaceHolder.Callback callback : new ArrayList<>(surfaceHolder().getCallbacks())) {
          callback.surfaceDestroyed(surfaceHolder());
        }
        break;
      case "resume":
        controller.restart().resume();
        camera.onActivityResume();
        reportSurface(view.getWidth(), view.getHeight());
        break;
      case "destroy":
        camera.onActivityDestroy();
        break;
      default:
        throw new IllegalArgumentException("unknown activity state " + state);
    }
    idle(0);
  }

  /** Runs what is due on the main thread in the next milliseconds, while background work goes on. */
  public void idle(int millis) {
    if (millis > 0) {
      SystemClock.sleep(millis);
    }
    // At least one display frame, so that changed views are laid out.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.max(millis, 20)));
  }

  /**
   * Each extra is passed as a string, so {"code":123} arrives as extra "code" with value "123";
   * the activity is taken through setup and the printed line tells whether it finished itself.
   */
  public Activity wechat(JSONObject extras) {
    Intent intent = new Intent(RuntimeEnvironment.getApplication(), WXEntryActivity.class);
    if (extras != null) {
      for (Map.Entry<String, Object> extra : extras.entrySet()) {
        intent.putExtra(extra.getKey(), String.valueOf(extra.getValue()));
      }
    }
    Activity activity = Robolectric.buildActivity(WXEntryActivity.class, intent).setup().get();
    System.out.println("[host] WXEntryActivity finished: " + activity.isFinishing());
    return activity;
  }

  /**
   * Draws the host view as it stands into a bitmap of its own size, so the view must already be
   * laid out; the name from the script becomes the file name under out.
   */
  public Bitmap png(String name) throws Exception {
    Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
    view.draw(new Canvas(bitmap));
    out.mkdirs();
    try (FileOutputStream file = new FileOutputStream(new File(out, name))) {
      bitmap.compress(Bitmap.CompressFormat.PNG, 100, file);
    }
    return bitmap;
  }

  /** The events of this name, oldest first: each one's detail. */
  public List<JSONObject> events(String name) {
    List<JSONObject> found = new ArrayList<>();
    for (Map.Entry<String, JSONObject> event : events) {
      if (event.getKey().equals(name)) {
        found.add(event.getValue().containsKey("detail") ? event.getValue().getJSONObject("detail") : event.getValue());
      }
    }
    return found;
  }

  /** Reports the preview surface as a window does: created, then changed with a size and a valid Surface. */
  private void reportSurface(int width, int height) {
    ShadowSurfaceView.FakeSurfaceHolder holder = surfaceHolder();
    Surface surface = ImageReader.newInstance(width, height, PixelFormat.RGBA_8888, 2).getSurface();
    SurfaceHolder window = new ShadowSurfaceView.FakeSurfaceHolder() {
      @Override
      public Surface getSurface() {
        return surface;
      }
    };
    for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) {
      callback.surfaceCreated(window);
      callback.surfaceChanged(window, PixelFormat.RGBA_8888, width, height);
    }
    idle(0);
  }

  /**
   * The shadow's fake holder is the one the component's callbacks are registered on, and the one
   * pause and resume report through.
   */
  private ShadowSurfaceView.FakeSurfaceHolder surfaceHolder() {
    return shadowOf((SurfaceView) view.findViewById(R.id.mSurfaceView)).getFakeSurfaceHolder();
  }

  /** Pass-through encoders whose buffers hold a frame, and a microphone that gives silence in real time. */
  private void registerEncoders() {
    ShadowMediaCodec.addEncoder("video/avc", new ShadowMediaCodec.CodecConfig(MAX_FRAME_BYTES, MAX_FRAME_BYTES,
        new ShadowMediaCodec.CodecConfig.Codec() {
          @Override
          public void process(ByteBuffer in, ByteBuffer out) {
            out.put(in);
          }

          @Override
          public void onConfigured(MediaFormat format, Surface surface, MediaCrypto crypto, int flags) {
            videoFormat = format;
          }
        }));
    ShadowMediaCodec.addEncoder("audio/mp4a-latm", new ShadowMediaCodec.CodecConfig(8192, 8192, (in, out) -> out.put(in)));
    ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
      @Override
      public int readInByteArray(byte[] audioData, int offsetInBytes, int sizeInBytes, boolean isBlocking) {
        SystemClock.sleep(sizeInBytes * 1000L / (2 * 44100));
        Arrays.fill(audioData, offsetInBytes, offsetInBytes + sizeInBytes, (byte) 0);
        return sizeInBytes;
      }
    });
  }

  /**
   * Parses lines of the form "[event] name {json}": 8 skips the "[event] " prefix, the name runs
   * to the next space and the rest must be one JSON object. Only println(String) is inspected;
   * every line still reaches the console.
   */
  private void captureEvents() {
    System.setOut(new PrintStream(CONSOLE, true) {
      @Override
      public void println(String line) {
        if (line != null && line.startsWith("[event] ")) {
          int space = line.indexOf(' ', 8);
          events.add(Map.entry(line.substring(8, space), JSON.parseObject(line.substring(space + 1))));
        }
        super.println(line);
      }
    });
  }

  /**
   * The set drops paths reported more than once and keeps first-seen order; a missing key becomes
   * "null" through String.valueOf and fails isFile, so it is skipped. A copy replaces any file of
   * the same name in out.
   */
  private void copyReportedFiles() throws Exception {
    out.mkdirs();
    Set<String> paths = new LinkedHashSet<>();
    for (Map.Entry<String, JSONObject> event : events) {
      JSONObject detail = event.getValue().getJSONObject("detail");
      if (detail != null) {
        paths.add(detail.getString("imagePath"));
        paths.add(detail.getString("videoPath"));
      }
    }
    for (String path : paths) {
      File file = new File(String.valueOf(path).replace("file://", ""));
      if (file.isFile()) {
        Files.copy(file.toPath(), new File(out, file.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
        System.out.println("[host] copied " + file.getName());
      }
    }
  }

  /** A JS callback: prints and records what it is given. */
  private class PageCallback implements UniJSCallback {
    @Override
    public void invoke(Object data) {
      invokeAndKeepAlive(data);
    }

    @Override
    public void invokeAndKeepAlive(Object data) {
      System.out.println("[callback] " + JSON.toJSONString(data));
      events.add(Map.entry("callback", JSON.parseObject(JSON.toJSONString(data))));
    }
  }
}
