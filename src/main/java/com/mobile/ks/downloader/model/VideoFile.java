/*
 * Data holder for one video, with only getters and setters. It shares Media's id, size, time,
 * author, URL and path fields. It has none of Media's type, sort, image list, media data, video id
 * or flag fields, and nothing here converts between the two. Fields that are never set stay null
 * or 0.
 */
package com.mobile.ks.downloader.model;

import android.graphics.Bitmap;

public class VideoFile {

    /**
     * Stays 0 until setId is called.
     */
    private int id;
    /**
     * Size and times are longs while videoDuration is an int, and no unit or range is enforced on
     * any of them.
     */
    private long fileSize;
    private long fileTime;
    private long uploadTime;
    private int videoDuration;

    /**
     * All string fields are stored and returned as given, with no check that a path exists or that
     * a URL is well formed.
     */
    private String bgmPath;
    private String coverImagePath;
    private String coverImageUrl;
    private String fileName;
    private String filePath;
    private String realVideoUrl;
    private String shortUrl;
    private String thumbnailPath;
    private String userAvatarUrl;
    private String userAvatarPath;
    private String userName;
    private String userId;

    /**
     * Decoded Bitmaps held by reference alongside thumbnailPath and userAvatarPath. Each is set on
     * its own, and nothing loads one from the other.
     */
    private Bitmap thumbnail;
    private Bitmap userAvatar;

    public String getBgmPath() {
        return bgmPath;
    }

    public String getCoverImagePath() {
        return coverImagePath;
    }

    public String getCoverImageUrl() {
        return coverImageUrl;
    }

    public String getFileName() {
        return fileName;
    }

    public String getFilePath() {
        return filePath;
    }

    public long getFileSize() {
        return fileSize;
    }

    public long getFileTime() {
        return fileTime;
    }

    public int getId() {
        return id;
    }

    public String getRealVideoUrl() {
        return realVideoUrl;
    }

    public String getShortUrl() {
        return shortUrl;
    }

    /**
     * Returns null until setThumbnail is called.
     */
    public Bitmap getThumbnail() {
        return thumbnail;
    }

    public String getThumbnailPath() {
        return thumbnailPath;
    }

    public long getUploadTime() {
        return uploadTime;
    }

    public Bitmap getUserAvatar() {
        return userAvatar;
    }

    public String getUserAvatarPath() {
        return userAvatarPath;
    }

    public String getUserAvatarUrl() {
        return userAvatarUrl;
    }

    public String getUserId() {
        return userId;
    }

    public String getUserName() {
        return userName;
    }

    public int getVideoDuration() {
        return videoDuration;
    }

    public void setBgmPath(String bgmPath) {
        this.bgmPath = bgmPath;
    }

    public void setCoverImagePath(String coverImagePath) {
        this.coverImagePath = coverImagePath;
    }

    public void setCoverImageUrl(String coverImageUrl) {
        this.coverImageUrl = coverImageUrl;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    /**
     * Only the string changes, and no file is touched.
     */
    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }

    public void setFileTime(long fileTime) {
        this.fileTime = fileTime;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setRealVideoUrl(String realVideoUrl) {
        this.realVideoUrl = realVideoUrl;
    }

    public void setShortUrl(String shortUrl) {
        this.shortUrl = shortUrl;
    }

    public void setThumbnail(Bitmap thumbnail) {
        this.thumbnail = thumbnail;
    }

    public void setThumbnailPath(String thumbnailPath) {
        this.thumbnailPath = thumbnailPath;
    }

    public void setUploadTime(long uploadTime) {
        this.uploadTime = uploadTime;
    }

    /**
     * Keeps only the reference, so the caller still owns the Bitmap.
     */
    public void setUserAvatar(Bitmap userAvatar) {
        this.userAvatar = userAvatar;
    }

    public void setUserAvatarPath(String userAvatarPath) {
        this.userAvatarPath = userAvatarPath;
    }

    public void setUserAvatarUrl(String userAvatarUrl) {
        this.userAvatarUrl = userAvatarUrl;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    /**
     * Accepts any int, including negative values.
     */
    public void setVideoDuration(int videoDuration) {
        this.videoDuration = videoDuration;
    }

}
