/*
 * Plain data holder for one entry in the download list, with only getters and setters and no
 * validation. It combines a database record id, author details, remote URLs, file paths, counts,
 * times and flags with decoded Bitmaps that live only in memory. Fields that are never set keep
 * Java defaults: null for references, 0 for numbers and false for flags.
 */
package com.mobile.ks.downloader.model;

import android.graphics.Bitmap;

/**
 * 下载列表中的媒体文件
 */

public class Media {

    /**
     * Stays 0 until setId is called.
     */
    private int id;                //数据库记录ID
    private int type;              //类型
    private long fileSize;          //  大小
    private long fileTime;          //  文件时间
    private long uploadTime;        //  上传时间
    /**
     * Kept apart from fileTime and uploadTime, so a list can be ordered by a value other than
     * either time.
     */
    private long sortBy;            //  排序字段

    private String userName;        //  作者昵称
    private String userId;          //  作者ID
    private String bgmPath;          //  背景音乐文件路径
    private String coverImageUrl;    //  封面图url
    private String coverImagePath;   //  封面图文件路径
    private String thumbnailPath;    //  缩略图路径
    private String fileName;         //  文件名
    private String filePath;         //  媒体文件路径
    private String imageListUrl;     //  图集Url
    /**
     * Its format is not parsed or checked here, and the string is stored and returned as given.
     */
    private String mediaData;        //  媒体数据
    private String realVideoUrl;     //  文件url
    private String shortUrl;         //  短链接
    private String videoId;           //  视频ID
    private String userAvatarUrl;    //  作者头像url
    private String userAvatarPath;   //  作者头像路径

    /**
     * Bitmaps are held by reference, so each Media kept in a list also keeps its decoded images in
     * memory. The matching path fields are stored separately.
     */
    private Bitmap userAvatar;       //  作者头像Bitmap
    private Bitmap thumbnail;        //  缩略图Bitmap
    /**
     * Plain int counters: nothing here ties imageTotal to imageListUrl or videoDuration to
     * isVideo.
     */
    private int imageTotal;       //  图片总数
    private int videoDuration;    //  视频时长
    /**
     * Both flags use the bean naming for boolean properties, with getters isFavorite and isVideo
     * and setters setFavorite and setVideo.
     */
    private boolean isFavorite;      //  是否收藏
    private boolean isVideo;         //  是否视频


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

    public String getImageListUrl() {
        return imageListUrl;
    }

    public int getImageTotal() {
        return imageTotal;
    }

    public String getMediaData() {
        return mediaData;
    }

    public String getRealVideoUrl() {
        return realVideoUrl;
    }

    public String getShortUrl() {
        return shortUrl;
    }

    public long getSortBy() {
        return sortBy;
    }

    /**
     * Returns the stored Bitmap, or null when none was set; it is not loaded from thumbnailPath.
     */
    public Bitmap getThumbnail() {
        return thumbnail;
    }

    public String getThumbnailPath() {
        return thumbnailPath;
    }

    public int getType() {
        return type;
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

    public String getVideoId() {
        return videoId;
    }

    public boolean isFavorite() {
        return isFavorite;
    }

    public boolean isVideo() {
        return isVideo;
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

    public void setFavorite(boolean favorite) {
        isFavorite = favorite;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    /**
     * Only the string is stored, and no file is created, checked or moved.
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

    public void setImageListUrl(String imageListUrl) {
        this.imageListUrl = imageListUrl;
    }

    public void setImageTotal(int imageTotal) {
        this.imageTotal = imageTotal;
    }

    public void setMediaData(String mediaData) {
        this.mediaData = mediaData;
    }

    public void setRealVideoUrl(String realVideoUrl) {
        this.realVideoUrl = realVideoUrl;
    }

    public void setShortUrl(String shortUrl) {
        this.shortUrl = shortUrl;
    }

    /**
     * Any long is accepted, and ordering by it is left to callers.
     */
    public void setSortBy(long sortBy) {
        this.sortBy = sortBy;
    }

    public void setThumbnail(Bitmap thumbnail) {
        this.thumbnail = thumbnail;
    }

    public void setThumbnailPath(String thumbnailPath) {
        this.thumbnailPath = thumbnailPath;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setUploadTime(long uploadTime) {
        this.uploadTime = uploadTime;
    }

    /**
     * Only the reference is kept, so the caller still owns the Bitmap and its recycling.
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
     * Sets isVideo only; nothing here changes type to match.
     */
    public void setVideo(boolean video) {
        isVideo = video;
    }

    /**
     * Stored as given, with no unit or range enforced.
     */
    public void setVideoDuration(int videoDuration) {
        this.videoDuration = videoDuration;
    }

    public void setVideoId(String videoId) {
        this.videoId = videoId;
    }

}
