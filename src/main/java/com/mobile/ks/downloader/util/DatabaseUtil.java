/*
 * Stores records of downloaded items in one private SQLite database that holds two tables: a video
 * table, and a media table that adds type, video and favorite flags, a JSON media_data string and
 * a sort key. getInstance opens the database once and creates both tables if they are missing, and
 * every other method uses that single handle. Most operations come in pairs: the plain-named
 * method targets the video table and the one ending in 2 targets the media table. Inserts and
 * deletes each wrap one statement in a transaction and report failure as false. Queries turn
 * cursor rows into VideoFile or Media objects, and updates write back by id while stamping
 * updated_time.
 */
package com.mobile.ks.downloader.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.mobile.ks.downloader.model.Media;
import com.mobile.ks.downloader.model.VideoFile;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class DatabaseUtil {
    /**
     * Created on the first getInstance call and then shared by every caller for the life of the
     * process, so all methods work on one open database handle.
     */
    private static DatabaseUtil _instance;
    /**
     * Opened once in the constructor; every method reads or writes through this handle and none of
     * them closes it.
     */
    private final SQLiteDatabase mDb;
    /**
     * File name of the database, created in the app's private database directory by
     * openOrCreateDatabase with MODE_PRIVATE.
     */
    private final String db = "douyin_libs.db";
    private final String libVideo = "libs_video";
    private final String libMedia = "libs_media";
    /**
     * SQLite ignores lengths such as varchar(1024) and gives a type name like long numeric
     * affinity, so these declarations set affinity but do not limit size. Because of if not
     * exists, editing this schema does not change a table that already exists on a device.
     */
    private final String createLibVideoSQL = "create table if not exists " + libVideo
            + " (id integer primary key autoincrement, file_name  varchar(1024) not null,file_path varchar(1024),"
            + "file_size long(16) not null default 0 ,thumbnail_path varchar(1024),upload_time long(16) not null default 0,"
            + "duration integer(10) not null default 0,short_url varchar(1024) ,user_id varchar(128) ,user_name varchar(128) , "
            + "user_avatar_path varchar(128) ,bgm_path varchar(1024) ,cover_image_path varchar(1024) ,updated_time long not null,created_time long not null)";

    /**
     * Media table: the video table's columns plus type, is_video (default 1), is_favorite (default
     * 0), a media_data JSON string and sort_by. sort_by has no default, so every insert must
     * supply it, as addVideoItem2 does.
     */
    private final String createLibMediaSQL = "create table if not exists " + libMedia
            + " (id integer primary key autoincrement, file_name  varchar(1024) not null,file_path varchar(1024),"
            + "file_size long(16) not null default 0 ,thumbnail_path varchar(1024),upload_time long(16) not null default 0,"
            + "duration integer(10) not null default 0,short_url varchar(1024) ,user_id varchar(128) ,user_name varchar(128) , "
            + "user_avatar_path varchar(128) ,bgm_path varchar(1024) ,cover_image_path varchar(1024) ,"
            + "type integer(6) not null default 0,is_video integer(2) not null default 1,is_favorite integer(2) not null default 0,media_data varchar(5120),sort_by long not null,updated_time long not null,created_time long not null)";

    /**
     * The Context is only used on the first call; later calls return the existing instance
     * whatever context they pass.
     */
    public static DatabaseUtil getInstance(Context context) {
        if (_instance == null) {
            _instance = new DatabaseUtil(context);
        }
        return _instance;
    }

    private DatabaseUtil(Context context) {
        // Creates the database file on first run and opens the existing one afterwards; the two
        // create statements below do nothing once the tables exist.
        mDb = context.openOrCreateDatabase(db, Context.MODE_PRIVATE, null);
        //视频表
        mDb.execSQL(createLibVideoSQL);
        //媒体库表
        mDb.execSQL(createLibMediaSQL);
    }


    /**
     * Inserts one row into the video table. Any exception rolls the insert back and yields false,
     * including the IllegalArgumentException that SQLiteStatement.bindString throws for a null
     * value. updated_time and created_time get the same timestamp, and created_time later sets the
     * order in queryVideoList.
     */
    public boolean addVideoItem(Media video) {
        long timestamp = System.currentTimeMillis();
        try {
            mDb.beginTransaction();
            SQLiteStatement stmt = mDb.compileStatement("insert into " + libVideo
                    + " (file_name,file_path,file_size,thumbnail_path,upload_time,duration,short_url,user_id,user_name,user_avatar_path,bgm_path,cover_image_path,updated_time,created_time)"
                    + "values(?,?,?,?,?,?,?,?,?,?,?,?,?,?)");
            stmt.bindString(1, video.getFileName());
            stmt.bindString(2, video.getFilePath());
            stmt.bindLong(3, video.getFileSize());
            stmt.bindString(4, video.getThumbnailPath());
            stmt.bindLong(5, video.getUploadTime());
            stmt.bindLong(6, video.getVideoDuration());
            stmt.bindString(7, video.getShortUrl());
            stmt.bindString(8, video.getUserId());
            stmt.bindString(9, video.getUserName());
            stmt.bindString(10, video.getUserAvatarPath());
            stmt.bindString(11, video.getBgmPath());
            stmt.bindString(12, video.getCoverImagePath());
            stmt.bindLong(13, timestamp);
            stmt.bindLong(14, timestamp);
            stmt.execute();
            // Success is marked only after execute, so endTransaction commits; if anything above
            // throws, this line is skipped and endTransaction rolls back.
            mDb.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            // Runs on both paths, including after return false, so the transaction opened above is
            // always ended.
            mDb.endTransaction();
        }
        return true;
    }

    /**
     * Same insert as addVideoItem but into the media table, with the media-only columns added. A
     * null from any string getter makes bindString throw, so no row is written and false is
     * returned.
     */
    public boolean addVideoItem2(Media video) {
        long timestamp = System.currentTimeMillis();
        try {
            mDb.beginTransaction();
            SQLiteStatement stmt = mDb.compileStatement("insert into " + libMedia
                    + " (file_name,file_path,file_size,thumbnail_path,upload_time,duration,short_url,user_id,user_name,user_avatar_path,bgm_path,cover_image_path,type,is_video,is_favorite,media_data,sort_by,updated_time,created_time)"
                    + "values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");
            stmt.bindString(1, video.getFileName());
            stmt.bindString(2, video.getFilePath());
            stmt.bindLong(3, video.getFileSize());
            stmt.bindString(4, video.getThumbnailPath());
            stmt.bindLong(5, video.getUploadTime());
            stmt.bindLong(6, video.getVideoDuration());
            stmt.bindString(7, video.getShortUrl());
            stmt.bindString(8, video.getUserId());
            stmt.bindString(9, video.getUserName());
            stmt.bindString(10, video.getUserAvatarPath());
            stmt.bindString(11, video.getBgmPath());
            stmt.bindString(12, video.getCoverImagePath());
            stmt.bindLong(13, video.getType());
            // Booleans are stored as 1 or 0; queryVideoList2 reads them back by comparing with 1.
            stmt.bindLong(14, video.isVideo() ? 1 : 0);
            stmt.bindLong(15, video.isFavorite() ? 1 : 0);
            stmt.bindString(16, video.getMediaData());
            // One timestamp fills sort_by, updated_time and created_time, so a new row's sort_by
            // equals its creation time until updateVideo2 writes another value.
            stmt.bindLong(17, timestamp);
            stmt.bindLong(18, timestamp);
            stmt.bindLong(19, timestamp);
            stmt.execute();
            mDb.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            mDb.endTransaction();
        }
        return true;
    }

    /**
     * Searches only the media table. Returns the id of the first row the query yields for this
     * short URL, or -1 when there is none or the query fails. With duplicate URLs no order is
     * imposed, so which id comes back is not fixed.
     */
    public int checkItemExist(String shortUrl) {
        try {
            String sql = "select id from " + libMedia + " where short_url=?";
            // String.valueOf turns a null argument into the text "null", so a null shortUrl is
            // looked up as that literal string rather than failing.
            Cursor cursor = mDb.rawQuery(sql, new String[]{String.valueOf(shortUrl)});
            if (cursor.moveToNext()) {
                int index = cursor.getColumnIndex("id");
                int id = cursor.getInt(index);
                cursor.close();
                return id;
            }
            cursor.close();
        } catch (SQLException e) {
            Logger.log(e.getMessage());
        }
        return -1; //不存在的情况
    }

    /**
     * Empties the video table: autoincrement ids start at 1, so id>0 matches every row. SQLite's
     * AUTOINCREMENT keeps its counter, so rows added afterwards continue from the highest id ever
     * used instead of restarting at 1.
     */
    public boolean delAllVideoItems() {
        try {
            mDb.beginTransaction();
            String sql = "delete from " + libVideo + " where  id>0 ";
            mDb.execSQL(sql);
            mDb.setTransactionSuccessful();
        } catch (SQLException e) {
            Logger.log(e.getMessage());
            return false;
        } finally {
            mDb.endTransaction();
        }
        return true;
    }

    /**
     * Same as delAllVideoItems, but for the media table.
     */
    public boolean delAllVideoItems2() {
        try {
            mDb.beginTransaction();
            String sql = "delete from " + libMedia + " where  id>0 ";
            mDb.execSQL(sql);
            mDb.setTransactionSuccessful();
        } catch (SQLException e) {
            Logger.log(e.getMessage());
            return false;
        } finally {
            mDb.endTransaction();
        }
        return true;
    }

    /**
     * Deletes the video row whose id matches. An id with no row deletes nothing and still returns
     * true, since only an SQLException gives false.
     */
    public boolean delVideoItem(VideoFile video) {
        try {
            mDb.beginTransaction();
            String sql = "delete from " + libVideo + " where id=" + video.getId();
            mDb.execSQL(sql);
            mDb.setTransactionSuccessful();
        } catch (SQLException e) {
            Logger.log(e.getMessage());
            return false;
        } finally {
            mDb.endTransaction();
        }
        return true;
    }

    /**
     * Media-table counterpart of delVideoItem, matching on Media.getId.
     */
    public boolean delVideoItem2(Media video) {
        try {
            mDb.beginTransaction();
            String sql = "delete from " + libMedia + " where id=" + video.getId();
            mDb.execSQL(sql);
            mDb.setTransactionSuccessful();
        } catch (SQLException e) {
            Logger.log(e.getMessage());
            return false;
        } finally {
            mDb.endTransaction();
        }
        return true;
    }


    /**
     * Looks up the video table by exact file path. If several rows share the path, order by
     * updated_time desc limit 1 picks the most recently updated one, and updateVideoUpdatedTime
     * refreshes that column. Returns null when no row matches or the query fails.
     */
    public VideoFile queryVideoByFilePath(String filePath) {
        try {
            String sql = "select id,file_name,file_path,file_size,thumbnail_path,upload_time,duration,short_url,user_id,user_name,user_avatar_path,bgm_path,cover_image_path from "
                    + libVideo + " where file_path=?" + " order by updated_time desc limit 1 ";
            Cursor cursor = mDb.rawQuery(sql, new String[]{String.valueOf(filePath)});
            if (cursor.moveToNext()) {
                int index_id = cursor.getColumnIndex("id");
                int index_file_name = cursor.getColumnIndex("file_name");
                int index_file_size = cursor.getColumnIndex("file_size");
                int index_thumbnail_path = cursor.getColumnIndex("thumbnail_path");
                int index_upload_time = cursor.getColumnIndex("upload_time");
                int index_duration = cursor.getColumnIndex("duration");
                int index_short_url = cursor.getColumnIndex("short_url");
                int index_user_id = cursor.getColumnIndex("user_id");
                int index_user_name = cursor.getColumnIndex("user_name");
                int index_user_avatar_path = cursor.getColumnIndex("user_avatar_path");
                int index_bgm_path = cursor.getColumnIndex("bgm_path");
                int index_cover_image_path = cursor.getColumnIndex("cover_image_path");

                int id = cursor.getInt(index_id);
                String fileName = cursor.getString(index_file_name);
                long fileSize = cursor.getLong(index_file_size);
                String thumbnailPath = cursor.getString(index_thumbnail_path);
                long uploadTime = cursor.getLong(index_upload_time);
                int duration = cursor.getInt(index_duration);
                String shortUrl = cursor.getString(index_short_url);
                String userId = cursor.getString(index_user_id);
                String userName = cursor.getString(index_user_name);
                String userAvatarPath = cursor.getString(index_user_avatar_path);
                String bgmPath = cursor.getString(index_bgm_path);
                String coverImagePath = cursor.getString(index_cover_image_path);
                // All values are already copied into locals, so the cursor can close before the
                // object is built.
                cursor.close();
                VideoFile video = new VideoFile();
                video.setId(id);
                video.setFileName(fileName);
                // The path comes from the argument rather than the cursor; the where clause makes
                // the two equal.
                video.setFilePath(filePath);
                video.setFileSize(fileSize);
                video.setThumbnailPath(thumbnailPath);
                video.setUploadTime(uploadTime);
                video.setVideoDuration(duration);
                video.setShortUrl(shortUrl);
                video.setUserId(userId);
                video.setUserName(userName);
                video.setUserAvatarPath(userAvatarPath);
                video.setBgmPath(bgmPath);
                video.setCoverImagePath(coverImagePath);
                return video;
            }
            cursor.close();
        } catch (SQLException e) {
            Logger.log(e.getMessage());

        }
        return null;
    }

    /**
     * Pages through the video table oldest first by created_time, with pageNo counting from 1:
     * pageNo 3 and pageSize 20 give start 40 and limit 40,20, which is rows 41 to 60. Only the
     * columns shared with the media table are set on each Media. The list is empty, never null,
     * when there are no rows or the query fails.
     */
    public List<Media> queryVideoList(int pageNo, int pageSize) {
        // With pageNo 0 the offset is negative, which SQLite treats as 0, so the first page comes
        // back.
        int start = (pageNo - 1) * pageSize;
        List<Media> medias = new ArrayList<>();
        try {
            String sql = "select id,file_name,file_path,file_size,thumbnail_path,upload_time,duration,short_url,user_id,user_name,user_avatar_path,bgm_path,cover_image_path from "
                    + libVideo + " order by created_time asc  limit " + start + "," + pageSize;
            Cursor cursor = mDb.rawQuery(sql, null);
            // Each row becomes one Media appended in cursor order, so the list keeps the order set
            // by the order by clause.
            while (cursor.moveToNext()) {
                int index_id = cursor.getColumnIndex("id");
                int index_file_name = cursor.getColumnIndex("file_name");
                int index_file_path = cursor.getColumnIndex("file_path");
                int index_file_size = cursor.getColumnIndex("file_size");
                int index_thumbnail_path = cursor.getColumnIndex("thumbnail_path");
                int index_upload_time = cursor.getColumnIndex("upload_time");
                int index_duration = cursor.getColumnIndex("duration");
                int index_short_url = cursor.getColumnIndex("short_url");
                int index_user_id = cursor.getColumnIndex("user_id");
                int index_user_name = cursor.getColumnIndex("user_name");
                int index_user_avatar_path = cursor.getColumnIndex("user_avatar_path");
                int index_bgm_path = cursor.getColumnIndex("bgm_path");
                int index_cover_image_path = cursor.getColumnIndex("cover_image_path");

                int id = cursor.getInt(index_id);
                String fileName = cursor.getString(index_file_name);
                String filePath = cursor.getString(index_file_path);
                long fileSize = cursor.getLong(index_file_size);
                String thumbnailPath = cursor.getString(index_thumbnail_path);
                long uploadTime = cursor.getLong(index_upload_time);
                int duration = cursor.getInt(index_duration);
                String shortUrl = cursor.getString(index_short_url);
                String userId = cursor.getString(index_user_id);
                String userName = cursor.getString(index_user_name);
                String userAvatarPath = cursor.getString(index_user_avatar_path);
                String bgmPath = cursor.getString(index_bgm_path);
                String coverImagePath = cursor.getString(index_cover_image_path);
                Media media = new Media();
                media.setId(id);
                media.setFileName(fileName);
                media.setFilePath(filePath);
                media.setFileSize(fileSize);
                media.setThumbnailPath(thumbnailPath);
                media.setUploadTime(uploadTime);
                media.setVideoDuration(duration);
                media.setShortUrl(shortUrl);
                media.setUserId(userId);
                media.setUserName(userName);
                media.setUserAvatarPath(userAvatarPath);
                media.setBgmPath(bgmPath);
                media.setCoverImagePath(coverImagePath);
                medias.add(media);
            }
            cursor.close();
            return medias;
        } catch (SQLException e) {
            Logger.log(e.getMessage());
        }
        return medias;
    }

    /**
     * Pages through the media table newest first by created_time, not by sort_by, so changing
     * sort_by does not change this order. type picks the filter: 1 keeps rows with is_video=0, 2
     * keeps rows with is_video=1, 3 keeps favorites, and any other value applies no filter. Paging
     * works as in queryVideoList, for example pageNo 2 and pageSize 10 give limit 10,10.
     */
    public List<Media> queryVideoList2(int pageNo, int pageSize, int type) {
        int start = (pageNo - 1) * pageSize;
        List<Media> medias = new ArrayList<>();
        try {
            String where = "";
            if (type == 1) {
                where = " where is_video=0 ";
            } else if (type == 2) {
                where = " where is_video=1 ";
            } else if (type == 3) {
                where = " where is_favorite=1 ";
            }
            String sql = "select id,file_name,file_path,file_size,thumbnail_path,upload_time,duration,short_url,user_id,user_name,user_avatar_path,bgm_path,cover_image_path,type,is_video,is_favorite,media_data,sort_by from "
                    + libMedia + where + " order by created_time desc limit " + start + "," + pageSize;
            Cursor cursor = mDb.rawQuery(sql, null);
            while (cursor.moveToNext()) {
                int index_id = Math.abs(cursor.getColumnIndex("id"));
                int index_file_name = Math.abs(cursor.getColumnIndex("file_name"));
                int index_file_path = Math.abs(cursor.getColumnIndex("file_path"));
                int index_file_size = Math.abs(cursor.getColumnIndex("file_size"));
                int index_thumbnail_path = Math.abs(cursor.getColumnIndex("thumbnail_path"));
                int index_upload_time = Math.abs(cursor.getColumnIndex("upload_time"));
                int index_duration = Math.abs(cursor.getColumnIndex("duration"));
                int index_short_url = Math.abs(cursor.getColumnIndex("short_url"));
                int index_user_id = Math.abs(cursor.getColumnIndex("user_id"));
                int index_user_name = Math.abs(cursor.getColumnIndex("user_name"));
                int index_user_avatar_path = Math.abs(cursor.getColumnIndex("user_avatar_path"));
                int index_bgm_path = Math.abs(cursor.getColumnIndex("bgm_path"));
                int index_cover_image_path = Math.abs(cursor.getColumnIndex("cover_image_path"));
                int index_type = Math.abs(cursor.getColumnIndex("type"));
                int index_is_video = Math.abs(cursor.getColumnIndex("is_video"));
                int index_is_favorite = Math.abs(cursor.getColumnIndex("is_favorite"));
                int index_media_data = Math.abs(cursor.getColumnIndex("media_data"));
                int index_sort_by = Math.abs(cursor.getColumnIndex("sort_by"));

                int id = cursor.getInt(index_id);
                String fileName = cursor.getString(index_file_name);
                String filePath = cursor.getString(index_file_path);
                long fileSize = cursor.getLong(index_file_size);
                String thumbnailPath = cursor.getString(index_thumbnail_path);
                long uploadTime = cursor.getLong(index_upload_time);
                int duration = cursor.getInt(index_duration);
                String shortUrl = cursor.getString(index_short_url);
                String userId = cursor.getString(index_user_id);
                String userName = cursor.getString(index_user_name);
                String userAvatarPath = cursor.getString(index_user_avatar_path);
                String bgmPath = cursor.getString(index_bgm_path);
                String coverImagePath = cursor.getString(index_cover_image_path);
                int dbType = cursor.getInt(index_type);
                boolean isVideo = cursor.getInt(index_is_video) == 1;
                boolean isFavorite = cursor.getInt(index_is_favorite) == 1;
                String mediaData = cursor.getString(index_media_data);
                long sortBy = cursor.getLong(index_sort_by);

                // imageTotal is derived only for non-video rows, from the integer total field of
                // the media_data JSON; for example, {"total":9} gives 9. It stays 0 for videos,
                // for an empty string, and for JSON that is malformed or has no total, because
                // JSONException is caught and the row is still added.
                int imageTotal = 0;
                if (!isVideo) {
                    try {
                        Logger.log("mediaData====" + mediaData);
                        // Skipping the empty string avoids building a JSONObject from "", which
                        // would throw.
                        if (!"".equals(mediaData)) {
                            JSONObject jb = new JSONObject(mediaData);
                            imageTotal = jb.getInt("total");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                Media media = new Media();
                media.setId(id);
                media.setFileName(fileName);
                media.setFilePath(filePath);
                media.setFileSize(fileSize);
                media.setThumbnailPath(thumbnailPath);
                media.setUploadTime(uploadTime);
                media.setVideoDuration(duration);
                media.setShortUrl(shortUrl);
                media.setUserId(userId);
                media.setUserName(userName);
                media.setUserAvatarPath(userAvatarPath);
                media.setBgmPath(bgmPath);
                media.setCoverImagePath(coverImagePath);
                media.setType(dbType);
                media.setVideo(isVideo);
                media.setFavorite(isFavorite);
                media.setMediaData(mediaData);
                media.setImageTotal(imageTotal);
                media.setSortBy(sortBy);
                medias.add(media);
            }
            cursor.close();
            return medias;
        } catch (SQLException e) {
            Logger.log(e.getMessage());
        }
        return medias;
    }


    /**
     * Rewrites every data column of the video row with this id and refreshes updated_time.
     * created_time is left alone, so the row keeps its place in queryVideoList. The count from
     * update is ignored, so a missing id still gives true. A null file_name breaks the not null
     * constraint, which surfaces as an SQLException and gives false.
     */
    public boolean updateVideo(VideoFile video) {
        try {
            ContentValues values = new ContentValues();
            values.put("file_name", video.getFileName());
            values.put("file_path", video.getFilePath());
            values.put("file_size", video.getFileSize());
            values.put("thumbnail_path", video.getThumbnailPath());
            values.put("upload_time", video.getUploadTime());
            values.put("duration", video.getVideoDuration());
            values.put("user_id", video.getUserId());
            values.put("user_name", video.getUserName());
            values.put("user_avatar_path", video.getUserAvatarPath());
            values.put("short_url", video.getShortUrl());
            values.put("bgm_path", video.getBgmPath());
            values.put("cover_image_path", video.getCoverImagePath());
            values.put("updated_time", System.currentTimeMillis());
            // The id is passed as text; the integer affinity of the id column makes SQLite compare
            // it as a number, so "5" matches id 5.
            String[] whereArgs = {"" + video.getId()};
            mDb.update(libVideo, values, "id=?", whereArgs);
            return true;
        } catch (SQLException e) {
            return false;
        }
    }


    /**
     * Media-table version of updateVideo that also writes type, the flags as 1 or 0, media_data
     * and sort_by from the object. created_time is untouched, so the row's position in
     * queryVideoList2 stays the same even when sort_by changes.
     */
    public boolean updateVideo2(Media video) {
        try {
            ContentValues values = new ContentValues();
            values.put("file_name", video.getFileName());
            values.put("file_path", video.getFilePath());
            values.put("file_size", video.getFileSize());
            values.put("thumbnail_path", video.getThumbnailPath());
            values.put("upload_time", video.getUploadTime());
            values.put("duration", video.getVideoDuration());
            values.put("user_id", video.getUserId());
            values.put("user_name", video.getUserName());
            values.put("user_avatar_path", video.getUserAvatarPath());
            values.put("short_url", video.getShortUrl());
            values.put("bgm_path", video.getBgmPath());
            values.put("cover_image_path", video.getCoverImagePath());
            values.put("type", video.getType());
            values.put("is_video", video.isVideo() ? 1 : 0);
            values.put("is_favorite", video.isFavorite() ? 1 : 0);
            values.put("media_data", video.getMediaData());
            values.put("sort_by", video.getSortBy());
            values.put("updated_time", System.currentTimeMillis());
            String[] whereArgs = {"" + video.getId()};
            mDb.update(libMedia, values, "id=?", whereArgs);
            return true;
        } catch (SQLException e) {
            return false;
        }
    }

    /**
     * Changes only file_name, file_path and updated_time of the video row with this id; every
     * other column keeps its stored value.
     */
    public boolean updateVideoFilePath(VideoFile video) {
        try {
            ContentValues values = new ContentValues();
            values.put("file_name", video.getFileName());
            values.put("file_path", video.getFilePath());
            values.put("updated_time", System.currentTimeMillis());
            String[] whereArgs = {"" + video.getId()};
            mDb.update(libVideo, values, "id=?", whereArgs);
            return true;
        } catch (SQLException e) {
            return false;
        }
    }

    /**
     * Media-table counterpart of updateVideoFilePath.
     */
    public boolean updateVideoFilePath2(Media video) {
        try {
            ContentValues values = new ContentValues();
            values.put("file_name", video.getFileName());
            values.put("file_path", video.getFilePath());
            values.put("updated_time", System.currentTimeMillis());
            String[] whereArgs = {"" + video.getId()};
            mDb.update(libMedia, values, "id=?", whereArgs);
            return true;
        } catch (SQLException e) {
            return false;
        }
    }

    /**
     * Matches on file path, not id, so every video row with that path gets the same new
     * updated_time; queryVideoByFilePath orders by this column to choose among such rows.
     */
    public boolean updateVideoUpdatedTime(VideoFile video) {
        try {
            ContentValues values = new ContentValues();
            values.put("updated_time", System.currentTimeMillis());
            String[] whereArgs = {video.getFilePath()};
            mDb.update(libVideo, values, "file_path=?", whereArgs);
            return true;
        } catch (SQLException e) {
            return false;
        }
    }


}
