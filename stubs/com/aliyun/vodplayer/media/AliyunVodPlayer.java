/*
 * Stand-in for Aliyun's VOD player, which no registry serves: a renderer, not rebuilt. It decodes nothing and
 * shows nothing on the surface, but keeps its state honestly: prepare answers prepared (an error without vid or
 * auth), the position runs at the play speed while started, seeks answer seek complete, and a video that reaches
 * its end answers completion; all on the main thread. A stopped player starts again only once prepared anew;
 * release drops what is pending. Having no stream to read, a video lasts videoLength ms.
 */
package com.aliyun.vodplayer.media;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.Surface;

public class AliyunVodPlayer implements IAliyunVodPlayer {

    public static long videoLength = 60000;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private OnPreparedListener onPreparedListener;
    private OnErrorListener onErrorListener;
    private OnSeekCompleteListener onSeekCompleteListener;
    private OnCompletionListener onCompletionListener;
    private PlayerState state = PlayerState.Idle;
    private String quality;
    private float speed = 1;
    private long position;
    private long startedAt;

    private final Runnable complete = new Runnable() {
        @Override
        public void run() {
            position = videoLength;
            state = PlayerState.Completed;
            if (onCompletionListener != null)
                onCompletionListener.onCompletion();
        }
    };

    public AliyunVodPlayer(Context context) {
    }

    public void setOnPreparedListener(OnPreparedListener listener) {
        onPreparedListener = listener;
    }

    public void setOnErrorListener(OnErrorListener listener) {
        onErrorListener = listener;
    }

    public void setOnSeekCompleteListener(OnSeekCompleteListener listener) {
        onSeekCompleteListener = listener;
    }

    public void setOnCompletionListener(OnCompletionListener listener) {
        onCompletionListener = listener;
    }

    public void setUiPlayer(boolean uiPlayer) {
    }

    public void setSurface(Surface surface) {
    }

    public void prepareAsync(final AliyunPlayAuth auth) {
        handler.removeCallbacks(complete);
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (TextUtils.isEmpty(auth.vid) || TextUtils.isEmpty(auth.playAuth)) {
                    state = PlayerState.Error;
                    if (onErrorListener != null)
                        onErrorListener.onError(-1, 0, "no vid or play auth");
                    return;
                }
                quality = auth.quality;
                position = 0;
                state = PlayerState.Prepared;
                if (onPreparedListener != null)
                    onPreparedListener.onPrepared();
            }
        });
    }

    public void start() {
        if (state == PlayerState.Idle || state == PlayerState.Error || state == PlayerState.Started
                || state == PlayerState.Stopped)
            return;
        if (state == PlayerState.Completed)
            position = 0;
        run();
    }

    public void resume() {
        if (state == PlayerState.Paused)
            run();
    }

    public void pause() {
        if (state == PlayerState.Started) {
            hold();
            state = PlayerState.Paused;
        }
    }

    public void stop() {
        if (state != PlayerState.Idle && state != PlayerState.Error) {
            hold();
            state = PlayerState.Stopped;
        }
    }

    public void release() {
        handler.removeCallbacksAndMessages(null);
        state = PlayerState.Idle;
    }

    public void seekTo(long ms) {
        position = Math.max(0, Math.min(ms, videoLength));
        if (state == PlayerState.Started)
            run();
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (onSeekCompleteListener != null)
                    onSeekCompleteListener.onSeekComplete();
            }
        });
    }

    public void setPlaySpeed(float speed) {
        boolean started = state == PlayerState.Started;
        hold();
        this.speed = speed;
        if (started)
            run();
    }

    /**
     * Only records the name for getCurrentQuality; no stream is switched and no listener is
     * called, whereas Aliyun's player reloads the video at the new quality.
     */
    public void changeQuality(String quality) {
        this.quality = quality;
    }

    public long getCurrentPosition() {
        if (state != PlayerState.Started)
            return position;
        return Math.min(videoLength, position + (long) ((SystemClock.uptimeMillis() - startedAt) * speed));
    }

    public long getDuration() {
        return state == PlayerState.Idle || state == PlayerState.Error ? 0 : videoLength;
    }

    public PlayerState getPlayerState() {
        return state;
    }

    public float getPlaySpeed() {
        return speed;
    }

    public String getCurrentQuality() {
        return quality;
    }

    // Runs from the position held, and answers completion at the end
    private void run() {
        handler.removeCallbacks(complete);
        startedAt = SystemClock.uptimeMillis();
        state = PlayerState.Started;
        handler.postDelayed(complete, (long) ((videoLength - position) / speed));
    }

    private void hold() {
        position = getCurrentPosition();
        handler.removeCallbacks(complete);
    }
}
