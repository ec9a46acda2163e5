/*
 * Glide bitmap transformation that circle-crops the image to the requested size. It holds no
 * state, so equals accepts any instance, and both hashCode and the disk cache key come from one
 * constant ID. Because of that, Glide can reuse a cached result across instances.
 */
package com.mobile.ks.downloader.transform;

import android.content.Context;
import android.graphics.Bitmap;

import androidx.annotation.NonNull;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.bumptech.glide.load.resource.bitmap.TransformationUtils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

/**
 * Crops the author's avatar to a circle. It has no settings, so all instances are equal and share
 * one cache key.
 */
public class AvatarTransformation extends BitmapTransformation {
    private static final String ID = "com.mobile.ks.downloader.transform.AvatarTransformation";
    private static final byte[] ID_BYTES = ID.getBytes(StandardCharsets.UTF_8);

    /**
     * The context argument is neither stored nor read.
     */
    public AvatarTransformation(Context context) {
        super();
    }

    @Override
    protected Bitmap transform(@NonNull BitmapPool pool, @NonNull Bitmap toTransform, int outWidth, int outHeight) {
        return TransformationUtils.circleCrop(pool, toTransform, outWidth, outHeight);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof AvatarTransformation;
    }

    @Override
    public int hashCode() {
        return ID.hashCode();
    }

    @Override
    public void updateDiskCacheKey(@NonNull MessageDigest messageDigest) {
        // Must stay in step with equals and hashCode. Changing ID changes the disk cache key, so
        // avatars cached under the old key are no longer found.
        messageDigest.update(ID_BYTES);
    }
}
