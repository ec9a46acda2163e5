/*
 * Turns a string into the lowercase 32-character hex form of its MD5 digest; null or empty input,
 * or a missing MD5 provider, gives an empty string.
 */
package com.mobile.ks.downloader.util;

import android.text.TextUtils;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5 {
    public static String md5(String mData) {
        String mResultStr = "";
        if (TextUtils.isEmpty(mData)) {
            return mResultStr;
        }
        try {
            MessageDigest mDigest = MessageDigest.getInstance("MD5");
            byte[] mResult = mDigest.digest(mData.getBytes());
            StringBuilder mBuffer = new StringBuilder();
            for (byte b : mResult) {
                // Masking drops sign extension, so the byte -1 becomes 255 and prints as "ff"
                // rather than "ffffffff".
                int temp = b & 0xFF;
                String mNum = Integer.toHexString(temp);
                // Pads single-digit values, so 0x0A becomes "0a"; two characters per byte keeps
                // all 16 digest bytes at 32 characters.
                if (mNum.length() == 1) {
                    mBuffer.append("0");
                }
                mBuffer.append(mNum);
            }
            mResultStr = mBuffer.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return mResultStr;
    }
}
