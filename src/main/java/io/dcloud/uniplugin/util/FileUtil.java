/*
 * Writes a captured Bitmap as a JPEG in one of three places and returns the path the caller
 * reports: a sandbox path from BaseCamera.getFullPath(1), a file under BaseCamera.fileSavePath
 * that is then handed to the media scanner, or a new MediaStore row under DCIM. Each branch
 * compresses at the caller's quality and closes its stream through try-with-resources, so an
 * IOException raised while writing reaches the caller.
 */
package io.dcloud.uniplugin.util;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import io.dcloud.feature.uniapp.utils.UniLogUtils;
import io.dcloud.uniplugin.BaseCamera;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes photos as JPEG files and hands files to the media scanner.
 */
public class FileUtil {

    /**
     * 高清保存到私有目录：写到 BaseCamera.getFullPath(1) 给出的路径
     */
    public static String saveSandBoxHighQuality(Bitmap bitmap, int quality) throws IOException {
        // The file is written in place at that path, so its parent directory must already exist,
        // or FileOutputStream throws.
        String path = BaseCamera.getFullPath(1);
        writeJpeg(bitmap, quality, new File(path));
        return path;
    }

    /**
     * Android Q 以下保存到相册文件夹 BaseCamera.fileSavePath，并通知媒体库
     */
    public static String saveFileUnderAndroidQHighQuality(Context context, Bitmap bitmap, String name, String format,
                                                          String savePath, boolean isSave2Album, int quality) throws IOException {
        // Name and format are joined exactly as given, so format has to carry its own dot, for
        // example ".jpg".
        File file = new File(BaseCamera.fileSavePath, name + format);
        writeJpeg(bitmap, quality, file);
        // The scan starts only after writeJpeg has closed the stream, so the gallery indexes a
        // finished file; it runs asynchronously and has no callback.
        scanMediaFile(context, file.getPath());
        return file.getPath();
    }

    /**
     * Android Q 及以上通过 MediaStore 保存到 DCIM，返回图片在相册中的路径
     */
    public static String saveFileOnAndroidQHighQuality(Context context, String savePath, String name, Bitmap bitmap,
                                                       boolean isSave2Album, int quality) throws IOException {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DISPLAY_NAME, name + ".jpg");
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        // RELATIVE_PATH is honoured only from API 29, which is what ties this branch to Android Q
        // and above.
        values.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_DCIM);
        ContentResolver resolver = context.getContentResolver();
        Uri uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        try (OutputStream out = resolver.openOutputStream(uri)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
        }
        // The returned path is built from the public DCIM directory and the display name rather
        // than read back from the inserted row; PhotoTest checks that it ends with DCIM and that
        // name.
        String path = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), name + ".jpg").getPath();
        UniLogUtils.e("相册图片：" + uri + " " + path);
        return path;
    }

    /**
     * With null MIME types the scanner infers the type from the file extension.
     */
    public static void scanMediaFile(Context context, String path) {
        MediaScannerConnection.scanFile(context, new String[]{path}, null, null);
    }

    /**
     * Quality is the 0 to 100 JPEG quality that Bitmap.compress takes; higher values give larger
     * files.
     */
    private static void writeJpeg(Bitmap bitmap, int quality, File file) throws IOException {
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
        }
    }
}
