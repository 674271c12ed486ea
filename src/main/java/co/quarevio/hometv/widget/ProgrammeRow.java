/*
 * Renders one programme row of the EPG: its start time, title and genre icon, an arrow indicator
 * that slides in when the row is selected, and a lock overlay. onFinishInflate looks up the child
 * views and onAttachedToWindow parks the arrow, so both must run before select or populate are
 * used. Clicks go through performClick, which reads the ProgrammeItem tagged on the row and keeps
 * the active programme and its row in the static fields of StaticsHelper, which every row shares.
 * Through those fields a click can deselect another row and ask the ChannelColumn given to
 * setChannel to show or hide details. Clicking the lock asks for a PIN and refreshes the guide on
 * success.
 */
package co.quarevio.hometv.widget;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import co.quarevio.hometv.R;
import co.quarevio.hometv.activity.BaseActivity;
import co.quarevio.hometv.activity.EPGActivity;
import co.quarevio.hometv.adapter.StaticsHelper;
import co.quarevio.hometv.application.App;
import co.quarevio.hometv.model.ProgrammeItem;
import co.quarevio.hometv.utilities.Utilities;
import co.quarevio.hometv.widget.base.LockView;
import co.quarevio.hometv.widget.base.TextField;

import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;

public class ProgrammeRow extends RelativeLayout {

    private static final int ARROW_INDICATOR_ANIMATION_DURATION = 250;
    /**
     * One listener shared by every row's lock view. On a click it opens a PIN prompt on the
     * current activity and, on success, casts that activity to EPGActivity to refresh the guide,
     * so the lock is only usable while an EPGActivity is current; failure does nothing.
     */
    private static View.OnClickListener listener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            App.getCurrentActivity().enterPin(5, new BaseActivity.PopupCallback() {
                @Override
                public void onSuccess() {
                    ((EPGActivity) App.getCurrentActivity()).refreshEPGBottomsUP();
                }

                @Override
                public void onFailure() {

                }
            });
        }
    };

    /**
     * Shared by all rows: the arrow's declared layout width, read from the first row that attaches
     * and used as the "hidden" translation; 0 means not measured yet.
     */
    private static int sArrowIndicatorWidth = 0;
    /**
     * Stands in for a null listener, so the row always has a click listener and stays clickable,
     * and performClick keeps running the selection logic.
     */
    private static final OnClickListener emptyListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

        }
    };
    private TextField mTimeLabel;
    private TextField mTitle;
    private ImageView mArrowIndicator;
    private ImageView mGenreIcon;
    private LockView mLock;
    private ChannelColumn mChannel;
    private boolean mSelected = false;
    private ValueAnimator arrowAnimator;
    private Context mContext;
    private boolean mIsFirst = false;
    public boolean showDetails = true;

    public ProgrammeRow(Context context, AttributeSet set, int style) {
        super(context, set, style);
        mContext = context;
    }

    public ProgrammeRow(Context context, AttributeSet set) {
        super(context, set);
        mContext = context;
    }

    @Override
    public void setOnClickListener(View.OnClickListener l) {
        super.setOnClickListener(null == l ? emptyListener : l);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // init must run first, because onAttachedToWindow and select dereference the views it
        // finds.
        init();
        setOnClickListener(emptyListener);
        // Only the layout variant with a cover image counts as the first row; select never
        // recolours that row's background.
        if ((findViewById(R.id.channel_current_programme_cover_image)) != null) {
            mIsFirst = true;
        } else {
            mIsFirst = false;
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (sArrowIndicatorWidth == 0) {
            sArrowIndicatorWidth = mArrowIndicator.getLayoutParams().width;
        }
        // Each row attaches unselected, with the arrow shifted right by its own width; for
        // example, a 40 px wide arrow sits at translationX 40.
        mArrowIndicator.setTranslationX(sArrowIndicatorWidth);
    }

    private void init() {
        mTimeLabel = (TextField) findViewById(R.id.epg_upcoming_programme_row_time);
        mTitle = (TextField) findViewById(R.id.epg_upcomming_programme_row_title);
        mGenreIcon = (ImageView) findViewById(R.id.epg_upcoming_programme_row_icon);
        mArrowIndicator = (ImageView) findViewById(R.id.epg_upcoming_programme_row_arrow);
        mArrowIndicator.bringToFront();
        mLock = (LockView) findViewById(R.id.lockView);
        mLock.setOnClickListener(listener);
    }

    /**
     * Sets the arrow at its final position at once: translation 0 when selected, the full width
     * when not. A running animator is ended before the translation is set, so the explicit target
     * is the value that stays.
     */
    private void setArrowIndicator() {
        float target;
        if (mSelected) {
            target = 0;
        } else {
            target = sArrowIndicatorWidth;
        }
        if (arrowAnimator != null)
            arrowAnimator.end();
        mArrowIndicator.setTranslationX(target);
    }

    /**
     * Cancels any running slide and starts from the arrow's current position, so a reversal
     * mid-way stays smooth. With a 40 px arrow, selecting moves it from 40 to 0 over 250 ms;
     * deselecting when it is halfway moves it from 20 to 40.
     */
    private ValueAnimator animateArrowIndicator() {
        if (arrowAnimator != null)
            arrowAnimator.cancel();
        float translation = mArrowIndicator.getTranslationX();
        float target;
        if (mSelected) {
            target = 0;
        } else {
            target = sArrowIndicatorWidth;
        }
        arrowAnimator = ValueAnimator.ofFloat(translation, target);
        arrowAnimator.setDuration(ARROW_INDICATOR_ANIMATION_DURATION);
        arrowAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                mArrowIndicator.setTranslationX((Float) animation.getAnimatedValue());
            }
        });
        arrowAnimator.start();
        return arrowAnimator;
    }

    private void setTextColor(TextField... fields) {
        // The colour is resolved once from the selection state and applied to every field passed
        // in.
        int color = getResources().getColor(mSelected ? R.color.epg_upcomming_programmes_selected : R.color.epg_upcomming_programmes_normal);
        for (TextField tf : fields) {
            tf.setTextColor(color);
        }
    }

    private void setBgColor(View programmeBlock) {
        int color = getResources().getColor(mSelected ? R.color.black : R.color.epg_play_bg);
        programmeBlock.setBackgroundColor(color);
    }

    public void populate(long millis, String title, String iconUrl) {
        // The start time is shown as local 24-hour HH:mm; the icon is loaded from the URL by
        // UrlImageViewHelper.
        mTimeLabel.setText(Utilities.getLocalTime(millis, "HH:mm"));
        mTitle.setText(title);
        Log.d("ProgrammRow DEBUG", "" + title);
        UrlImageViewHelper.setUrlDrawable(mGenreIcon, iconUrl);
    }

    public void setChannel(ChannelColumn channel) {
        this.mChannel = channel;
    }

    /**
     * Stores the state first, because the background and arrow helpers both read mSelected.
     */
    public void select(boolean selected, boolean animate) {
        this.mSelected = selected;
        if (!mIsFirst) {
            setBgColor(this);
        }
        if (animate) {
            animateArrowIndicator();
        } else {
            setArrowIndicator();
        }
    }

    @Override
    public boolean performClick() {
        boolean result = true;
        if (showDetails) {
            ProgrammeItem thisProgramme = (ProgrammeItem) getTag(R.id.attached_item);
            if (!thisProgramme.hide) {
                if (StaticsHelper.activeProgramme != null && StaticsHelper.activeProgramme.id.equals(thisProgramme.id)) {
                    this.select(false, true);
                    StaticsHelper.activeProgramme = null;
                    StaticsHelper.usedView = null;
                    this.mChannel.hideProgrammeDetails();

                } else {
                    if (StaticsHelper.usedView != null)
                        StaticsHelper.usedView.select(false, false);
                    mChannel.showProgrammeDetails(this,
                            !thisProgramme.channel.isAvailable() || getChildAt(0) instanceof ProgressBar);
                    this.select(true, true);

                    StaticsHelper.activeProgramme = thisProgramme;
                    StaticsHelper.usedView = this;

                }

                // Runs the registered click listener, which by default is the empty one.
                result = super.performClick();
            }
        }
        return result;
    }

    public void showlock() {
        mLock.showLock();
    }


    public void showLockForToday() {
        mLock.showLockForToday();
    }


    /**
     * Shows the lock view with no image instead of hiding it.
     */
    public void hideProgramm() {
        mLock.hideLock();
    }


    /**
     * Hides the lock view entirely.
     */
    public void showProgramm() {
        mLock.showProgram();
    }

    public void setIsOld(boolean isOld) {
        if (isOld) {
            // Old programmes are drawn at 70% opacity.
            setAlpha(0.7f);
        } else {
            setAlpha(1);
        }
    }

}
