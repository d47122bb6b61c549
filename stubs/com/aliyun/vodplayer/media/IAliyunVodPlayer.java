/* Stand-in for Aliyun's VOD player (not served): its listeners and states. */
package com.aliyun.vodplayer.media;

public interface IAliyunVodPlayer {

    enum PlayerState {Idle, Prepared, Started, Paused, Stopped, Completed, Error}

    interface OnPreparedListener {
        void onPrepared();
    }

    interface OnErrorListener {
        void onError(int what, int extra, String msg);
    }

    interface OnSeekCompleteListener {
        void onSeekComplete();
    }

    interface OnCompletionListener {
        void onCompletion();
    }
}
