/*
 * Feeds a RecyclerView-based pager with one page per album item, each showing its thumbnail and,
 * for videos, a play icon that opens the file in an external player. Double-tapping a page calls
 * the hosting PhotoActivity's fullScreen.
 */
package com.mobile.ks.downloader.adapter;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.mobile.ks.downloader.R;
import com.mobile.ks.downloader.activity.PhotoActivity;
import com.mobile.ks.downloader.model.Photo;

import com.mobile.ks.downloader.listener.DoubleClickListener;

import java.io.File;

public class PhotoViewPagerAdapter extends RecyclerView.Adapter<PhotoViewPagerAdapter.ViewHolder> {
    private final Photo[] mAlbum;
    private final PhotoActivity albumActivity;

    public PhotoViewPagerAdapter(Context context, Photo[] album) {

        mAlbum = album;
        // The context must be a PhotoActivity, since pages call back into it; any other context
        // fails this cast.
        albumActivity = (PhotoActivity) context;
    }

    @Override
    public int getItemCount() {
        return mAlbum.length;
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, int i) {
        viewHolder.albumImage.setImageBitmap(mAlbum[i].getThumbnailBitmap());
        viewHolder.videoIcon.setVisibility(mAlbum[i].isVideo() ? View.VISIBLE : View.GONE);
        viewHolder.videoIcon.setOnClickListener(v->{
            // The position is read when the icon is tapped rather than captured at bind time, so
            // it stays correct after items move.
            int position = viewHolder.getAdapterPosition();
            if(mAlbum[position].isVideo()) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                Uri fileUri;
                File file = new File(mAlbum[position].getFilePath());
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    fileUri = FileProvider.getUriForFile(albumActivity, albumActivity.getPackageName() + ".fileprovider", file);
                } else {
                    fileUri = Uri.fromFile(file);
                }
                intent.setDataAndType(fileUri, "video/*");
                albumActivity.startActivity(intent);

            }
        });
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.adapter_photo_viewpager, viewGroup, false);
        // The listener is attached once per created view, so recycled pages keep it without being
        // rebound.
        v.setOnClickListener(new DoubleClickListener() {

            @Override
            public void onDoubleClick(View view) {
                albumActivity.fullScreen();
            }
        });
        return new ViewHolder(v);
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {

        private final ImageView albumImage;
        private final ImageView videoIcon;

        public ViewHolder(View view) {
            super(view);
            albumImage = view.findViewById(R.id.photo_image);
            videoIcon = view.findViewById(R.id.photo_is_video);
        }

    }

}
