/*
 * Checks, under Robolectric for a Context and Uri parsing, that Utils.uriToFileApiQ returns null
 * for an android.resource Uri, neither file nor content.
 */
package io.dcloud.uniplugin.util;

import static org.junit.Assert.assertNull;

import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

  @Test
  public void aUriThatIsNeitherFileNorContentGivesNoPath() {
    assertNull(Utils.uriToFileApiQ(RuntimeEnvironment.getApplication(),
        Uri.parse("android.resource://io.dcloud.uniplugin/drawable/focus_frame")));
  }
}
