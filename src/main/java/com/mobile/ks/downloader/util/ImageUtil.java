/*
 * Copies existing files into a subfolder of the shared Pictures directory and has the media
 * scanner index them; it also crops bitmaps to a top-left square as a separate task.
 * saveFileToAlbum checks that the source exists, makes sure the folder exists and copies the file
 * with copyFile. It then passes the new path to MediaScannerConnection.scanFile so gallery apps
 * can list the file.
 */
package com.mobile.ks.downloader.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.os.Environment;
import android.text.TextUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class ImageUtil {

    /**
     * Computed once when the class loads, from the public Pictures directory.
     */
    private static final String rootPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
            + "/kuaishou";

    /**
     * Copies source to dest byte for byte, overwriting dest. On an IO error dest is deleted, so
     * callers can tell from its absence that the copy failed.
     */
    private static void copyFile(File source, File dest) {
        // A file copied onto itself must be skipped, because opening the FileOutputStream would
        // empty the source before anything is read.
        if (source.getAbsolutePath().equals(dest.getAbsolutePath())) {
            return;
        }
        try (InputStream is = new FileInputStream(source);
             FileOutputStream os = new FileOutputStream(dest)) {
            byte[] buffer = new byte[1024];
            int length;
            while ((length = is.read(buffer)) >= 0) {
                os.write(buffer, 0, length);
            }
        } catch (IOException e) {
            e.printStackTrace();
            dest.delete();
        }
    }

    private static void createDirIfNotExist() {
        File file = new File(rootPath);
        if (!file.exists()) {
            try {
                file.mkdirs();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public static String getRootPath() {
        return rootPath;
    }


    /**
     * 获取以正方形截取的左上角的bitmap
     */
    public static Bitmap leftTopSquareScaleBitmap(Bitmap bitmap, int size) {
        // Scales the bitmap so its shorter side equals size, then keeps the top-left size×size
        // region. For example, 400×300 with size 100 gives maxScale 400*100/300 = 133, so a
        // 133×100 scaled copy is cropped to 100×100. If either side is already at most size, the
        // input comes back unchanged and not square; a null bitmap or a size of 0 or less gives
        // null.
        if (bitmap == null || size <= 0) {
            return null;
        }

        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        if (w > size && h > size) {
            //小边缩小为size
            int max = Math.max(w, h);
            int min = Math.min(w, h);
            int maxScale = max * size / min;

            int dw;
            int dh;
            if (w > h) {
                dw = maxScale;
                dh = size;
            } else {
                dw = size;
                dh = maxScale;
            }
            try {
                // 按比例缩放，小边等于size
                Bitmap sizeBm = Bitmap.createScaledBitmap(bitmap, dw, dh, true);
                // 进行截取
                Bitmap newBm = Bitmap.createBitmap(sizeBm, 0, 0, size, size);

                // 回收内部的sizeBm
                sizeBm.recycle();
                // 此时返回newBm
                bitmap = newBm;
            } catch (final Exception e) {
                return null;
            }
        }
        return bitmap;
    }

    public static void saveFileToAlbum(Context context, String srcPath, String destFileName) {
        if (TextUtils.isEmpty(srcPath)) {
            return;
        }
        File srcFile = new File(srcPath);
        if (!srcFile.exists()) {
            return;
        }
        createDirIfNotExist();
        // An existing file with this name is overwritten by copyFile.
        File img = new File(rootPath + "/" + destFileName);
        //拷贝文件到相册目录 scan相册
        copyFile(srcFile, img);
        MediaScannerConnection.scanFile(context, new String[]{img.getPath()}, null, null);
    }
}
