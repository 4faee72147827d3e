// Stand-in for com.yqritc:android-scalablevideoview's ScalableVideoView (not served by Maven
// Central): a TextureView playing through a MediaPlayer, with only the members the app calls.
package com.yqritc.scalablevideoview;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.Surface;
import android.view.TextureView;

import java.io.IOException;

public class ScalableVideoView extends TextureView implements TextureView.SurfaceTextureListener,
        MediaPlayer.OnVideoSizeChangedListener {

    private MediaPlayer mMediaPlayer;
    private Surface mSurface;
    private ScalableType mScalableType;
    private boolean mPrepared;

    public ScalableVideoView(Context context, AttributeSet attrs) {
        // Unlike the library, this stub does not read the scalableType attribute from attrs, so no
        // scaling applies until setScalableType is called.
        super(context, attrs);
        setSurfaceTextureListener(this);
    }

    /**
     * Resets the player (or makes one) and gives it the video.
     */
    public void setDataSource(Context context, Uri uri) throws IOException {
        if (mMediaPlayer == null) {
            mMediaPlayer = new MediaPlayer();
            mMediaPlayer.setOnVideoSizeChangedListener(this);
            if (mSurface != null) mMediaPlayer.setSurface(mSurface);
        } else {
            mMediaPlayer.reset();
        }
        mPrepared = false;
        mMediaPlayer.setDataSource(context, uri);
    }

    /**
     * Prepares synchronously; the listener is also told once the player is ready.
     */
    public void prepare(MediaPlayer.OnPreparedListener listener) throws IOException, IllegalStateException {
        mMediaPlayer.setOnPreparedListener(listener);
        mMediaPlayer.prepare();
        mPrepared = true;
        scaleVideo();
    }

    public void setScalableType(ScalableType type) {
        mScalableType = type;
        scaleVideo();
    }

    public void start() {
        mMediaPlayer.start();
    }

    public void pause() {
        mMediaPlayer.pause();
    }

    public void seekTo(int msec) {
        mMediaPlayer.seekTo(msec);
    }

    public boolean isPlaying() {
        // Gives false before prepare or after detach here, where the library asks the MediaPlayer
        // directly.
        return mMediaPlayer != null && mPrepared && mMediaPlayer.isPlaying();
    }

    public int getDuration() {
        // Gives 0 until prepared here, where the library returns the MediaPlayer's duration
        // without this check.
        return mPrepared ? mMediaPlayer.getDuration() : 0;
    }

    public int getCurrentPosition() {
        return mPrepared ? mMediaPlayer.getCurrentPosition() : 0;
    }

    private void scaleVideo() {
        int w = getWidth(), h = getHeight();
        if (mMediaPlayer == null || !mPrepared || w == 0 || h == 0) return;
        int vw = mMediaPlayer.getVideoWidth(), vh = mMediaPlayer.getVideoHeight();
        if (vw == 0 || vh == 0) return;
        Matrix matrix = new Matrix();
        if (mScalableType == ScalableType.CENTER_CROP) {
            // The texture is stretched to the view; scale it back to the video's aspect, then up to cover.
            float scale = Math.max(w / (float) vw, h / (float) vh);
            matrix.setScale(scale * vw / w, scale * vh / h, w / 2f, h / 2f);
        }
        setTransform(matrix);
    }

    @Override
    public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
        scaleVideo();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        scaleVideo();
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
        mSurface = new Surface(surfaceTexture);
        if (mMediaPlayer != null) mMediaPlayer.setSurface(mSurface);
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
        if (mMediaPlayer != null) mMediaPlayer.setSurface(null);
        mSurface.release();
        mSurface = null;
        return true;
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (mMediaPlayer != null) {
            mMediaPlayer.release();
            mMediaPlayer = null;
            mPrepared = false;
        }
    }
}
