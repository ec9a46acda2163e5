/*
 * Data holder for one picture or video file: its name and path, plus a thumbnail held both as a
 * path and as a decoded Bitmap.
 */
package com.mobile.ks.downloader.model;

import android.graphics.Bitmap;

public class Photo {

    /**
     * False until setVideo(true) is called.
     */
    private boolean isVideo;                                        //是否为视频

    private String filePath;                                        //图片文件路径
    private String fileName;                                        //图片文件名
    /**
     * thumbnailPath and thumbnailBitmap are set independently, and nothing here loads one from the
     * other.
     */
    private String thumbnailPath;

    private Bitmap thumbnailBitmap;

    public String getFileName() {
        return fileName;
    }

    public String getFilePath() {
        return filePath;
    }

    public Bitmap getThumbnailBitmap() {
        return thumbnailBitmap;
    }

    public String getThumbnailPath() {
        return thumbnailPath;
    }

    public boolean isVideo() {
        return isVideo;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    /**
     * Keeps only the reference to the Bitmap.
     */
    public void setThumbnailBitmap(Bitmap thumbnailBitmap) {
        this.thumbnailBitmap = thumbnailBitmap;
    }

    public void setThumbnailPath(String thumbnailPath) {
        this.thumbnailPath = thumbnailPath;
    }

    public void setVideo(boolean video) {
        isVideo = video;
    }

}
