package com.pelvotia.gamelib;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One subtitle of a video: its text and when it shows and hides, in seconds from the start of
 * the video. Passed to the players in the "subtitles" extra.
 */
public class VideoSubtitle implements Parcelable {
    public String mText;
    public float mStartTime;
    public float mEndTime;

    public VideoSubtitle(String text, float startTime, float endTime) {
        mText = text;
        mStartTime = startTime;
        mEndTime = endTime;
    }

    public static final Parcelable.Creator<VideoSubtitle> CREATOR = new Parcelable.Creator<VideoSubtitle>() {
        public VideoSubtitle createFromParcel(Parcel in) {
            return new VideoSubtitle(in.readString(), in.readFloat(), in.readFloat());
        }

        public VideoSubtitle[] newArray(int size) {
            return new VideoSubtitle[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mText);
        dest.writeFloat(mStartTime);
        dest.writeFloat(mEndTime);
    }
}
