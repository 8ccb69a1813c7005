/*
 * Takes photos through the component and decodes the JPEG named in the latest onTakePhotoSuccess
 * event, then checks it pixel by pixel. Sky in the top tenth shows the photo was turned upright, a
 * red pixel where the title bar sat shows the watermark was drawn in, and file sizes and
 * MediaStore inserts show which saving branch ran. A stopped preview and a denied camera
 * permission must save nothing.
 */
package io.dcloud.uniplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentValues;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.Camera;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import io.dcloud.uniplugin.example.PagePlayer;
import io.dcloud.uniplugin.view.watermark.project.WaterMark4Project;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/** takePhoto and saveImage: the shot, the watermark burnt in, the rotation and the saving branches. */
@RunWith(RobolectricTestRunner.class)
public class PhotoTest {
  private final PagePlayer page = new PagePlayer();

  @Before
  public void resetSharedState() {
    // Shared static camera state is reset because an openFront in one test would otherwise leave
    // the front camera selected for the next.
    BaseCamera.cameraType = Camera.CameraInfo.CAMERA_FACING_BACK;
    BaseCamera.direction = "normal";
  }

  @After
  public void close() {
    page.activity("destroy");
  }

  private Bitmap takePhoto() throws Exception {
    page.call("takePhoto");
    List<JSONObject> saved = page.events("onTakePhotoSuccess");
    return BitmapFactory.decodeFile(saved.get(saved.size() - 1).getString("imagePath").replace("file://", ""));
  }

  private static boolean isSky(int pixel) {
    // Counts as sky only when strongly blue with green below 190, which rules out white or light
    // grey.
    return Color.blue(pixel) > 200 && Color.green(pixel) < 190;
  }

  @Test
  public void photoIsUprightWithTheTextWatermarkWhereTheViewShowsIt() throws Exception {
    page.open(Map.of("isSave2Album", "0"), Collections.emptyList());
    page.call("setTextWaterMark", JSON.parseObject("{title: 'Survey', titleBackground: '#FF0000', positionHorizontal: 'left',"
        + " positionVertical: 'top', offsetTop: 300, content: [{key: '', value: 'a'}, {key: 'b', value: 'c'}]}"));
    View root = page.view.findViewById(R.id.mWaterMarkRootView);
    View title = root.findViewWithTag(WaterMark4Project.class.getName()).findViewById(R.id.mWaterMarkTitleBarLayout);
    int[] rootAt = new int[2];
    int[] titleAt = new int[2];
    root.getLocationInWindow(rootAt);
    title.getLocationInWindow(titleAt);
    // The title bar's centre is taken relative to the watermark root, the area the photo is
    // compared against.
    float titleX = titleAt[0] - rootAt[0] + title.getWidth() / 2f;
    float titleY = titleAt[1] - rootAt[1] + title.getHeight() / 2f;

    Bitmap photo = takePhoto();

    // Taller than wide shows the photo was turned to portrait.
    assertTrue(photo.getHeight() > photo.getWidth());
    assertTrue(isSky(photo.getPixel(photo.getWidth() / 2, photo.getHeight() / 10)));
    assertTrue(!isSky(photo.getPixel(photo.getWidth() / 2, photo.getHeight() * 9 / 10)));
    // The point is scaled by photo size over root size; for a 1080-wide photo and a 360-wide root,
    // x = 100 maps to 300.
    int burnt = photo.getPixel((int) (titleX * photo.getWidth() / root.getWidth()), (int) (titleY * photo.getHeight() / root.getHeight()));
    // titleBackground was #FF0000, so a strongly red pixel at that spot shows the panel was burnt
    // into the photo.
    assertTrue(Color.red(burnt) > 200 && Color.green(burnt) < 80 && Color.blue(burnt) < 80);
  }

  @Test
  public void sizeLevelOneGivesASmallerFileThanFive() throws Exception {
    page.open(Map.of("isSave2Album", "0", "sizeLevel", 1), Collections.emptyList());
    long small = new File(savedPath()).length();
    // sizeLevel changes as a prop, and openBack runs before the second shot; level 1 must give the
    // smaller file.
    page.setProp("sizeLevel", 5);
    page.call("openBack");
    long large = new File(savedPath()).length();
    assertTrue(small + " < " + large, small < large);
  }

  private String savedPath() throws Exception {
    takePhoto();
    List<JSONObject> saved = page.events("onTakePhotoSuccess");
    return saved.get(saved.size() - 1).getString("imagePath").replace("file://", "");
  }

  @Test
  public void saveToAlbumInsertsIntoMediaStoreUnderDcim() throws Exception {
    page.open(Map.of("isSave2Album", "1"), Collections.emptyList());
    Bitmap photo = takePhoto();
    // Index 0 is this test's only photo.
    String path = page.events("onTakePhotoSuccess").get(0).getString("imagePath");
    ContentValues values = shadowOf(RuntimeEnvironment.getApplication().getContentResolver())
        .getInsertStatements().get(0).getContentValues();
    assertEquals(Environment.DIRECTORY_DCIM, values.getAsString(MediaStore.Images.Media.RELATIVE_PATH));
    assertEquals("image/jpeg", values.getAsString(MediaStore.Images.Media.MIME_TYPE));
    // Ties the returned path to the display name written into the MediaStore row, under DCIM.
    assertTrue(path.endsWith("/" + Environment.DIRECTORY_DCIM + "/" + values.getAsString(MediaStore.Images.Media.DISPLAY_NAME)));
    assertTrue(isSky(photo.getPixel(photo.getWidth() / 2, photo.getHeight() / 10)));
  }

  @Test
  public void frontCameraPhotoGoesThroughTheMirrorStep() throws Exception {
    page.open(Map.of("isSave2Album", "0"), Collections.emptyList());
    page.call("openFront");
    Bitmap photo = takePhoto();
    // Turned upright the sky is on top, and saveImage's mirror (left to right) keeps it there.
    assertTrue(isSky(photo.getPixel(photo.getWidth() / 2, photo.getHeight() / 10)));
    assertTrue(!isSky(photo.getPixel(photo.getWidth() / 2, photo.getHeight() * 9 / 10)));
  }

  @Test
  public void takePhotoBeforePreviewAnswers400() throws Exception {
    // With autoPreview false no preview is running, so takePhoto answers code 400 through
    // onReceiveInfo instead of shooting.
    page.open(Map.of("autoPreview", false), Collections.emptyList());
    page.call("takePhoto");
    List<JSONObject> infos = page.events("onReceiveInfo");
    assertEquals(400, infos.get(infos.size() - 1).getIntValue("code"));
    assertTrue(page.events("onTakePhotoSuccess").isEmpty());
  }

  @Test
  public void takePhotoWithCameraDeniedSavesNothing() throws Exception {
    page.open(Map.of("isSave2Album", "0"), Collections.emptyList());
    // The permission is denied after opening, so the preview is already running and only
    // takePhoto's own check can stop the shot.
    shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA);
    page.call("takePhoto");
    assertTrue(page.events("onTakePhotoSuccess").isEmpty());
    String[] saved = new File(BaseCamera.fileSavePath).list();
    // File.list returns null when the directory does not exist, and that also counts as nothing
    // saved.
    assertEquals(0, saved == null ? 0 : saved.length);
  }
}
