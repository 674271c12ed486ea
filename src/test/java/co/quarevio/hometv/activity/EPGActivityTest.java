package co.quarevio.hometv.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import co.quarevio.hometv.JustData;
import co.quarevio.hometv.R;
import co.quarevio.hometv.epg.EPGData;
import co.quarevio.hometv.epg.EPGDataCollectorManager;
import co.quarevio.hometv.epg.EPGService;
import co.quarevio.hometv.epg.FiltersHelper;
import co.quarevio.hometv.model.ProgrammeItem;
import co.quarevio.hometv.rest.ServerTestBase;
import co.quarevio.hometv.widget.ChannelColumn;
import co.quarevio.hometv.widget.EPGTable;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

/**
 * The EPG screen against the API server stand-in, opened from the top menu after a login.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land")
public class EPGActivityTest extends ServerTestBase {

	private EPGActivity epg;
	private EPGTable table;

	@Before
	public void openEpg() throws Exception {
		ReflectionHelpers.setStaticField(EPGActivity.class, "searchTerm", "");
		FiltersHelper.searchTerm = "";
		JustData.pinEntered = false;
		EPGDataCollectorManager.filtersCollected = false;
		EPGDataCollectorManager.genresCollected = false;
		loggedIn();
		startedServices();
		Robolectric.buildService(EPGService.class).create();
		until("the EPG is loaded", () -> startedServices().contains(".epg.EPGCleaner"));
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class, new Intent(app, HomeActivity.class)).setup().get();
		home.findViewById(R.id.menu_epg_btn).performClick();
		epg = next(EPGActivity.class);
		table = (EPGTable) epg.findViewById(R.id.epg_channels_table);
		idleFor(Duration.ofSeconds(1));
	}

	private static void dump(View v, String indent) {
		String text = v instanceof TextView ? " '" + ((TextView) v).getText() + "'" : "";
		System.out.println(indent + v.getClass().getSimpleName() + " " + (v.getId() > 0x7f000000 ? v.getResources().getResourceEntryName(v.getId()) : "") + text + " vis=" + v.getVisibility() + " " + v.getLeft() + "," + v.getTop() + " " + v.getWidth() + "x" + v.getHeight());
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				dump(((ViewGroup) v).getChildAt(i), indent + "  ");
	}

	@Test
	public void explore() {
		System.out.println("count " + table.getAdapter().getCount() + " channels " + EPGData.channelMap.size());
		System.out.println("allActive " + FiltersHelper.isAllActive());
		for (co.quarevio.hometv.rest.xml.Channel c : EPGData.channelMap.toArray()) {
			System.out.println("CH " + c.id + " " + c.name + " state " + c.getParentState() + " show " + c.show.get(co.quarevio.hometv.utilities.Utilities.getTodaysDay()));
			for (ProgrammeItem p : c.programmesMap.get(co.quarevio.hometv.utilities.Utilities.getTodaysDay()))
				System.out.println("   " + p.title + " " + p.start + ".." + p.stop + " show=" + p.show + " hide=" + p.hide + " cat=" + p.categoryID + " rating=" + p.ageRating + " progress=" + p.progress);
		}
		System.out.println("now " + System.currentTimeMillis() / 1000);
	}
}
