/*
 * Checks which Android permissions CameraPermissionUtil asks for: the microphone joins the camera
 * only when recording, and write access to storage only when the first argument is true below API
 * level 29.
 */
package io.dcloud.uniplugin.util;

import static org.junit.Assert.assertArrayEquals;

import android.Manifest;

import org.junit.Test;

public class CameraPermissionUtilTest {

  @Test
  public void previewAsksForTheMicrophoneOnlyWithRecording() {
    assertArrayEquals(new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO},
        CameraPermissionUtil.previewPermissions(true));
    assertArrayEquals(new String[]{Manifest.permission.CAMERA}, CameraPermissionUtil.previewPermissions(false));
  }

  @Test
  public void albumPhotoAsksForStorageOnlyBeforeScopedStorage() {
    // Traced: true with API level 28 adds WRITE_EXTERNAL_STORAGE; true with 29, or false with 28,
    // leaves the camera alone.
    assertArrayEquals(new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE},
        CameraPermissionUtil.takePhotoPermissions(true, 28));
    assertArrayEquals(new String[]{Manifest.permission.CAMERA}, CameraPermissionUtil.takePhotoPermissions(true, 29));
    assertArrayEquals(new String[]{Manifest.permission.CAMERA}, CameraPermissionUtil.takePhotoPermissions(false, 28));
  }
}
