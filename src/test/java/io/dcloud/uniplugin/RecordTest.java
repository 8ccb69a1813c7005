/*
 * Records short videos from frames that PagePlayer feeds, after setting the component's frameRate,
 * bitRate and iframeInterval props. The tests check the output file's size, the MediaFormat the
 * encoder received, and whether the red tag watermark's chroma bytes appear in the file. The last
 * test calls MediaMuxerThread.overlay directly on a tiny frame to pin down which bytes the
 * watermark changes.
 */
package io.dcloud.uniplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Camera;
import android.media.MediaFormat;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import io.dcloud.uniplugin.example.PagePlayer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/** startRecord/stopRecord through MediaMuxerThread, with the watermark laid over the frames. */
@RunWith(RobolectricTestRunner.class)
public class RecordTest {
  /** A red watermark pixel in the encoder's semi-planar chroma: U then V. */
  private static final byte RED_U = 90;
  private static final byte RED_V = (byte) 240;
  /**
   * Red text on a red fill makes the tag a solid red block, whatever its text says.
   */
  private static final String RED_TAG = "[{text: 'REC', color: '#FF0000', background: '#FF0000', alpha: 0}]";
  private final PagePlayer page = new PagePlayer();

  @Before
  public void open() throws Exception {
    BaseCamera.cameraType = Camera.CameraInfo.CAMERA_FACING_BACK;
    // These props must reach the video track's MediaFormat; the first test reads them back from
    // page.videoFormat.
    page.open(Map.of("frameRate", 30, "bitRate", 1500000, "iframeInterval", 2), Collections.emptyList());
  }

  @After
  public void close() {
    page.activity("destroy");
  }

  private File recorded() {
    List<JSONObject> done = page.events("onRecordSuccess");
    return new File(done.get(done.size() - 1).getString("videoPath").replace("file://", ""));
  }

  private File record(int frames) throws Exception {
    page.call("startRecord");
    // page.frames returns how many frames it fed, and all of them must be taken while recording.
    assertEquals(frames, page.frames(frames));
    page.call("stopRecord");
    return recorded();
  }

  private static boolean holdsRedChroma(byte[] bytes) {
    // Looks for the two bytes side by side anywhere in the file, headers included.
    for (int i = 0; i + 1 < bytes.length; i++) {
      if (bytes[i] == RED_U && bytes[i + 1] == RED_V) {
        return true;
      }
    }
    return false;
  }

  @Test
  public void recordingHoldsTheWatermarkedFramesInTheFormatThePropsSet() throws Exception {
    page.call("setTagWaterMark", JSON.parseArray(RED_TAG));
    File ten = record(10);
    assertEquals(1500000, page.videoFormat.getInteger(MediaFormat.KEY_BIT_RATE));
    assertEquals(30, page.videoFormat.getInteger(MediaFormat.KEY_FRAME_RATE));
    assertEquals(2, page.videoFormat.getInteger(MediaFormat.KEY_I_FRAME_INTERVAL));
    // Each frame holds a luma plane of width*height bytes plus half as much again of chroma, so
    // ten frames come to at least 10*w*h*3/2 bytes; for a 640x480 preview that is 4,608,000.
    assertTrue(ten.length() >= 10L * App.previewWidth * App.previewHeight * 3 / 2);
    assertTrue(holdsRedChroma(Files.readAllBytes(ten.toPath())));
    long tenLength = ten.length();
    // A recording twice as long must give a larger file.
    assertTrue(record(20).length() > tenLength);
  }

  @Test
  public void aRemovedWatermarkIsNotInTheNextRecording() throws Exception {
    page.call("setTagWaterMark", JSON.parseArray(RED_TAG));
    assertTrue(holdsRedChroma(Files.readAllBytes(record(3).toPath())));
    page.call("setTagWaterMark", JSON.parseArray("[]"));
    // An empty list removes the tag, and the next recording must no longer carry its colour.
    assertTrue(!holdsRedChroma(Files.readAllBytes(record(3).toPath())));
  }

  @Test
  public void pausingWhileRecordingCompletesTheFile() throws Exception {
    page.call("startRecord");
    page.frames(3);
    // Pausing ends the recording and still reports onRecordSuccess, with a file holding the three
    // frames.
    page.activity("pause");
    assertTrue(recorded().length() >= 3L * App.previewWidth * App.previewHeight * 3 / 2);
  }

  @Test
  public void destroyingWhileRecordingCompletesTheFile() throws Exception {
    page.call("startRecord");
    page.frames(3);
    page.activity("destroy");
    assertTrue(recorded().length() >= 3L * App.previewWidth * App.previewHeight * 3 / 2);
  }

  @Test
  public void overlayKeepsTheFrameWhereTheWatermarkIsTransparent() {
    // An 8x8 frame is 64 luma bytes followed by 32 interleaved chroma bytes, with each 8-byte
    // chroma row covering two pixel rows.
    int width = 8;
    int height = 8;
    byte[] frame = new byte[width * height * 3 / 2];
    // Luma 50 and neutral chroma 128 everywhere, so any changed byte can only come from the
    // watermark.
    Arrays.fill(frame, 0, width * height, (byte) 50);
    Arrays.fill(frame, width * height, frame.length, (byte) 128);
    // Only 4 rows high and red in its right half, columns 4 to 7; everything else stays
    // transparent.
    Bitmap watermark = Bitmap.createBitmap(width, 4, Bitmap.Config.ARGB_8888);
    for (int x = 4; x < width; x++) {
      for (int y = 0; y < 4; y++) {
        watermark.setPixel(x, y, Color.RED);
      }
    }
    MediaMuxerThread.overlay(frame, width, height, watermark);
    // frame[0] lies under a transparent pixel, while frame[5] lies under red at column 5, row 0,
    // and becomes 82; row 5 is below the watermark and keeps 50.
    assertEquals(50, frame[0]);
    assertEquals(82, frame[5]);
    assertEquals(50, frame[5 * width + 5]);
    // Chroma row 0 covers pixel rows 0 and 1: byte 0 sits over transparent column 0 and keeps 128,
    // while bytes 4 and 5 lie over red and take V then U; chroma row 2 covers pixel rows 4 and 5,
    // below the watermark, and stays 128.
    assertEquals((byte) 128, frame[width * height]);
    assertEquals(RED_V, frame[width * height + 4]);
    assertEquals(RED_U, frame[width * height + 5]);
    assertEquals((byte) 128, frame[width * height + 2 * width + 4]);
  }
}
