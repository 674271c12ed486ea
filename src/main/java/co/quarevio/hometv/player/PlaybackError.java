/*
 * Maps the "extra" error codes that MediaPlayer reports to readable text. Each call builds a new
 * ErrorDescription, and any code not listed gives null, so callers must handle a missing
 * description.
 */
package co.quarevio.hometv.player;

import android.media.MediaPlayer;

/**
 * Describes the "extra" codes MediaPlayer passes to OnErrorListener.
 */
public final class PlaybackError {

    /**
     * The private constructor leaves only the static lookup.
     */
    private PlaybackError() {
    }

    /**
     * @return the description, or null for an unknown code.
     */
    public static ErrorDescription getDescription(int extra) {
        switch (extra) {
            case MediaPlayer.MEDIA_ERROR_IO:
                return new ErrorDescription("File or network related operation error");
            case MediaPlayer.MEDIA_ERROR_MALFORMED:
                return new ErrorDescription("Bitstream is not conforming to the coding standard");
            case MediaPlayer.MEDIA_ERROR_UNSUPPORTED:
                return new ErrorDescription("Bitstream conforms to the standard but is not supported");
            case MediaPlayer.MEDIA_ERROR_TIMED_OUT:
                return new ErrorDescription("Operation timed out");
            // Any other extra value, including 0, has no description.
            default:
                return null;
        }
    }
}
