/*
 * Builds a row of day buttons that starts from a given day. The first button is labelled with
 * Day.today() and selected; the rest follow in Day order, wrapping round, each with its own label
 * cut to mLabelLength characters. Label length and case come from XML attributes or from the third
 * constructor, and ALL_CAPS upper-cases every label. clean removes all buttons.
 */
package co.quarevio.hometv.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;

import co.quarevio.hometv.R;
import co.quarevio.hometv.utilities.Day;
import co.quarevio.hometv.utilities.Utilities;
import co.quarevio.hometv.widget.base.SelectorMenu;
import co.quarevio.hometv.widget.base.TextField;

public class DaysSelectorMenu extends SelectorMenu {

	private Context mContext;
	/**
	 * Counts the selectors added; it decides which selector loses its divider.
	 */
	private int mCount = 0;
	private int mLabelLength = 3;
	private Style mLabelStyle = Style.ALL_CAPS;

	public DaysSelectorMenu(Context ctx, AttributeSet attrs) {
		super(ctx, attrs);
		mContext = ctx;
		collectLabelProperties(ctx, attrs);

	}

	public DaysSelectorMenu(Context ctx, AttributeSet attrs, int defStyle) {
		super(ctx, attrs, defStyle);
		mContext = ctx;
		collectLabelProperties(ctx, attrs);
	}

	public DaysSelectorMenu(Context ctx, Style labelStyle, int labelLength) {
		super(ctx);
		mContext = ctx;
		mLabelLength = labelLength;
		mLabelStyle = labelStyle;
	}

	private void collectLabelProperties(Context ctx, AttributeSet attrs) {
		// A missing attribute keeps the current default.
		TypedArray ta = ctx.obtainStyledAttributes(attrs, R.styleable.DaysSelectorMenu);
		mLabelLength = ta.getInteger(R.styleable.DaysSelectorMenu_labelLength, mLabelLength);
		mLabelStyle = Style.fromValue(ta.getInteger(R.styleable.DaysSelectorMenu_labelStyle, mLabelStyle.value()));

		ta.recycle();
	}

	private boolean addDaySelector(Day day, String label, boolean selected) {
		boolean retValue = true;

		LinearLayout daySelector = (LinearLayout) LayoutInflater.from(mContext).inflate(R.layout.day_selector, this,
				false);

		TextField selectorLabel = (TextField) daySelector.getChildAt(0);
		ImageView divider = (ImageView) daySelector.getChildAt(1);

		// Nothing is added, and false is returned, when the inflated layout lacks either of its
		// first two children.
		if ((selectorLabel == null) || (divider == null))
			retValue = false;
		else {
			selectorLabel.setText(label);

			// The selector added when six are already counted gets no trailing divider.
			if (mCount == 6)
				daySelector.removeView(divider);

			// A generated id lets select() find the button; the keyed R.id.day tag is stored apart
			// from the plain "button" tag.
			daySelector.setId(Utilities.generateViewId());
			daySelector.setTag("button");
			daySelector.setTag(R.id.day, day);

			mCount++;
			addView(daySelector);

			if (selected)
				select(daySelector.getId());
		}

		return retValue;
	}

	private Day dayAt(int position) {
		return Day.values()[position];
	}

	private String processLabel(String label, boolean trim) {
		// When trimming, the label must have at least mLabelLength characters, or substring
		// throws.
		if (trim)
			label = label.substring(0, mLabelLength);

		return mLabelStyle.equals(Style.ALL_CAPS) ? label.toUpperCase() : label;
	}

	public void setCurrent(Day today) {
		int len = Day.values().length;
		int index = today.ordinal();
		String label = processLabel(Day.today(), false);

		addDaySelector(today, label, true);

		// Visits the remaining len - 1 days in order; for example, with seven values and today at
		// ordinal 5, the order is 6, 0, 1, 2, 3, 4.
		index = (index + 1) % len; // go to the next day, not today

		for (int i = 1; i < len; i++) {
			Day day = dayAt(index);
			label = processLabel(day.label(), true);
			addDaySelector(day, label, false);
			index = (index + 1) % len;
		}
	}

	public void clean() {
		removeAllViews();
	}

	public static enum Style {
		CAPITILIZED_FIRST, ALL_CAPS;

		public int value() {
			return ordinal();
		}

		/**
		 * Any value other than 1 maps to CAPITILIZED_FIRST, and value() returns the ordinal, so
		 * both constants round-trip.
		 */
		public static Style fromValue(int val) {
			return val == 1 ? ALL_CAPS : CAPITILIZED_FIRST;
		}
	};
}
