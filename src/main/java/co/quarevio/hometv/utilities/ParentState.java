package co.quarevio.hometv.utilities;

/**
 * Parental control state of a channel or programme. UNKOWN marks a state not worked out yet.
 */
public enum ParentState {
    VISIBLE,
    LOCKED,
    HIDDEN,
    UNKOWN
}
