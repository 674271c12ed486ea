/*
 * Holds one EPG programme's schedule times, texts, image links, rating, category, credits and
 * genres, plus helpers that derive display values from those fields. calculateProgress compares
 * the local clock with start and stop, and setRating turns a "value/range" string into a fraction.
 * The icon and image getters turn stored ids into URLs through FiltersHelper and
 * SpectarRestClient.
 */
package co.quarevio.hometv.model;

import co.quarevio.hometv.epg.FiltersHelper;
import co.quarevio.hometv.rest.SpectarRestClient;
import co.quarevio.hometv.utilities.Utilities;

import java.util.ArrayList;
import java.util.HashMap;

abstract class Programme {
    // tm
    public long start;
    public long stop;
    public int progress;
    public String id;
    public long dbId;

    // texts
    public String title;
    public String subtitle;
    public String description;

    //imageUri
    public String imageUri;
    public String resizableImageUri;

    /**
     * -1 means no rating. setRating only replaces it when the parsed value is above zero.
     */
    public float rating = -1;
    public String ageRating = "";
    public String categoryName;
    public String categoryIcon;
    public int categoryID = -1;

    public ArrayList<String> actors = new ArrayList<String>();
    public ArrayList<String> directors = new ArrayList<String>();
    public ArrayList<String> writers = new ArrayList<String>();
    public HashMap<String, String> credits = new HashMap<String, String>();
    public ArrayList<Integer> genres = new ArrayList<Integer>();

    public int year;
    public ProgrammeType type;
    public co.quarevio.hometv.rest.xml.Channel channel;

    /**
     * Gives the whole percent of the slot that has elapsed, truncated; e.g. start 1000, stop 2000,
     * now 1250 gives 25. Before start or after stop it returns 0 and leaves progress unchanged.
     */
    public int calculateProgress() {
        long duration = stop - start;
        long elapsed = Utilities.getCurrentLocalTime() - start;

        if (elapsed < 0 || elapsed > duration)
            return 0;

        progress = (int) ((float) elapsed * 100F / duration);
        return progress;
    }

    public String getCategoryIconUrl() {
        return (categoryIcon == null)
                ? ""
                : categoryIcon;
    }

    /**
     * Only the first genre id is looked up. An empty list or an id FiltersHelper does not know
     * yields an empty string.
     */
    public String getGenreIconUrl() {
        if (genres.size() == 0)
            return "";

        FiltersHelper.Genre genre = FiltersHelper.getGenreById(genres.get(0));
        if (genre == null)
            return "";

        return genre.getIcon(64);
    }

    /**
     * Accepts "value/range" with a comma or dot decimal; e.g. "3,5/5" becomes 3.5 / 5 = 0.7. A
     * null argument, or a value of zero or below, leaves rating as it was.
     */
    public void setRating(String rating) {
        if(rating != null) {
            String[] parts = rating.split("/");
            String star = parts[0].replaceAll(",",".");
            float value = Float.parseFloat(star);
            float range = Float.parseFloat(parts[1]);
            if (value <= 0)
                return;
            this.rating = value / range;
        }
    }

    /**
     * Built from dbId, not from the imageUri field.
     */
    public String getImageUri() {
        return SpectarRestClient.getImageProcessingUrl() + "epg_program_id/" + dbId + "/instance_id/85/instance_id/85";
    }
}
