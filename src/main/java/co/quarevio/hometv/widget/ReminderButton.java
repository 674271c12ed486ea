/*
 * Turns a layout with two image children into a reminder toggle for one programme. The clock image
 * is the first child and the indicator light the second. Each click shakes the clock. It then asks
 * the REST client to create a reminder or delete the existing one, according to hasReminder,
 * passing this button and an action word to ReminderActionResponseHandler.
 */
package co.quarevio.hometv.widget;

import android.animation.AnimatorInflater;
import android.animation.AnimatorSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import co.quarevio.hometv.AppData;
import co.quarevio.hometv.R;
import co.quarevio.hometv.application.App;
import co.quarevio.hometv.model.ProgrammeItem;
import co.quarevio.hometv.rest.SpectarRestClient;

public class ReminderButton implements View.OnClickListener {

    private ProgrammeItem mProgramme;
    private ImageView mClock;
    private ImageView mLightIndicator;
    private AnimatorSet mClockShaker;

    public ReminderButton(RelativeLayout buttonLayout, ProgrammeItem programme) {
        this.mProgramme = programme;

        // Children are taken by position, so the layout must keep the clock first and the
        // indicator second.
        this.mClock = (ImageView) buttonLayout.getChildAt(0);
        this.mLightIndicator = (ImageView) buttonLayout.getChildAt(1);
        this.mClockShaker = (AnimatorSet) AnimatorInflater.loadAnimator(App.getContext(), R.animator.reminder_shake);

        // With no programme the button starts inactive.
        setActive(mProgramme == null ? false : mProgramme.hasReminder);

        buttonLayout.setOnClickListener(this);
    }

    public ProgrammeItem getProgramme() {
        return mProgramme;
    }

    public void setActive(boolean state) {
        mLightIndicator.setSelected(state);
        // Inactive dims the clock to 55% opacity.
        mClock.setAlpha(state ? 1.0f : 0.55f);

    }

    public void setVisiblity(int visiblity) {
        ((View) mClock.getParent()).setVisibility(visiblity);
    }

    @Override
    public void onClick(View v) {
        // Clones the inflated animator so each click gets its own instance; the shake plays even
        // when there is no programme.
        AnimatorSet clockAnimation = mClockShaker.clone();
        clockAnimation.setTarget(mClock);
        clockAnimation.start();
        if (mProgramme == null) {
            return;
        }
        if (!mProgramme.hasReminder) {

            SpectarRestClient.Reminder.create(AppData.sessionId, AppData.accessToken, mProgramme.dbId, mProgramme.channel.id,
                    ReminderActionResponseHandler.get(ReminderButton.this, "setting"));
        } else {

            // Deleting uses reminder.id, so reminder must be set whenever hasReminder is true.
            SpectarRestClient.Reminder.delete(this.mProgramme.reminder.id, AppData.sessionId, AppData.accessToken, ReminderActionResponseHandler.get(ReminderButton.this, "removing"));

        }
    }


}
