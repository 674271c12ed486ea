package co.quarevio.hometv.activity;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import co.quarevio.hometv.R;
import co.quarevio.hometv.epg.ChannelMap;
import co.quarevio.hometv.epg.EPGData;
import co.quarevio.hometv.epg.ReminderMap;
import co.quarevio.hometv.model.ProgrammeItem;
import co.quarevio.hometv.rest.xml.Channel;
import co.quarevio.hometv.widget.ChannelColumn;
import co.quarevio.hometv.widget.EPGTable;
import co.quarevio.hometv.widget.ProgrammeRow;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land")
public class EPGScratchTest extends UiTest {

	static void dump(View v, String indent) {
		String text = v instanceof TextView ? " '" + ((TextView) v).getText() + "'" : "";
		System.out.println(indent + v.getClass().getSimpleName() + " " + (v.getId() > 0x7f000000 ? v.getResources().getResourceEntryName(v.getId()) : "") + text + " vis=" + v.getVisibility() + " sel=" + v.isSelected() + " " + v.getLeft() + "," + v.getTop() + " " + v.getWidth() + "x" + v.getHeight());
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				dump(((ViewGroup) v).getChildAt(i), indent + "  ");
	}

	static void st(EPGTable t) {
		StringBuilder b = new StringBuilder("STATE");
		for (String f : new String[] {"mLayoutMode", "mFirstPosition", "mSpecificStart", "mSelectedPosition", "mNextSelectedPosition", "mSyncPosition", "mNeedSync", "mDataChanged", "mTouchMode", "mIsAttached"}) {
			try { b.append(" ").append(f).append("=").append((Object) org.robolectric.util.ReflectionHelpers.getField(t, f)); } catch (Throwable e) { b.append(" ").append(f).append("=?"); }
		}
		b.append(" first=").append(t.getChildAt(0).getLeft()).append(" inTouch=").append(t.isInTouchMode());
		System.out.println(b);
	}

	@Test
	public void explore() {
		Channel[] chs = new Channel[10];
		for (int i = 0; i < 10; i++) {
			chs[i] = channel(i + 1, i == 2 ? "16+" : "", null);
			Channel.init(chs[i]);
			ProgrammeItem now = channel(i + 1, "", null).todayProgrammes.get(0);
			now.channel = chs[i];
			chs[i].todayProgrammes.add(now);
			for (int k = 1; k < 4; k++) {
				ProgrammeItem p = new ProgrammeItem();
				p.id = "p" + i + "_" + k; p.title = "Later " + i + "." + k; p.start = now.stop + (k - 1) * 3600; p.stop = p.start + 3600;
				p.channel = chs[i]; p.ageRating = k == 2 ? "18" : ""; p.emptyGenres = false; p.emptyCredits = false; p.description = "Desc";
				chs[i].todayProgrammes.add(p);
			}
		}
		EPGData.channelMap = new ChannelMap(Arrays.asList(chs));
		EPGData.reminderMap = new ReminderMap(new ArrayList<>());
		EPGActivity epg = start(EPGActivity.class, new Intent(app, EPGActivity.class));
		idle(1000);
		org.robolectric.util.ReflectionHelpers.callInstanceMethod(epg.getWindow().getDecorView().getViewRootImpl(), "ensureTouchModeLocally", org.robolectric.util.ReflectionHelpers.ClassParameter.from(boolean.class, true));
		idle(100);
		EPGTable table = (EPGTable) epg.findViewById(R.id.epg_channels_table);
		ChannelColumn col = (ChannelColumn) table.getChildAt(4);
		ViewGroup list = (ViewGroup) col.findViewById(R.id.epg_channel_programmes_list);
		ProgrammeRow row = (ProgrammeRow) list.getChildAt(2);
		row.performClick();
		idle(1000);
		System.out.println("=========== after click");
		dump(col, ""); System.out.println("focused " + table.getFocusedChannel() + " state " + col.getState());
		System.out.println("children " + table.getChildCount() + " first left " + table.getChildAt(0).getLeft() + " count " + table.getAdapter().getCount());
		
		st(table); table.scrollBy(300); st(table); idle(100); st(table);
		System.out.println("after plain performScroll first " + table.getChildAt(0).getLeft());
		col.requestLayout(); table.performScroll(-300); idle(100);
		System.out.println("after performScroll with pending layout first " + table.getChildAt(0).getLeft());
		System.out.println("immediately after scrollBy(-100) left=" + col.getLeft() + " first " + table.getChildAt(0).getLeft());
		idle(100);
		System.out.println("after scrollBy(-100) left=" + col.getLeft());
		table.smoothScrollBy(-100, 250); idle(1000);
		System.out.println("after smoothScrollBy(-100) left=" + col.getLeft());
		table.smoothScrollBy(100, 250); idle(1000);
		System.out.println("after smoothScrollBy(100) left=" + col.getLeft());
		row.performClick();
		idle(1000);
		System.out.println("=========== after 2nd click");
		dump(col, ""); System.out.println("focused " + table.getFocusedChannel() + " state " + col.getState());
	}
}
