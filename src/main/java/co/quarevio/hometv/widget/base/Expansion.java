package co.quarevio.hometv.widget.base;

/**
 * States and actions of a widening layout.
 */
public class Expansion {

    public enum State {
        SHRUNK, EXPANDING, EXPANDED, SHRINKING
    }

    public enum Action {
        EXPAND, SHRINK
    }
}
