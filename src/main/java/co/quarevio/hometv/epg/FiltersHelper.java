/*
 * Keeps static registries of genres and programme filters keyed by id, and uses them to decide
 * which programmes and channels are visible. Filters are toggled active or inactive, and their
 * state can be written out as a comma-separated id string (getActiveFilters) and restored from one
 * (setupFilters). filterOutProgrammes combines each programme's parental state, category filter
 * and the lower-cased searchTerm to set its show and hide flags, and records per day whether each
 * channel has anything visible. An id with no registered filter always counts as active, so
 * unknown categories are never filtered out.
 */
package co.quarevio.hometv.epg;

import android.util.Log;

import co.quarevio.hometv.model.ProgrammeItem;
import co.quarevio.hometv.rest.SpectarRestClient;
import co.quarevio.hometv.rest.xml.Channel;
import co.quarevio.hometv.utilities.Day;
import co.quarevio.hometv.utilities.ParentState;
import co.quarevio.hometv.utilities.SafeList;
import co.quarevio.hometv.utilities.Utilities;
import co.quarevio.hometv.widget.FiltersMenu;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FiltersHelper {
    private static HashMap<Integer, Genre> mGenres = new HashMap<Integer,Genre>();
    private static HashMap<Integer, Filter> allFilters = new HashMap<Integer,Filter>();

    /**
     * Shared search text; filterOutProgrammes lower-cases it in place before matching titles.
     */
    public static String searchTerm = "";

    /**
     * Each requested name is capitalised the same way addFilter stores names, then compared
     * exactly. The first match, taking names in argument order, returns its icon URL; a null array
     * or no match gives null.
     */
    public static String getFilterIcon(String... filterNames) {

        if (filterNames != null) {
            Collection<Filter> filters = allFilters.values();

            // searching for the correct filter
            String capitalizedFilter;
            for (String filter: filterNames) {
                capitalizedFilter = Utilities.capitilizeFirstLetter(filter);

                for (Filter f : filters) {
                    if (f.getName().equals(capitalizedFilter))
                        return f.getFullIconURL();
                }
            }
        }

        return null;
    }

    // Genre management
    public static void addGenre(int id, String name)
    {
        mGenres.put(id, new Genre(id, name));
    }

    /**
     * A null or empty list gives an empty string; otherwise the list is expanded into the varargs
     * overload.
     */
    public static String getGenreNamesString(List<Integer> genreIDs) {

        if (genreIDs == null || genreIDs.size() == 0)
            return "";

        return getGenreNamesString(Utilities.<Integer>spreadList(genreIDs, Integer.class));
    }

    /**
     * Ids without a registered genre are skipped. Id 0 is also skipped while the string is still
     * empty, so for registered ids [0, 5, 7] the result is the names of 5 and 7 joined with ", ".
     * A 0 that comes after another name is included.
     */
    public static String getGenreNamesString(Integer... genreIDs)
    {
        String retStr = "";

        // Ids not registered through addGenre are skipped; the first name has no leading comma.
        for(int genreID : genreIDs) {
            if (mGenres.get(genreID) == null) continue;

            if (retStr.isEmpty()) {

                if (genreID != 0)
                    retStr += Utilities.capitilizeFirstLetter(mGenres.get(genreID).getName());
            }
            else {
                retStr += ", " + Utilities.capitilizeFirstLetter(mGenres.get(genreID).getName());
            }
        }

        return retStr;
    }

    // Filter management
    public static void addFilter(int id, String name, String iconUrl)
    {
        // The name is capitalised on insertion, which getFilterIcon relies on. A filter whose
        // state reads as not saved starts active; a filter registered again under the same id
        // replaces the old one.
        Filter newFilter = new Filter(id, Utilities.capitilizeFirstLetter(name), iconUrl);

        if (newFilter.isActiveInt() == Filter.STATE_NOT_SAVED)
            newFilter.setActive();

        allFilters.put(id, newFilter);
    }

    /**
     * A programme with no genres is always shown. Otherwise one active genre is enough, and an
     * unregistered genre id counts as active.
     */
    public static boolean shouldWeDisplayThisProgramme(ProgrammeItem program) {

        if (program.genres.size() != 0) {
            for (Integer val : program.genres) {
                // if just one exists display the program
                if (isFilterActiveById(val)) {
                    return true;
                }
            }

            //none is found, we don't display the program
            return false;
        }

        return true;
    }

    /**
     * Ids with no registered filter are skipped, and names follow the list order.
     */
    public static String getFilterNamesString(ArrayList<Integer> IDs) {

        String retStr = "";

        for (int i = 0; i < IDs.size(); i++) {
            Filter filter = getFilterById(IDs.get(i));

            if (filter == null)
                continue;

            if (i != 0)
                retStr += ", ";

            retStr += filter.getName();
        }

        return retStr;
    }

    /**
     * Returns true if at least one programme of currentDay is visible on any channel, and writes
     * each channel's visibility for that day into channel.show. Any exception ends the pass, and
     * the result found so far is returned.
     */
    public static boolean filterOutProgrammes(ChannelMap currentChannelMap, Day currentDay) {

        searchTerm = searchTerm.toLowerCase();
        boolean anyChannelShowed = false;

        try {
            for (Channel channel : currentChannelMap.values()) {

                boolean showChannel = false;

                for (Map.Entry<Day, SafeList<ProgrammeItem>> programs : channel.programmesMap.entrySet()) {

                    if (programs.getKey() == currentDay) {
                        for (ProgrammeItem currentProgram : programs.getValue()) {

                            if(channel.name.equalsIgnoreCase("Pink Movies")) {
                                Log.d("MyDebug:", "" + currentProgram.title);
                            }

                            // Flags are reset each pass, so a programme hidden by an earlier
                            // filter or search can reappear.
                            currentProgram.show = true;
                            currentProgram.hide = false;

                            // A HIDDEN programme is dropped immediately and does not count toward
                            // its channel's visibility. A LOCKED programme stays eligible but is
                            // marked hide, and then goes through the category and search checks
                            // like any other.
                            if (currentProgram.getParentState() == ParentState.HIDDEN) {

                                if(channel.name.equalsIgnoreCase("Pink Movies")) {
                                    Log.d("MyDebug", "show = false");
                                }

                                currentProgram.show = false;
                                continue;
                            }
                            else if (currentProgram.getParentState() == ParentState.LOCKED) {
                                // hiding but not this one
                                if(channel.name.equalsIgnoreCase("Pink Movies")) {
                                    Log.d("MyDebug", "hide = true");
                                }

                                currentProgram.hide = true;
                            }

                            // Category -1 bypasses the filter check entirely; any other category
                            // must belong to an active filter or to no registered filter.
                            if (currentProgram.categoryID == -1) {
                                // we don't filter this program out since it has no categories
                                currentProgram.show = true;
                            }
                            else {
                                // we find if categories matches up
                                if (!FiltersHelper.isFilterActiveById(currentProgram.categoryID)) {
                                    currentProgram.show = false;
                                    continue;
                                }
                            }

                            // filtering out
                            if ( ! currentProgram.show ||
                                 ( searchTerm != "" && (currentProgram.title == null || ! currentProgram.title.toLowerCase().contains(searchTerm)) ) )
                                currentProgram.show = false;
                            else
                                currentProgram.show = true;

                            // show channel only if some program is visible on it, else, it should remain invisible
                            if (currentProgram.show) {
                                showChannel = true;

                                anyChannelShowed = true;
                            }
                        }

                        // Written once per matching day entry, after all of its programmes have
                        // been checked.
                        channel.show.put(programs.getKey(), showChannel);
                    }
                }
            }
        }
        catch (Exception e) {}

        return anyChannelShowed;
    }

    public static boolean isFilterActiveById(Integer filterID) {
        Filter filter = allFilters.get(filterID);

        // A missing filter counts as active, which keeps programmes with unregistered categories
        // visible.
        return filter == null || allFilters.get(filterID).isActive();
    }

    public static Filter getFilterById(int filterID) {
        return allFilters.get(filterID);
    }

    public static Genre getGenreById(int genreID) {
        return mGenres.get(genreID);
    }

    public static void setAllActive() {
        for(Filter filter : allFilters.values()) {
            filter.setActive();
        }
    }

    public static void setAllInActive() {
        for(Filter filter : allFilters.values()) {
            filter.setInactive();
        }
    }

    /**
     * Builds one option per registered filter with its current active state, sorted by ascending
     * id; the option's genreID holds the filter id.
     */
    public static ArrayList<FiltersMenu.Option> getFiltersMenuOptions() {
        ArrayList<FiltersMenu.Option> retOptionsArray = new ArrayList<FiltersMenu.Option>();

        for(Filter oneFilter : allFilters.values()) {
            FiltersMenu.Option newOption = new FiltersMenu.Option(oneFilter.getName(), oneFilter.getFullIconURL(), oneFilter.isActive(), oneFilter.getId());
            retOptionsArray.add(newOption);
        }

        Collections.sort(retOptionsArray, new Comparator<FiltersMenu.Option>() {
            @Override
            public int compare(FiltersMenu.Option lhs, FiltersMenu.Option rhs) {

                if (lhs.genreID == rhs.genreID) {
                    return 0;
                }
                else {
                    return lhs.genreID > rhs.genreID ? 1 : -1;
                }
            }
        });

        return retOptionsArray;
    }

    /**
     * Active filter ids are joined with commas and the trailing comma is removed, e.g. active ids
     * 3 and 8 give "3,8" or "8,3" depending on HashMap order. If no filter is active the result is
     * "".
     */
    public static String getActiveFilters() {

        String activeFilters = "";

        for (Map.Entry<Integer, Filter> entry : allFilters.entrySet()) {

            // collecting all active genres
            if (entry.getValue().isActive()) {
                activeFilters += entry.getValue().getId() + ",";
            }
        }

        if (activeFilters.endsWith(",")) {
            activeFilters = activeFilters.substring(0, activeFilters.length() - 1);
        }

        return activeFilters;
    }

    /**
     * All filters are first turned off, so a null or empty string leaves every filter inactive.
     * Listed ids with no registered filter are ignored, and a non-numeric token makes
     * Integer.parseInt throw NumberFormatException partway through.
     */
    public static void setupFilters(String filters) {

        // we turn off all filters
        for (Filter filter : allFilters.values()) {
            filter.setInactive();
        }

        if (filters != null && ! "".equals(filters)) {
            for (String filter : filters.split(",")) {
                if (allFilters.get(Integer.parseInt(filter)) != null)
                    allFilters.get(Integer.parseInt(filter)).setActive();
            }
        }
    }

    /**
     * Also returns true when no filters are registered.
     */
    public static boolean isAllActive() {

        for (Filter filter : allFilters.values()) {
            if (! filter.isActive()) {
                return false;
            }
        }

        return true;
    }

    public static class Genre {
        private int id;
        private String name;

        public Genre(int id, String name)
        {
            this.id = id;
            this.name = name;
        }

        public String getIcon(int size) {
            // Builds a thumbnail URL for this genre's id at the given height in pixels, relative
            // to the image-processing base URL.
            return SpectarRestClient.getImageProcessingUrl() + "genre_id/" + id + "/tasks/thumbnail_h/height/" + size;
        }

        public String getName() {
            return name;
        }
    }
}
