/*
 * Sets watermarks through setTextWaterMark, setTableWaterMark, setImageWaterMark and
 * setTagWaterMark and finds their views on the watermark root by tag: the project and table panels
 * by class name, images and tags by img or tag plus their list index. The tests check the laid-out
 * edges against position and offsets, that a second call reuses the same view, that an empty
 * object or list removes it, and that clicks report a kind code and an index. Two further tests
 * turn the device and call BitmapUtil.fillet directly.
 */
package io.dcloud.uniplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Camera;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import io.dcloud.uniplugin.example.PagePlayer;
import io.dcloud.uniplugin.util.BitmapUtil;
import io.dcloud.uniplugin.view.watermark.project.WaterMark4Project;
import io.dcloud.uniplugin.view.watermark.table.WaterMark4Table;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/** The four watermark methods: panels shown where their position and offsets put them, updated in place, removed. */
@RunWith(RobolectricTestRunner.class)
public class WaterMarkTest {
  private final PagePlayer page = new PagePlayer();
  private ViewGroup root;

  @Before
  public void open() throws Exception {
    BaseCamera.cameraType = Camera.CameraInfo.CAMERA_FACING_BACK;
    // isAutoRotate 1 lets panels turn with the device, which the rotation test relies on.
    page.open(Map.of("isAutoRotate", "1"), Collections.emptyList());
    root = page.view.findViewById(R.id.mWaterMarkRootView);
  }

  @After
  public void close() {
    page.activity("destroy");
  }

  private void assertClickFires(String tag, int code, String message) {
    page.click(tag);
    List<JSONObject> clicks = page.events("onClickCallBack");
    assertEquals(code, clicks.get(clicks.size() - 1).getIntValue("code"));
    assertEquals(message, clicks.get(clicks.size() - 1).getString("message"));
    // Every click is reported under both event names, so the kebab-case list must grow along with
    // the other.
    assertEquals(clicks.size(), page.events("on-click-call-back").size());
  }

  private static String panel(String title, String place) {
    // Two rows, one with an empty key and one with a key and value; both must appear in the item
    // list.
    return "{title: '" + title + "', " + place + ", content: [{key: '', value: 'today'}, {key: 'Place', value: 'gate'}]}";
  }

  @Test
  public void textWaterMarkShowsUpdatesAndRemovesTheProjectPanel() throws Exception {
    String tag = WaterMark4Project.class.getName();
    page.call("setTextWaterMark", JSON.parseObject(panel("A",
        "positionHorizontal: 'left', positionVertical: 'bottom', offsetLeft: 20, offsetBottom: 40")));
    View panel = root.findViewWithTag(tag);
    // Offsets are plain pixels: offsetLeft 20 puts the left edge at 20, and offsetBottom 40 puts
    // the bottom 40 above the root's bottom.
    assertEquals(20, panel.getLeft());
    assertEquals(root.getHeight() - 40, panel.getBottom());
    assertEquals(2, ((ViewGroup) panel.findViewById(R.id.mWaterMarkItemList)).getChildCount());
    // The project panel reports code 1 and message 0.
    assertClickFires(tag, 1, "0");

    page.call("setTextWaterMark", JSON.parseObject(panel("B", "positionHorizontal: 'right', positionVertical: 'top'")));
    // The same view object is restyled in place rather than rebuilt.
    assertSame(panel, root.findViewWithTag(tag));
    assertEquals("B", ((TextView) panel.findViewById(R.id.mWaterMarkTitle)).getText().toString());
    assertEquals(root.getWidth(), panel.getRight());
    // Right and top with no offsets put the panel flush with the root's right and top edges.
    assertEquals(0, panel.getTop());

    // An empty object removes the panel altogether.
    page.call("setTextWaterMark", new JSONObject());
    assertNull(root.findViewWithTag(tag));
  }

  @Test
  public void tableWaterMarkIsAPanelOfItsOwn() throws Exception {
    page.call("setTableWaterMark", JSON.parseObject(panel("T", "positionHorizontal: 'right', positionVertical: 'top', offsetTop: 50")));
    View table = root.findViewWithTag(WaterMark4Table.class.getName());
    assertEquals(50, table.getTop());
    assertEquals(2, ((ViewGroup) table.findViewById(R.id.mWaterMarkItemList)).getChildCount());
    // The table is a view of its own, so setting it adds no project panel.
    assertNull(root.findViewWithTag(WaterMark4Project.class.getName()));

    page.call("setTableWaterMark", JSON.parseObject(panel("U", "positionHorizontal: 'left', positionVertical: 'top'")));
    assertSame(table, root.findViewWithTag(WaterMark4Table.class.getName()));
    assertEquals(0, table.getLeft());

    page.call("setTableWaterMark", new JSONObject());
    assertNull(root.findViewWithTag(WaterMark4Table.class.getName()));
  }

  private static String redIcon() {
    Bitmap icon = Bitmap.createBitmap(32, 32, Bitmap.Config.ARGB_8888);
    icon.eraseColor(Color.RED);
    ByteArrayOutputStream png = new ByteArrayOutputStream();
    icon.compress(Bitmap.CompressFormat.PNG, 100, png);
    // Images reach the page as a base64 PNG data URI, so the 32 px solid red icon is encoded the
    // same way.
    return "data:image/png;base64," + Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP);
  }

  @Test
  public void imageWaterMarksAreUpdatedInPlaceAndRemoved() throws Exception {
    String base64 = redIcon();
    String images = "[{base64: '" + base64 + "', width: 60, height: 60, positionHorizontal: 'left', offsetLeft: 10},"
        + " {base64: '" + base64 + "', width: 80, height: 80, positionVertical: 'bottom', offsetBottom: 30}]";
    page.call("setImageWaterMark", JSON.parseArray(images));
    View first = root.findViewWithTag("img0");
    View second = root.findViewWithTag("img1");
    assertEquals(10, first.getLeft());
    // Asking for width 60 gives a view 64 wide, and 80 gives 84: the laid-out width is 4 px more
    // than requested.
    assertEquals(64, first.getWidth());
    // The second image names no horizontal position and lands on the right edge, the default.
    assertEquals(root.getWidth(), second.getRight());
    assertEquals(root.getHeight() - 30, second.getBottom());
    int children = root.getChildCount();

    // Moves the first image to offset 70 and gives the second a left position; both must stay the
    // same view objects.
    page.call("setImageWaterMark", JSON.parseArray(images.replace("offsetLeft: 10", "offsetLeft: 70")
        .replace("positionVertical: 'bottom'", "positionHorizontal: 'left', positionVertical: 'bottom'")));
    assertSame(first, root.findViewWithTag("img0"));
    assertEquals(70, first.getLeft());
    assertEquals(0, second.getLeft());
    assertEquals(84, second.getWidth());
    // An unchanged child count shows the update added no views.
    assertEquals(children, root.getChildCount());
    // Image clicks report code 2 and the image's list index as the message.
    assertClickFires("img1", 2, "1");

    page.call("setImageWaterMark", JSON.parseArray("[]"));
    assertNull(root.findViewWithTag("img0"));
    assertNull(root.findViewWithTag("img1"));
  }

  @Test
  public void tagWaterMarksShowTheirTextWhereTheyArePlaced() throws Exception {
    String tags = "[{text: 'Checked', background: '#2E7D32', positionHorizontal: 'left', offsetLeft: 15, offsetTop: 25},"
        + " {text: 'Gate', positionHorizontal: 'center', positionVertical: 'bottom', offsetBottom: 35}]";
    page.call("setTagWaterMark", JSON.parseArray(tags));
    View first = root.findViewWithTag("tag0");
    View second = root.findViewWithTag("tag1");
    assertEquals(15, first.getLeft());
    assertEquals(25, first.getTop());
    // Center with no offsets puts the tag's middle at the root's middle, within 1 px for odd
    // widths.
    assertEquals(root.getWidth() / 2, (second.getLeft() + second.getRight()) / 2, 1);
    assertEquals(root.getHeight() - 35, second.getBottom());
    // Tag clicks report code 4 and the tag's list index.
    assertClickFires("tag1", 4, "1");

    // Changes the first tag's text and flips its alignment from left to right.
    page.call("setTagWaterMark", JSON.parseArray(tags.replace("Checked", "Done").replace("'left'", "'right'")));
    assertSame(first, root.findViewWithTag("tag0"));
    // The tag view is a group whose first child is its TextView.
    assertEquals("Done", ((TextView) ((ViewGroup) first).getChildAt(0)).getText().toString());
    assertEquals(root.getWidth(), first.getRight());

    page.call("setTagWaterMark", JSON.parseArray("[]"));
    assertNull(root.findViewWithTag("tag0"));
    assertNull(root.findViewWithTag("tag1"));
  }

  @Test
  public void aListOfAnotherLengthShowsExactlyItsTagsAndImages() throws Exception {
    page.call("setTagWaterMark", JSON.parseArray("[{text: 'A'}]"));
    // Three tags after one: the views grow to tag0, tag1 and tag2 carrying the new texts.
    page.call("setTagWaterMark", JSON.parseArray("[{text: 'B'}, {text: 'C'}, {text: 'D'}]"));
    assertEquals("D", ((TextView) ((ViewGroup) root.findViewWithTag("tag2")).getChildAt(0)).getText().toString());
    page.call("setTagWaterMark", JSON.parseArray("[{text: 'E'}]"));
    // Back to one tag: tag1 and tag2 must be removed, not left showing stale text.
    assertEquals("E", ((TextView) ((ViewGroup) root.findViewWithTag("tag0")).getChildAt(0)).getText().toString());
    assertNull(root.findViewWithTag("tag1"));
    assertNull(root.findViewWithTag("tag2"));

    String image = "{base64: '" + redIcon() + "'}";
    page.call("setImageWaterMark", JSON.parseArray("[" + image + "]"));
    page.call("setImageWaterMark", JSON.parseArray("[" + image + ", " + image + "]"));
    // One tag and two images leave exactly three children in the root.
    assertEquals(3, root.getChildCount());
    // Without a width and height the view wraps its 32 px image.
    assertEquals(32, root.findViewWithTag("img1").getWidth());
  }

  @Test
  public void aNewPageBuildsItsPanelsInItsOwnActivity() throws Exception {
    page.call("setTextWaterMark", JSON.parseObject(panel("A", "positionHorizontal: 'left'")));
    page.call("setTableWaterMark", JSON.parseObject(panel("T", "positionHorizontal: 'right'")));
    // Destroy and reopen give a new activity; the panels must then be built with it, since
    // WaterMark4Table.newInstance makes a new instance when the cached one holds another context.
    page.activity("destroy");
    page.open(Map.of("isAutoRotate", "1"), Collections.emptyList());
    root = page.view.findViewById(R.id.mWaterMarkRootView);
    page.call("setTextWaterMark", JSON.parseObject(panel("B", "positionHorizontal: 'left'")));
    page.call("setTableWaterMark", JSON.parseObject(panel("U", "positionHorizontal: 'right'")));
    assertSame(page.controller.get(), root.findViewWithTag(WaterMark4Project.class.getName()).getContext());
    assertSame(page.controller.get(), root.findViewWithTag(WaterMark4Table.class.getName()).getContext());
  }

  @Test
  public void panelsTurnWithTheDeviceWhenAutoRotateIsOn() throws Exception {
    page.call("setTagWaterMark", JSON.parseArray("[{text: 'Checked'}]"));
    View tag = root.findViewWithTag("tag0");
    // Turning the device to 90 sets the tag's rotation to 270, and turning it to 270 sets 90.
    page.turn(90);
    assertEquals(270f, tag.getRotation(), 0);
    page.turn(270);
    assertEquals(90f, tag.getRotation(), 0);
    // With isAutoRotate 0, a later turn leaves the last rotation of 90 in place.
    page.setProp("isAutoRotate", "0");
    page.turn(0);
    assertEquals(90f, tag.getRotation(), 0);
  }

  @Test
  public void filletRoundsOnlyTheFlaggedCornersAtTheGivenOpacity() {
    Bitmap square = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
    square.eraseColor(Color.BLUE);
    // The four flags after the radius mark the top-left, top-right, bottom-right and bottom-left
    // corners; 1,0,1,0 rounds top-left and bottom-right, whose corner pixels turn fully
    // transparent, while the other two corners stay opaque.
    Bitmap rounded = BitmapUtil.fillet(square, 12, 1, 0, 1, 0, 0);
    assertEquals(0, Color.alpha(rounded.getPixel(0, 0)));
    assertEquals(255, Color.alpha(rounded.getPixel(39, 0)));
    assertEquals(0, Color.alpha(rounded.getPixel(39, 39)));
    assertEquals(255, Color.alpha(rounded.getPixel(0, 39)));
    assertEquals(Color.BLUE, rounded.getPixel(20, 20));
    // A last argument of 50 lowers the centre's alpha to about 127, while 0 leaves it opaque blue.
    assertEquals(127, Color.alpha(BitmapUtil.fillet(square, 12, 0, 0, 0, 0, 50).getPixel(20, 20)), 1);
    // A null bitmap gives null back.
    assertNull(BitmapUtil.fillet(null, 12, 1, 1, 1, 1, 0));
  }
}
