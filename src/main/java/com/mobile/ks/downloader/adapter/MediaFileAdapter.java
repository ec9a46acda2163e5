/*
 * Backs a list of downloaded entries, each either a single video or an album of images described
 * by JSON media data, and holds the actions its per-row menu triggers: copy link, share, rename,
 * delete one, delete all, and save to the gallery. getView fills each recycled row and wires the
 * overflow icon to an options dialog whose listener calls back into these public methods. The
 * delete and rename dialogs change files on disk, the database helper and mList together, then
 * call notifyDataSetChanged. saveFile copies files on a background thread and hands each result to
 * a main-looper Handler, which reports to the hosting activity.
 */
package com.mobile.ks.downloader.adapter;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.mobile.ks.downloader.R;
import com.mobile.ks.downloader.activity.DownloadedVideoActivity;
import com.mobile.ks.downloader.activity.PhotoActivity;
import com.mobile.ks.downloader.model.Media;
import com.mobile.ks.downloader.util.ClipBoardUtil;
import com.mobile.ks.downloader.util.DatabaseUtil;
import com.mobile.ks.downloader.util.HttpUtil;
import com.mobile.ks.downloader.util.ImageUtil;
import com.mobile.ks.downloader.util.Logger;
import com.mobile.ks.downloader.util.MD5;
import com.mobile.ks.downloader.util.SystemUtil;

import com.mobile.ks.downloader.listener.DeleteAllCancelListener;
import com.mobile.ks.downloader.listener.DeleteFileCancelListener;
import com.mobile.ks.downloader.listener.MediaItemMenuListener;
import com.mobile.ks.downloader.listener.RenameCancelListener;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MediaFileAdapter extends ArrayAdapter<Media> {

    /**
     * Characters stripped from saved file names: backslash and slash, colon, asterisk, question
     * mark, double quote, angle brackets, pipe, hash, at sign, newline and tab.
     */
    private static final Pattern filePattern = Pattern.compile("[\\\\/:*?\"<>|#@\n\t]");
    private final Context mContext;
    private final Calendar cal;
    private final SimpleDateFormat formatter;
    /**
     * This is the same List object the ArrayAdapter was built on, so changes made through it alter
     * what the adapter shows once notifyDataSetChanged is called.
     */
    public List<Media> mList;
    /**
     * Video download folder, a fixed subfolder of the app's external movies directory;
     * deleteAllFile empties it.
     */
    private String downloadDir;

    public MediaFileAdapter(Context context, int resource, List<Media> list) {
        super(context, resource, list);
        mList = list;
        mContext = context;

        cal = Calendar.getInstance(Locale.getDefault());
        // mFormatType is a static compile-time constant, so it already holds its value here even
        // though it is declared further down; dates render as year/month/day.
        formatter = new SimpleDateFormat(mFormatType, Locale.getDefault());
        downloadDir = context.getExternalFilesDir(Environment.DIRECTORY_MOVIES).getAbsolutePath() + "/kuaishou";
    }

    /**
     * Runs on the main thread, so the background save thread posts its results here instead of
     * touching the activity directly. For a video, arg1 and arg2 keep their obtained default of
     * zero, so the check below passes at once; for an album, arg1 is the page number and arg2 the
     * total, so only page 3 of 3 reports success.
     */
    private final Handler looperHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // The what -1 message posted on a JSON error carries an empty path, so it is reported
            // as a failure below.
            if (msg.what == 0 || msg.what == -1) {

                String newFilePath = msg.obj.toString();
                int resultCode = 0;
                // Requires the adapter's Context to be a DownloadedVideoActivity; any other host
                // fails with a ClassCastException here.
                DownloadedVideoActivity activity = (DownloadedVideoActivity) mContext;
                File f = new File(newFilePath);

                Logger.log("newFilePath====" + newFilePath);

                // A missing file reports failure at once, even in the middle of an album, while an
                // existing file waits for the last page.
                if (f.exists()) {
                    // for albums, only report once the last image has been saved
                    if (msg.arg1 != msg.arg2) return;
                } else {
                    resultCode = -1;
                }
                activity.saveVideoFinished(resultCode);
            }
        }
    };

    /**
     * An empty short URL only shows a toast; any other value is put on the clipboard before the
     * success toast.
     */
    public final void copyLink(Media media) {
        String shortUrl = media.getShortUrl();
        if (!"".equals(shortUrl)) {
            ClipBoardUtil.copyText(mContext, shortUrl);
            Toast.makeText(mContext, mContext.getString(R.string.clipboard_copy_is_successful), Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(mContext, mContext.getString(R.string.clipboard_url_is_empty), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Asks for confirmation, then removes the top-level entries in the video folder and in the
     * app's external pictures and DCIM directories, clears all rows through the database helper
     * and empties the list.
     */
    public final void deleteAllFile() {
        View v = LayoutInflater.from(mContext).inflate(R.layout.dialog_delete_item, null, false);
        TextView delItem = v.findViewById(R.id.del_item);

        TextView dialogTitle = v.findViewById(R.id.del_title);
        dialogTitle.setText(R.string.delete_all_file);

        delItem.setText(mContext.getString(R.string.ask_delete_all_file));
        final Dialog dialog = new Dialog(mContext, R.style.dialogRound);
        dialog.setContentView(v);
        Button cancelButton = v.findViewById(R.id.del_cancel);
        cancelButton.setOnClickListener(new DeleteAllCancelListener(dialog));
        Button confirmButton = v.findViewById(R.id.del_confirm);
        confirmButton.setText(mContext.getString(R.string.button_delete_all));
        confirmButton.setOnClickListener(view -> {
            File f = new File(downloadDir);
            if (f.isDirectory()) {
                File[] files = f.listFiles();
                // File.delete removes only files and empty folders, so non-empty subfolders stay;
                // a failed delete is skipped without logging.
                for (File value: files) {
                    if (value.delete()) Logger.log("delete video===" + value.getAbsolutePath());
                }
            }

            String albumPath = mContext.getExternalFilesDir(Environment.DIRECTORY_PICTURES).getAbsolutePath();

            f = new File(albumPath);
            if (f.isDirectory()) {
                File[] files = f.listFiles();
                for (File value : files) {
                    if (value.delete()) Logger.log("delete image===" + value.getAbsolutePath());
                }
            }

            albumPath = mContext.getExternalFilesDir(Environment.DIRECTORY_DCIM).getAbsolutePath();
            f = new File(albumPath);
            if (f.isDirectory()) {
                File[] files = f.listFiles();
                for (File value : files) {
                    if (value.delete()) Logger.log("delete DIRECTORY_DCIM image===" + value.getAbsolutePath());
                }
            }

            DatabaseUtil.getInstance(mContext).delAllVideoItems2();

            // Clearing mList also empties the adapter, since both refer to the same list object.
            mList.clear();
            notifyDataSetChanged();
            dialog.dismiss();
        });
        dialog.show();
    }

    /**
     * Confirms, then removes one entry's files, its database row and its list item.
     */
    public final void deleteFile(Media media) {
        final View v = LayoutInflater.from(mContext).inflate(R.layout.dialog_delete_item, null, false);
        TextView delItem = v.findViewById(R.id.del_item);

        TextView dialogTitle = v.findViewById(R.id.del_title);
        dialogTitle.setText(R.string.delete_file);

        delItem.setText(String.format(mContext.getString(R.string.ask_delete_file), media.getFileName()));

        final Dialog dialog = new Dialog(mContext, R.style.dialogRound);
        dialog.setContentView(v);
        Button cancelButton = v.findViewById(R.id.del_cancel);
        cancelButton.setOnClickListener(new DeleteFileCancelListener(dialog));
        Button confirmButton = v.findViewById(R.id.del_confirm);
        confirmButton.setOnClickListener(view -> {
            File f;
            String albumPath;
            String mediaData = media.getMediaData();
            File file = new File(media.getFilePath());
            // A video, or an entry with no JSON media data, is a single file at getFilePath; its
            // thumbnail sits in the pictures directory, named after the MD5 of that path plus
            // .jpg.
            if (media.isVideo() || "".equals(mediaData)) {
                if (file.exists()) {
                    if (file.delete()) Logger.log("delete single video...");
                }
                albumPath = mContext.getExternalFilesDir(Environment.DIRECTORY_PICTURES).getAbsolutePath() + "/" + MD5.md5(media.getFilePath()) + ".jpg";
                file = new File(albumPath);
                if (file.exists()) {
                    if (file.delete()) Logger.log("delete video thumbnail...");
                }
            } else {
                // An album lists each image under media_list with its own file_path; every listed
                // file is deleted, then the album thumbnail keyed by the entry's own file path.
                try {
                    JSONObject jsonObject = new JSONObject(media.getMediaData());
                    JSONArray mediaList = jsonObject.getJSONArray("media_list");
                    int total = mediaList.length();
                    Logger.log("file.getMediaData()====" + media.getMediaData());
                    for (int j = 0; j < total; ++j) {
                        JSONObject mediaItem = mediaList.getJSONObject(j);
                        String pathName = mediaItem.getString("file_path");
                        f = new File(pathName);
                        if (f.exists()) {
                            if (f.delete()) Logger.log("delete file===" + pathName);
                        }
                    }
                    albumPath = mContext.getExternalFilesDir(Environment.DIRECTORY_PICTURES).getAbsolutePath() + "/" + MD5.md5(media.getFilePath()) + ".jpg";
                    f = new File(albumPath);
                    if (f.exists()) {
                        if (f.delete()) Logger.log("delete image thumbnail...");
                    }
                } catch (JSONException e) {
                    // On malformed JSON the images stay on disk, yet the entry below is still
                    // removed from the list and the database.
                    e.printStackTrace();
                }
            }
            mList.remove(media);
            DatabaseUtil.getInstance(mContext).delVideoItem2(media);
            notifyDataSetChanged();
            dialog.dismiss();
        });
        dialog.show();
    }

    /**
     * Returns null for null and otherwise strips every character matched by filePattern, so
     * "a/b:c?" becomes "abc".
     */
    public static String fileNameFilter(String fileName) {
        if (fileName == null) return null;
        return filePattern.matcher(fileName).replaceAll("");
    }

    /**
     * Splits milliseconds into whole hours, minutes and seconds, dropping the hour part when it is
     * zero: 3725000 gives 3725 s, so "01:02:05", while 125000 gives "02:05".
     */
    private String formatDuration(long ms) {
        int totalSeconds = (int) (ms / 1000);
        int seconds = totalSeconds % 60;
        int minutes = (totalSeconds / 60) % 60;
        int hours = totalSeconds / 3600;

        if (hours > 0) {
            return String.format(Locale.getDefault(), "%02d:%02d:%02d", hours, minutes, seconds);
        } else {
            return String.format(Locale.getDefault(), "%02d:%02d", minutes, seconds);
        }
    }

    /**
     * Uses the platform's locale-aware size text, with units such as kB or MB chosen by the size.
     */
    private String formatSize(long size) {
        return Formatter.formatFileSize(mContext, size);
    }

    /**
     * Reuses the single Calendar and date formatter fields; the calendar is reset from the given
     * millisecond time on each call.
     */
    private String formatTime(long time) {
        cal.setTimeInMillis(time);
        return formatter.format(cal.getTime());
    }

    private static final String mFormatType = "yyyy/MM/dd";

    /**
     * Shows an edit box prefilled with the current name, all selected; confirming an unchanged
     * name just closes the dialog. Only the name held by the Media object and passed to the
     * database helper changes here; this method renames no file on disk.
     */
    public final void rename(Media media) {
        View v = LayoutInflater.from(mContext).inflate(R.layout.dialog_rename_item, null, false);
        EditText renameItem = v.findViewById(R.id.rename_item);
        renameItem.setText(media.getFileName());
        renameItem.selectAll();

        TextView dialogTitle = v.findViewById(R.id.rename_title);
        dialogTitle.setText(R.string.rename_file);

        Dialog dialog = new Dialog(mContext, R.style.dialogRound);
        dialog.setContentView(v);
        TextView cancelButton = v.findViewById(R.id.rename_cancel);
        cancelButton.setOnClickListener(new RenameCancelListener(dialog));
        TextView confirmButton = v.findViewById(R.id.rename_confirm);
        confirmButton.setOnClickListener(view -> {
            // The position is looked up when the button is pressed, so it reflects any list
            // changes made while the dialog was open.
            int position = getPosition(media);
            String newFileName = renameItem.getText().toString();
            if (!newFileName.equals(media.getFileName())) {
                media.setFileName(newFileName);
                DatabaseUtil.getInstance(mContext).updateVideoFilePath2(media);
                mList.set(position, media);
                notifyDataSetChanged();
            }
            dialog.dismiss();
        });
        dialog.show();
    }

    /**
     * Tells the activity a save has started, then copies the entry's files to the location given
     * by ImageUtil on a new thread; every result goes through looperHandler. The context must be a
     * DownloadedVideoActivity.
     */
    public final void saveFile(final Media file) {

        ((DownloadedVideoActivity)mContext).savingVideo();

        new Thread(new Runnable() {
            @Override
            public void run() {
                Message msg;
                String jsonData = file.getMediaData();
                String rootPath = "";
                // A single video is saved under its filtered name, cut to 80 characters, plus
                // .mp4; when that name already exists under the root path, a number from
                // HttpUtil.getNum(100, 999) is appended, for example clip_123.mp4.
                if (file.isVideo() || "".equals(jsonData)) {
                    String title, currFileName;

                    title = fileNameFilter(file.getFileName());
                    if (title.length() >= 80) title = title.substring(0, 80);
                    currFileName = title + ".mp4";
                    File f = new File(ImageUtil.getRootPath() + "/" + currFileName);
                    if (f.exists())
                        currFileName = title + "_" + HttpUtil.getNum(100,999) + ".mp4";
                    msg = looperHandler.obtainMessage();
                    ImageUtil.saveFileToAlbum(mContext, file.getFilePath(), currFileName);
                    msg.what = 0;
                    // The message carries the full target path so the handler can check that the
                    // copy exists.
                    rootPath = ImageUtil.getRootPath() + "/" + currFileName;
                    msg.obj = rootPath;
                    looperHandler.sendMessage(msg);
                } else {
                    try {
                        JSONObject jsonObject = new JSONObject(file.getMediaData());
                        // total comes from the JSON rather than from the length of media_list, and
                        // the handler reports only when a page number equals it.
                        int total = jsonObject.getInt("total");
                        JSONArray mediaList = jsonObject.getJSONArray("media_list");
                        int j, page;
                        String currFileName, title;
                        page = mediaList.length();
                        Logger.log("file.getMediaData()====" + file.getMediaData());
                        // Taken once before the loop, so every page of an album with an empty name
                        // shares the same timestamp prefix.
                        long currTimeMillis = System.currentTimeMillis();
                        for (j = 0; j < page; ++j) {
                            msg = looperHandler.obtainMessage();
                            JSONObject mediaItem = mediaList.getJSONObject(j);
                            String pathName = mediaItem.getString("file_path");
                            title = fileNameFilter(file.getFileName());
                            if(title.length() > 80) title = title.substring(0, 80);
                            if("".equals(title)) title = SystemUtil.formatDatetime(currTimeMillis);
                            // Pages are numbered from 1, as trip_1.jpg, trip_2.jpg, and each page
                            // sends its own message.
                            currFileName = title + "_" + (j + 1) + ".jpg";
                            ImageUtil.saveFileToAlbum(mContext, pathName, currFileName);
                            msg.what = 0;
                            msg.arg1 = j + 1;
                            msg.arg2 = total;
                            msg.obj = ImageUtil.getRootPath() + "/" + currFileName;
                            looperHandler.sendMessage(msg);
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                        // A single failure message is sent with rootPath, still empty in this
                        // branch, so the activity is still told the save ended.
                        msg = looperHandler.obtainMessage();
                        msg.what = -1;
                        msg.arg1 = -1;
                        msg.arg2 = 0;
                        msg.obj = rootPath;
                        looperHandler.sendMessage(msg);
                    }
                }
            }
        }).start();
    }

    /**
     * Videos go to the system share helper; albums instead open PhotoActivity with the raw JSON
     * media data as the mediaData extra.
     */
    public final void share(Media media) {
        if (media.isVideo()) {
            SystemUtil.shareVideoFile(mContext, "Share...", media.getFilePath(), media.getFileName());
        } else {
            Intent intent = new Intent(mContext, PhotoActivity.class);
            intent.putExtra("mediaData", media.getMediaData());
            mContext.startActivity(intent);
        }
    }

    /**
     * Reuses convertView and its tagged ViewHolder when one is given, inflating the layout and
     * looking up views only for new rows.
     */
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = LayoutInflater.from(getContext())
                    .inflate(R.layout.adapter_video_file, parent, false);
            holder.fileThumbnail = convertView.findViewById(R.id.file_thumbnail);
            holder.fileName = convertView.findViewById(R.id.file_name);
            holder.fileSize = convertView.findViewById(R.id.file_size);
            holder.uploadTime = convertView.findViewById(R.id.file_time);
            holder.more = convertView.findViewById(R.id.file_view);
            holder.more.setColorFilter(mContext.getResources().getColor(R.color.colorBackground));
            holder.userAvatar = convertView.findViewById(R.id.user_avatar);
            holder.userName = convertView.findViewById(R.id.user_name);
            holder.videoDuration = convertView.findViewById(R.id.video_duration);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        final Media file = getItem(position);
        // The listener is replaced on every bind because recycled rows move between positions; the
        // item is read again at click time and passed, with this adapter, to the menu listener
        // that runs the chosen action.
        holder.more.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                final Media file = getItem(position);
                AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                builder.setItems(mContext.getResources().getStringArray(R.array.opt_menu), new MediaItemMenuListener(MediaFileAdapter.this, file));

                builder.show();
            }
        });

        if (null != file) {
            holder.fileThumbnail.setImageBitmap(file.getThumbnail());
            holder.fileName.setText(file.getFileName());
            holder.fileSize.setText(formatSize(file.getFileSize()));
            holder.uploadTime.setText(formatTime(file.getUploadTime()));
            if (null != file.getUserAvatar()) {
                holder.userAvatar.setImageBitmap(file.getUserAvatar());
                holder.userAvatar.setVisibility(View.VISIBLE);
            } else {
                holder.userAvatar.setVisibility(View.GONE);
            }
            String name = file.getUserName();
            String userId = file.getUserId();
            String ownerName = name;
            // With a non-empty id the owner reads as "name @id", for example "Ann @a12"; otherwise
            // it shows just the name.
            if (null != userId && !"".equals(userId)) {
                ownerName = name + " @" + userId;
            }
            holder.userName.setText(ownerName);
            // Videos show their length and size; albums reuse the duration field for their image
            // count and blank the size.
            if (file.isVideo()) {
                holder.videoDuration.setText(formatDuration(file.getVideoDuration()));
                holder.fileSize.setText(formatSize(file.getFileSize()));
            } else {
                holder.videoDuration.setText(String.valueOf(file.getImageTotal()));
                holder.fileSize.setText("");
            }
        }

        return convertView;
    }

    /**
     * Caches a row's child views so getView avoids repeated findViewById calls; the private
     * constructor lets only the adapter create one.
     */
    public static class ViewHolder {

        public TextView videoDuration;
        public ImageView fileThumbnail;
        public TextView fileName;
        public TextView fileSize;
        public TextView uploadTime;
        public ImageView more;
        public TextView userName;
        public ImageView userAvatar;

        private ViewHolder() {}

    }
}
