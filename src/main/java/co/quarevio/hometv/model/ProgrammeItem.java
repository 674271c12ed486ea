/*
 * Extends the programme with EPG list flags, an optional reminder and a parental visibility state
 * that is computed lazily. getParentState returns VISIBLE while a PIN is entered. Otherwise it
 * derives the state from ageRating once and caches it.
 */
package co.quarevio.hometv.model;

import co.quarevio.hometv.JustData;
import co.quarevio.hometv.rest.xml.Reminder;
import co.quarevio.hometv.utilities.ParentState;
import co.quarevio.hometv.utilities.Utilities;

public class ProgrammeItem extends Programme{
    public boolean show;
    public Reminder reminder;
    boolean selected = false;
    public boolean hide = false;
    public boolean hasReminder = false;
    public boolean emptyGenres = true;
    public boolean emptyCredits = true;
    private ParentState parentState = ParentState.UNKOWN;
    public boolean isOld = false;
    /**
     * The PIN check runs before the cache is read, so entering the PIN never overwrites the cached
     * state. Once cached, the state reflects ageRating as it was at the first call made without
     * the PIN.
     */
    public ParentState getParentState() {
        if (JustData.isPinEntered()) {
            return ParentState.VISIBLE;
        } else {
            if (this.parentState != ParentState.UNKOWN) {
                return this.parentState;
            } else {
                this.parentState = Utilities.getStateForRating(this.ageRating);
                return this.parentState;
            }
        }
    }
}
