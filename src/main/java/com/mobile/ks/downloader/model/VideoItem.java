/*
 * Data holder for one video made only of URLs, text and numbers, with no file paths or Bitmaps,
 * and only getters and setters.
 */
package com.mobile.ks.downloader.model;

public class VideoItem {

    private long uploadTime;
    private long videoSize; //File size
    /**
     * An int here, unlike the String userId in Media and VideoFile, so copying it across needs a
     * conversion.
     */
    private int userId;

    private String avatarUrl;
    private String realVideoUrl;
    /**
     * shortVideoUrl and realVideoUrl are separate fields, and nothing here derives one from the
     * other.
     */
    private String shortVideoUrl;
    private String title;
    /**
     * A second author id, kept as a String next to the numeric userId; the two are set
     * independently.
     */
    private String userEId;
    private String userName;
    private String videoCoverUrl;

    public String getAvatarUrl() {
        return avatarUrl;
    }

    public String getRealVideoUrl() {
        return realVideoUrl;
    }

    public String getShortVideoUrl() {
        return shortVideoUrl;
    }

    public String getTitle() {
        return title;
    }

    public long getUploadTime() {
        return uploadTime;
    }

    public String getUserEId() {
        return userEId;
    }

    public int getUserId() {
        return userId;
    }

    public String getUserName() {
        return userName;
    }

    public String getVideoCoverUrl() {
        return videoCoverUrl;
    }

    public long getVideoSize() {
        return videoSize;
    }

    public void setAvatarUrl(String avatarUrl) {
        this.avatarUrl = avatarUrl;
    }

    public void setRealVideoUrl(String realVideoUrl) {
        this.realVideoUrl = realVideoUrl;
    }

    public void setShortVideoUrl(String shortVideoUrl) {
        this.shortVideoUrl = shortVideoUrl;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setUploadTime(long uploadTime) {
        this.uploadTime = uploadTime;
    }

    public void setUserEId(String userEId) {
        this.userEId = userEId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public void setVideoCoverUrl(String videoCoverUrl) {
        this.videoCoverUrl = videoCoverUrl;
    }

    /**
     * Any long is accepted. A value of 0 cannot be told apart from a size that was never set,
     * since 0 is the default.
     */
    public void setVideoSize(long videoSize) {
        this.videoSize = videoSize;
    }

}
