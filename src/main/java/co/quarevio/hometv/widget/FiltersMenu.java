/*
 * Turns filter options into toggle buttons and keeps their selected state: select flips one
 * button, and the two bulk methods set every button in the inherited mSelectors at once.
 */
package co.quarevio.hometv.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import co.quarevio.hometv.L10N;
import co.quarevio.hometv.R;
import co.quarevio.hometv.epg.FiltersHelper;
import co.quarevio.hometv.utilities.Utilities;
import co.quarevio.hometv.widget.base.IndicatorButton;
import co.quarevio.hometv.widget.base.SelectorMenu;

import java.util.ArrayList;

/**
 * Menu of filter toggles, led by an "all" selector whose genre id is -1. Each selector carries its
 * filter id in the genre_id tag. A click flips the selector instead of moving a single selection.
 */
public class FiltersMenu extends SelectorMenu {

	/**
	 * One filter entry: active gives the button's starting selected state and genreID goes into
	 * its genre_id tag.
	 */
	public static class Option {
		public String name;
		public String iconUrl;
		public boolean active;
		public int genreID;

		public Option(String name, String iconUrl, boolean active, int id) {
			this.name = name;
			this.iconUrl = iconUrl;
			this.active = active;
			this.genreID = id;
		}
	}

	public FiltersMenu(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * The "all" option comes first, with its state from FiltersHelper.isAllActive, then the given
	 * options in order.
	 */
	public void addFilterOptions(ArrayList<Option> options) {
		addOption(new Option(L10N.getTarget("epg/lbl_filter_all", "Sve"), null, FiltersHelper.isAllActive(), -1));
		for (Option option : options) {
			addOption(option);
		}
	}

	private void addOption(Option option) {
		IndicatorButton button = new IndicatorButton(getContext(), R.drawable.indicator_light,
				R.drawable.selectable_text_days_selector, option.name, option.iconUrl);
		button.setId(Utilities.generateViewId());
		// Two tags coexist: the plain tag "button" and the filter id stored under the
		// R.id.genre_id key.
		button.setTag("button");
		button.setTag(R.id.genre_id, option.genreID);
		button.setSelected(option.active);
		addView(button);
	}

	@Override
	protected boolean select(int selectorId) {
		// For an unknown id nothing changes and false is returned.
		View selector = mSelectors.get(selectorId);
		if (selector != null) {
			selector.setSelected(!selector.isSelected());
		}
		return selector != null;
	}

	/**
	 * Only the buttons' selected state changes; no filter setting is written here.
	 */
	public void selectAllSelectors() {
		for (View selector : mSelectors.values()) {
			selector.setSelected(true);
		}
	}

	public void deselectAllSelectors() {
		for (View selector : mSelectors.values()) {
			selector.setSelected(false);
		}
	}
}
