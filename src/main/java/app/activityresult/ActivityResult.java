/*
 * Immutable pair of an activity's result code and optional data intent that can be written to a
 * Parcel, so a result can be held in a Bundle and rebuilt later through CREATOR.
 */
package app.activityresult;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * Container for an activity's result code and data intent.
 */
@SuppressLint("BanParcelableUsage")
public final class ActivityResult implements Parcelable {

    public final int resultCode;

    public final Intent data;

    public ActivityResult(int resultCode, Intent data) {
        this.resultCode = resultCode;
        this.data = data;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them: the result code, then a 0/1
     * presence flag, then the intent only when the flag is 1.
     */
    public ActivityResult(Parcel in) {
        resultCode = in.readInt();
        data = in.readInt() == 0 ? null : Intent.CREATOR.createFromParcel(in);
    }

    /**
     * Android looks up this public static field by name when rebuilding the object from a Parcel.
     */
    public static final Creator<ActivityResult> CREATOR =
            new Creator<ActivityResult>() {
                public ActivityResult createFromParcel(Parcel source) {
                    return new ActivityResult(source);
                }

                public ActivityResult[] newArray(int size) {
                    return new ActivityResult[size];
                }
            };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(resultCode);
        // A presence flag comes first because the Intent's own parcel form cannot encode null.
        dest.writeInt(data == null ? 0 : 1);
        if (data != null) {
            data.writeToParcel(dest, flags);
        }
    }

    @Override
    public String toString() {
        // Uses the constants' names where they match, so -1 prints as RESULT_OK and 0 as
        // RESULT_CANCELED; any other code, for example 5, prints as the bare number.
        return "ActivityResult{"
                + "resultCode="
                + (resultCode == Activity.RESULT_OK
                ? "RESULT_OK"
                : (resultCode == Activity.RESULT_CANCELED ? "RESULT_CANCELED" : resultCode))
                + ", data="
                + data
                + '}';
    }
}
