package co.quarevio.hometv.player;

/**
 * Readable text of a playback error code.
 */
public class ErrorDescription {
    public final String description;

    ErrorDescription(String description) {
        this.description = description;
    }
}
