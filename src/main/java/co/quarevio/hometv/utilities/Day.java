/*
 * Lists the days of the week, each with a localized label and a day number that counts Sunday as 1
 * through Saturday as 7, and finds a day by name, by number or as the next day. Labels come from
 * L10N with a built-in fallback, and lookups that match nothing return MONDAY.
 */
package co.quarevio.hometv.utilities;

import co.quarevio.hometv.L10N;

public enum Day {
    MONDAY      ("culture/lbl_monday",    "Ponedjeljak",   2),
    TUESDAY     ("culture/lbl_tuesday",   "Utorak",        3),
    WEDNESDAY   ("culture/lbl_wednesday", "Srijeda",       4),
    THURSDAY    ("culture/lbl_thursday",  "Četvrtak",      5),
    FRIDAY      ("culture/lbl_friday",    "Petak",         6),
    SATURDAY    ("culture/lbl_saturday",  "Subota",        7),
    SUNDAY      ("culture/lbl_sunday",    "Nedjelja",      1);

    /**
     * Resolved once when the enum loads, whereas today() looks the label up on each call.
     */
    public final static String TODAY = L10N.getTarget("culture/lbl_today", "Danas");

    public static String today() {
        return L10N.getTarget("culture/lbl_today", "Danas");
    }

    private final String localizationPath;
    private final String defaultLabel;
    private final int dayNumber;

    public String label() {
        return L10N.getTarget(this.localizationPath, this.defaultLabel);
    }

    Day(
        String localization,
        String defaultLabel,
        int dayNumber
    ) {
        this.localizationPath = localization;
        this.defaultLabel  = defaultLabel;
        this.dayNumber     = dayNumber;
    }

    /**
     * Matches the constant name without regard to case, so "friday" gives FRIDAY; a null argument
     * throws NullPointerException.
     */
    static public Day byDayString(String dayString) {
        for(Day day : Day.values()) {
            if (dayString.toLowerCase().equals(day.name().toLowerCase())) {
                return day;
            };
        }
        return Day.MONDAY;
    }

    public Day getNextDay() {
        // Wraps in declaration order, so SUNDAY, the last constant, is followed by MONDAY.
        int nextOrdinal = (this.ordinal() + 1) % Day.values().length;
        return Day.values()[nextOrdinal];
    }

    /**
     * 1 gives SUNDAY and 7 gives SATURDAY; any number outside 1 to 7 gives MONDAY.
     */
    static public Day byDayNumber(int dayNumber) {
        for(Day day : Day.values()) {
            if (day.getDayNumber() == dayNumber) {
                return day;
            }
        }
        return Day.MONDAY;
    }

    public int getDayNumber() {
        return this.dayNumber;
    }
}
