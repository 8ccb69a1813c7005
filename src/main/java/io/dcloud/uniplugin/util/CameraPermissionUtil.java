package io.dcloud.uniplugin.util;

import android.Manifest;
import android.os.Build;

/**
 * The permissions that preview and taking a photo ask for.
 */
public class CameraPermissionUtil {

    public static String[] previewPermissions(boolean withRecording) {
        if (withRecording) {
            return new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO};
        }
        return new String[]{Manifest.permission.CAMERA};
    }

    /**
     * Writing to the album needs WRITE_EXTERNAL_STORAGE only below API 29, where scoped storage
     * begins.
     */
    public static String[] takePhotoPermissions(boolean isSave2Album, int sdkInt) {
        if (isSave2Album && sdkInt < Build.VERSION_CODES.Q) {
            return new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE};
        }
        return new String[]{Manifest.permission.CAMERA};
    }
}
