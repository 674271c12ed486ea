/*
 * Android MediaPlayer that also implements IMediaPlayer. It adds overloads that accept
 * MainActivity.DroidPlayerAdapter as the prepared, info and error callback.
 */
package co.quarevio.hometv.player;

import android.media.MediaPlayer;

import co.quarevio.hometv.activity.MainActivity;

/**
 * android.media.MediaPlayer that accepts MainActivity.DroidPlayerAdapter
 * as onPrepared, onInfo and onError callback
 */
public class DroidMediaPlayer extends MediaPlayer implements IMediaPlayer {

    /**
     * The adapter goes straight to the platform setter, so it must implement
     * MediaPlayer.OnPreparedListener. The info and error overloads rely on it implementing those
     * listener interfaces in the same way.
     */
    public void setOnPreparedListener(MainActivity.DroidPlayerAdapter listener) {
        super.setOnPreparedListener(listener);
    }

    public void setOnInfoListener(MainActivity.DroidPlayerAdapter listener) {
        super.setOnInfoListener(listener);
    }

    public void setOnErrorListener(MainActivity.DroidPlayerAdapter listener) {
        super.setOnErrorListener(listener);
    }

    @Override
    public void setOnVideoSizeChangedListener(MediaPlayer.OnVideoSizeChangedListener listener) {
        super.setOnVideoSizeChangedListener(listener);
    }
}
