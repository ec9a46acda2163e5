/*
 * Shows downloaded videos as list rows and runs the per-video actions offered from each row's
 * menu. getView binds each VideoFile's thumbnail, name, size, date, uploader and duration into
 * recycled rows, and the "more" icon opens a menu whose listener receives this adapter and the
 * clicked video. Deleting and renaming keep three things in step: the video file on disk, its
 * thumbnail (named by the MD5 of the video path), and the database record. The in-memory mList is
 * then updated and notifyDataSetChanged is called. Saving to the album runs on a worker thread and
 * reports back through a main-looper Handler to DownloadedVideoActivity, so the Context passed in
 * must be that activity.
 */
package com.mobile.ks.downloader.adapter;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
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
import com.mobile.ks.downloader.model.VideoFile;
import com.mobile.ks.downloader.util.ClipBoardUtil;
import com.mobile.ks.downloader.util.DatabaseUtil;
import com.mobile.ks.downloader.util.HttpUtil;
import com.mobile.ks.downloader.util.ImageUtil;
import com.mobile.ks.downloader.util.Logger;
import com.mobile.ks.downloader.util.MD5;

import com.mobile.ks.downloader.listener.DeleteFileCancelListener;
import com.mobile.ks.downloader.listener.DeleteAllCancelListener;
import com.mobile.ks.downloader.listener.ItemMenuListener;
import com.mobile.ks.downloader.listener.RenameCancelListener;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class VideoFileAdapter extends ArrayAdapter<VideoFile> {
    /**
     * Cast to DownloadedVideoActivity in the handler and in saveFile, so a context of any other
     * type fails at those casts.
     */
    public final Context mContext;
    /**
     * Reused by every formatTime call, which only runs from getView on the UI thread.
     */
    private final Calendar cal;
    private final SimpleDateFormat formatter;

    /**
     * App-specific Movies directory plus a fixed subfolder; rename writes new file names here and
     * deleteAllFile empties it.
     */
    private String downloadDir;

    /**
     * Bound to the main looper so saveVideoFinished runs on the UI thread even though saveFile
     * sends the message from a worker thread.
     */
    private final Handler looperHandler = new Handler(Looper.getMainLooper()){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // saveFile sends only code 0; obj carries the album path it expects the copy to have.
            if(msg.what == 0) {
                String savePath = msg.obj.toString();
                File file = new File(savePath);
                // Success is judged only by whether a file exists at that path after the save call
                // returned: 0 when present, -1 otherwise.
                boolean isSaveSuccess = file.exists();

                ((DownloadedVideoActivity)mContext).saveVideoFinished(isSaveSuccess ? 0 : -1);
            }
        }
    };

    public List<VideoFile> mList;

    /**
     * Year, month and day, zero-padded and separated by slashes.
     */
    private static final String mFormatType = "yyyy/MM/dd";
    public VideoFileAdapter(Context context, int textViewResourceId, List<VideoFile> objects) {
        super(context, textViewResourceId, objects);
        this.mList = objects;
        mContext = context;
        cal = Calendar.getInstance(Locale.getDefault());
        formatter = new SimpleDateFormat(mFormatType, Locale.getDefault());

        downloadDir = mContext.getExternalFilesDir(Environment.DIRECTORY_MOVIES).getAbsolutePath() + "/kuaishou";
    }

    /**
     * Holds the row's child views so findViewById runs once per inflated row, not on every bind;
     * it is stored as the row's tag.
     */
    public static class ViewHolder {
        public ImageView fileThumbnail, more, userAvatar;
        public TextView fileName, fileSize, uploadTime, userName, videoDuration;

        private ViewHolder() {}
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        // Only a row that is not being recycled is inflated, so the icon tint is applied once here
        // and persists across reuse.
        if (convertView == null) {
            viewHolder = new ViewHolder();
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.adapter_video_file, parent, false);

            viewHolder.fileThumbnail = convertView.findViewById(R.id.file_thumbnail);
            viewHolder.fileName = convertView.findViewById(R.id.file_name);
            viewHolder.fileSize = convertView.findViewById(R.id.file_size);
            viewHolder.uploadTime = convertView.findViewById(R.id.file_time);
            viewHolder.more = convertView.findViewById(R.id.file_view);
            viewHolder.more.setColorFilter(mContext.getResources().getColor(R.color.colorBackground));
            viewHolder.userAvatar = convertView.findViewById(R.id.user_avatar);
            viewHolder.userName = convertView.findViewById(R.id.user_name);
            viewHolder.videoDuration = convertView.findViewById(R.id.video_duration);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        VideoFile videoFile = getItem(position);

        // Re-set on every bind because a recycled row may now show another position; the item is
        // looked up again at click time from the captured position.
        viewHolder.more.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                VideoFile video = getItem(position);
                AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                builder.setItems(mContext.getResources().getStringArray(R.array.opt_menu),
                        new ItemMenuListener(VideoFileAdapter.this, video));
                builder.show();
            }
        });

        if(videoFile != null) {
            viewHolder.fileThumbnail.setImageBitmap(videoFile.getThumbnail());
            viewHolder.fileName.setText(videoFile.getFileName());
            viewHolder.fileSize.setText(formatSize(videoFile.getFileSize()));
            viewHolder.uploadTime.setText(formatTime(videoFile.getUploadTime()));
            // Visibility is set in both branches because a recycled row may still carry GONE from
            // an earlier item without an avatar.
            if(videoFile.getUserAvatar() != null) {
                viewHolder.userAvatar.setImageBitmap(videoFile.getUserAvatar());
                viewHolder.userAvatar.setVisibility(View.VISIBLE);
            } else {
                viewHolder.userAvatar.setVisibility(View.GONE);
            }

            String userName = videoFile.getUserName();
            String userId = videoFile.getUserId();
            // For example, name "abc" with id "123" shows "abc @123"; a null or empty id shows the
            // name alone.
            if(userId != null && !"".equals(userId)) {
                userName = userName + " @" + userId;
            }
            viewHolder.userName.setText(userName);

            viewHolder.videoDuration.setText(formatDuration(videoFile.getVideoDuration()));
        }

        return convertView;
    }

    /**
     * Asks for confirmation first; nothing is removed unless the confirm button is pressed.
     */
    public final void deleteAllFile() {
        View view = LayoutInflater.from(mContext).inflate(R.layout.dialog_delete_item, null, false);

        final TextView delItem = view.findViewById(R.id.del_item);
        TextView delTitle = view.findViewById(R.id.del_title);
        delTitle.setText(R.string.delete_all_file);
        delItem.setText(mContext.getString(R.string.ask_delete_all_file));

        final Dialog dialog = new Dialog(mContext, R.style.dialogRound);
        dialog.setContentView(view);
        Button delCancel = view.findViewById(R.id.del_cancel);
        delCancel.setOnClickListener(new DeleteAllCancelListener(dialog));

        Button delConfirm = view.findViewById(R.id.del_confirm);
        delConfirm.setText(mContext.getString(R.string.button_delete_all));
        delConfirm.setOnClickListener(v -> {
            // Deletes each entry directly inside the download folder; File.delete fails on a
            // non-empty subdirectory, so only files and empty folders go, and only successes are
            // logged.
            File file = new File(downloadDir);
            if(file.isDirectory()) {
                for (File temp : file.listFiles()) {
                    if(temp.delete()) {
                        Logger.log("delete video===" + temp.getAbsolutePath());
                    }
                }
            }

            // The whole Pictures directory is emptied the same way, which removes every thumbnail.
            file = new File(mContext.getExternalFilesDir(Environment.DIRECTORY_PICTURES).getAbsolutePath());
            if(file.isDirectory()) {
                for (File temp : file.listFiles()) {
                    if(temp.delete()) {
                        Logger.log("delete image===" + temp.getAbsolutePath());
                    }
                }
            }
            // Database records and the shown list are cleared only after the disk pass, then the
            // list view is refreshed.
            DatabaseUtil.getInstance(mContext).delAllVideoItems();
            mList.clear();
            notifyDataSetChanged();
            dialog.dismiss();
        });

        dialog.show();
    }

    /**
     * Shows a confirmation with the file name filled into the prompt; confirming removes the
     * video, its record and its thumbnail.
     */
    public final void deleteFile(VideoFile videoFile) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.dialog_delete_item, null, false);

        final TextView delItem = view.findViewById(R.id.del_item);
        TextView delTitle = view.findViewById(R.id.del_title);
        delTitle.setText(R.string.delete_file);
        delItem.setText(String.format(mContext.getString(R.string.ask_delete_file), videoFile.getFileName()));

        final Dialog dialog = new Dialog(mContext, R.style.dialogRound);
        dialog.setContentView(view);
        Button delCancel = view.findViewById(R.id.del_cancel);
        delCancel.setOnClickListener(new DeleteFileCancelListener(dialog));

        Button delConfirm = view.findViewById(R.id.del_confirm);
        delConfirm.setOnClickListener(v -> {
//          删除视频
            File tmpFile = new File(videoFile.getFilePath());
            if(tmpFile.exists()) {
                if(tmpFile.delete()) {
                    Logger.log("delete single video...");
                }
            }
//          删除数据库记录
            DatabaseUtil.getInstance(mContext).delVideoItem(videoFile);

//          删除缩略图
            String imagePath;
            // Must match the naming used when the thumbnail was stored: MD5 of the current video
            // path plus ".jpg", so it is computed from the path as it is now.
            imagePath = mContext.getExternalFilesDir(Environment.DIRECTORY_PICTURES).getAbsolutePath()
                    + "/" + MD5.md5(videoFile.getFilePath()) + ".jpg";
            tmpFile = new File(imagePath);
            if(tmpFile.exists()) {
                if(tmpFile.delete()) {
                    Logger.log("delete thumbnail...");
                }
            }

            // Removes by the VideoFile's equals; the adapter reads the same list it was given, so
            // the row disappears after the notify.
            mList.remove(videoFile);
            notifyDataSetChanged();
            dialog.dismiss();
        });

        dialog.show();
    }

    /**
     * Takes milliseconds. For example 3,725,000 ms gives 3725 s, so 1 hour, 2 minutes, 5 seconds,
     * shown as "01:02:05"; 125,000 ms has no hour and shows "02:05".
     */
    private String formatDuration(long time) {
        int seconds = (int) (time / 1000) % 60;
        int minutes = (int) (time / 1000) / 60 % 60;
        int hour = (int) (time / 1000) / 3600;
        if (hour > 0) {
            return String.format(Locale.getDefault(), "%02d:%02d:%02d", hour, minutes, seconds);
        }
        return String.format(Locale.getDefault(), "%02d:%02d", minutes, seconds);
    }

    private String formatSize(long size) {
        // Uses the platform's localized byte units.
        return Formatter.formatFileSize(mContext, size);
    }

    private String formatTime(long time) {
        cal.setTimeInMillis(time);
        return formatter.format(cal.getTime());
    }

    /**
     * An empty link shows a toast instead of touching the clipboard.
     */
    public final void copyLink(VideoFile videoFile) {
        String shortUrl = videoFile.getShortUrl();
        if(!"".equals(shortUrl)) {
            ClipBoardUtil.copyText(mContext, shortUrl);
            Toast.makeText(mContext,
                    mContext.getString(R.string.clipboard_copy_is_successful), Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(mContext,
                    mContext.getString(R.string.clipboard_url_is_empty), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Opens a dialog with the current name preselected so typing replaces it.
     */
    public final void rename(VideoFile videoFile) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.dialog_rename_item, null, false);
        final EditText renameItem = view.findViewById(R.id.rename_item);
        renameItem.setText(videoFile.getFileName());
        renameItem.selectAll();
        TextView renameTitle = view.findViewById(R.id.rename_title);
        renameTitle.setText(R.string.rename_file);

        final Dialog dialog = new Dialog(mContext, R.style.dialogRound);
        dialog.setContentView(view);

        TextView renameCancel = view.findViewById(R.id.rename_cancel);
        renameCancel.setOnClickListener(new RenameCancelListener(dialog));

        TextView renameConfirm = view.findViewById(R.id.rename_confirm);
        renameConfirm.setOnClickListener(v -> {
            // Looked up before the video's fields change, so the same list slot is updated
            // afterwards.
            int position = getPosition(videoFile);
            String newName = renameItem.getText().toString();
            String originName = videoFile.getFileName();
            // The new name becomes "<name>.mp4" in the download folder, which delete-all clears.
            String newPath = downloadDir + "/" + newName + ".mp4";

            // An unchanged name, a missing source file or a failed renameTo leaves everything as
            // it was; the dialog is dismissed in every case.
            if(!newName.equals(originName)) {
                File file = new File(videoFile.getFilePath());
                if(file.exists()) {
//                  重命名视频文件
                    File newFile = new File(newPath);
                    if(file.renameTo(newFile)) {
                        String imagePath;
//                      重命名缩略图
                        imagePath = mContext.getExternalFilesDir(Environment.DIRECTORY_PICTURES).getAbsolutePath()
                                + "/" + MD5.md5(videoFile.getFilePath()) + ".jpg";
                        file = new File(imagePath);
                        if(file.exists()) {
                            File toFile = new File(mContext.getExternalFilesDir(Environment.DIRECTORY_PICTURES).getAbsolutePath()
                                    + "/" + MD5.md5(newPath) + ".jpg");
                            if(file.renameTo(toFile)) {
                                Logger.log("renameTo thumbnail...");
                            }
                        }

                        // Object and database are changed only after the video file itself was
                        // renamed, so record and disk stay in agreement.
                        videoFile.setFileName(newName);
                        videoFile.setFilePath(newPath);
                        DatabaseUtil.getInstance(mContext).updateVideoFilePath(videoFile);

                        // Sets the same object back at its slot; the notify is what redraws the
                        // row.
                        mList.set(position, videoFile);
                        notifyDataSetChanged();
                    }
                }
            }
            dialog.dismiss();
        });
        dialog.show();
    }

    /**
     * 保存视频到相册
     */
    public final void saveFile(VideoFile videoFile) {
        ((DownloadedVideoActivity) mContext).savingVideo();

        new Thread(new Runnable() {
            @Override
            public void run() {
                String videoName = videoFile.getFileName();
                // Names of 80 characters or more are cut to their first 80, so a 100-character
                // name keeps only its first 80.
                if(videoName.length() >= 80) {
                    videoName = videoName.substring(0, 80);
                }
                String saveName = videoName + ".mp4";

                // When a file with that name already exists in the album folder, a number from
                // HttpUtil.getNum(100, 999) is appended before the extension.
                File targetFile = new File(ImageUtil.getRootPath() + "/" + saveName);
                if(targetFile.exists()) {
                    saveName = videoName + "_" + HttpUtil.getNum(100, 999) + ".mp4";
                }

                // The message is sent only after saveFileToAlbum returns, so the handler's
                // existence check runs after the copy attempt.
                Message message = looperHandler.obtainMessage();
                ImageUtil.saveFileToAlbum(mContext, videoFile.getFilePath(), saveName);
                message.what = 0;
                message.obj = ImageUtil.getRootPath() + "/" + saveName;
                looperHandler.sendMessage(message);
            }
        }).start();
    }

}
