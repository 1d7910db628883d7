package com.pelvotia.gamelib;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.VideoView;

/**
 * VideoView that, for a full-screen video, fills the space it is given instead of keeping the
 * video's aspect ratio. A windowed video keeps VideoView's own measuring.
 */
public class BlamVideoView extends VideoView {
    private boolean mIsFullVideo = false;

    public BlamVideoView(Context context) {
        super(context);
    }

    public BlamVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setIsFullVideo(boolean isFullVideo) {
        mIsFullVideo = isFullVideo;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (mIsFullVideo) {
            setMeasuredDimension(getDefaultSize(0, widthMeasureSpec), getDefaultSize(0, heightMeasureSpec));
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
