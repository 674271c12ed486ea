/*
 * The playback calls the player screen uses: start, stop, pause, release and reset, a display
 * surface, a data source, asynchronous preparation and a completion listener. Each has a matching
 * method in android.media.MediaPlayer.
 */
package co.quarevio.hometv.player;

import android.media.MediaPlayer;
import android.view.SurfaceHolder;

import java.io.IOException;

/**
 * The player calls the screen makes; android.media.MediaPlayer has them all.
 */
public interface IMediaPlayer {
    void start();

    void stop();

    void pause();

    void release();

    void reset();

    boolean isPlaying();

    void setDisplay(SurfaceHolder holder);

    void setDataSource(String path) throws IOException;

    void prepareAsync();

    void setOnCompletionListener(MediaPlayer.OnCompletionListener listener);
}
