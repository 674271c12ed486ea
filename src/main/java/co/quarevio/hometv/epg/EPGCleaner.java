/*
 * Every repeat of this background service asks EPGService for the channel map and drops today's
 * programmes that have already ended, recalculating progress for the rest. It then refreshes
 * whichever of three screens is current, matched by exact class. On MainActivity it also rechecks
 * the parental rating of the channel being watched and its first remaining programme. An
 * adult-enabled user skips the check. Blocked content stops playback and shows an error popup;
 * otherwise a PIN prompt may be raised. A NullPointerException anywhere in one pass is caught and
 * printed, and that pass ends.
 */
package co.quarevio.hometv.epg;

import android.util.Log;

import co.quarevio.hometv.JustData;
import co.quarevio.hometv.L10N;
import co.quarevio.hometv.activity.BaseActivity;
import co.quarevio.hometv.activity.EPGActivity;
import co.quarevio.hometv.activity.HomeActivity;
import co.quarevio.hometv.activity.MainActivity;
import co.quarevio.hometv.application.App;
import co.quarevio.hometv.model.ProgrammeItem;
import co.quarevio.hometv.rest.xml.Channel;
import co.quarevio.hometv.service.BackgroundService;
import co.quarevio.hometv.utilities.KeyValueStorage;
import co.quarevio.hometv.utilities.SafeList;
import co.quarevio.hometv.utilities.Utilities;

public class EPGCleaner extends BackgroundService {

    private final static String TAG = "EPGCleaner";

    /**
     * Repeat delay in milliseconds: 120000 ms is two minutes between cleaning passes.
     */
    private final static long REPEAT_DELAY = 120000;

    @Override
    protected long getRepeatDelay() {
        return REPEAT_DELAY;
    }

    @Override
    protected void run(boolean first) {
        // All work happens inside the callback, so nothing is cleaned until EPGService delivers
        // the map.
        EPGService.getSelf().getDataAsync(new DataRequester() {
            @Override
            public void onDataObtained(ChannelMap channelMap) {
                try {
                    Log.i(TAG, "Cleaning EPG data...");
                    // A programme is removed only when its stop is strictly earlier than this
                    // moment, so one ending exactly now stays for this pass.
                    long currentTime = Utilities.getCurrentLocalTime();
                    Channel[] channels = channelMap.toArray();
                    // Go through channels
                    for (Channel channel : channels) {
                        // Go through programmes
                        int ogSize = channel.todayProgrammes.size();
                        // The size is re-read on each test because removals shrink the list during
                        // the loop.
                        for (int i = 0; i < channel.todayProgrammes.size(); i++) {
                            ProgrammeItem item = channel.todayProgrammes.get(i);
                            // If programme stop has passed
                            if (item.stop < currentTime) {
                                // Delete programme from memory
                                Log.d(TAG, "currentTime: " + currentTime + " , stop time: " + item.stop + ", programme name: " + item.title);
                                // The post-decrement makes the next iteration revisit the same
                                // index, which now holds the following item. With five items and
                                // index 2 removed, old index 3 moves to 2, and i goes 2 → 1 → 2.
                                channel.todayProgrammes.remove(i--);
                            } else {
                                // Otherwise recalculate progress
                                item.calculateProgress();
                            }
                        }
                        // The original size minus the new size is the number of programmes dropped
                        // for this channel.
                        Log.d(TAG, "Channel [" + channel.name + "]: " + (ogSize - channel.todayProgrammes.size()) + " programmes removed");
                    }

                    // The checks use exact class equality, so a subclass of these activities gets
                    // no refresh.
                    if (App.getCurrentActivity().getClass().equals(EPGActivity.class)) {
                        ((EPGActivity) App.getCurrentActivity()).refreshEPGBottomsUP();
                    }
                    if (App.getCurrentActivity().getClass().equals(HomeActivity.class)) {
                        ((HomeActivity) App.getCurrentActivity()).notifyDataSetChanged();
                    }
                    // The main screen rebuilds its lists before parental control is evaluated
                    // against the cleaned data.
                    if (App.getCurrentActivity().getClass().equals(MainActivity.class)) {
                        ((MainActivity) App.getCurrentActivity()).initChannelList();
                        ((MainActivity) App.getCurrentActivity()).initQuickLookD();
                        ((MainActivity) App.getCurrentActivity()).initProgrammesItem();
                        ((MainActivity) App.getCurrentActivity()).refreshAdapter();

                        // If no programme is found, currentRating keeps this initial value. If no
                        // channel id matches, channelRating stays null.
                        String currentRating = "";
                        String channelRating = null;
                        for (Channel channel : channels) {
                            if (channel.id == MainActivity.getChannelId()) {
                                channelRating = channel.getRating();
                                // The rating comes from the item Utilities picks out of the list
                                // already cleaned above.
                                ProgrammeItem currentProgramme = Utilities.getFirstProgrammeItem(channel.todayProgrammes);
                                if (currentProgramme != null) {
                                    currentRating = currentProgramme.ageRating;
                                }
                                break;
                            }
                        }


                        // An adult-authenticated user skips both the block check and the PIN
                        // prompt.
                        if (JustData.isAdultEnable()) {
                            // user is authenticated as adult
                            return;
                        }

                        // Content is blocked when hiding is enabled and either the programme
                        // rating or the channel rating is not allowed for the user's rating.
                        if (JustData.hidePrograms() && (!Utilities.allowRating(JustData.getRating(), currentRating) || !Utilities.allowRating(JustData.getRating(), channelRating))) {
                            if (((MainActivity) App.getCurrentActivity()).mMediaPlayer != null && ((MainActivity) App.getCurrentActivity()).mMediaPlayer.isPlaying()) {
                                ((MainActivity) App.getCurrentActivity()).mMediaPlayer.stop();
                            }
                            // The language code falls back to the default both when storage is
                            // absent and when the key is missing.
                            String langCode="hr";
                            KeyValueStorage storage = App.getStorage();
                            if (storage != null) {
                                langCode=storage.readString("app-lang", "hr");
                            }
                            String messageText="Trenutni sadržaj nije dostupan zbog postavki roditeljske zaštite.";
                            // Only the exact code "en" switches to the English text. Any other
                            // code keeps the default message.
                            if ("en".equals(langCode)) {
                                messageText="Current content is not available due to the parental control settings.";
                            }
                            ((MainActivity) App.getCurrentActivity()).showError(L10N.getTarget("messages/lbl_popup_error_title", "Upozorenje"), messageText, new BaseActivity.ErrorPopupCallback() {
                                // Closing the popup calls finishSoft on whatever activity is
                                // current at that moment.
                                @Override
                                public void onClose() {
                                    ((MainActivity) App.getCurrentActivity()).finishSoft();
                                }
                            });
                            // Returning here means no PIN prompt follows a block.
                            return;
                        }

                        // The boolean result is used below: when it is false, playback is stopped.
                        boolean pinPopup = ((MainActivity) App.getCurrentActivity()).enterPin(5, currentRating, channelRating, new BaseActivity.PopupCallback() {
                            @Override
                            public void onSuccess() {
                                // A correct PIN resumes the existing player, if there is one.
                                if (((MainActivity) App.getCurrentActivity()).mMediaPlayer != null) {
                                    ((MainActivity) App.getCurrentActivity()).mMediaPlayer.start();
                                }
                            }

                            @Override
                            public void onFailure() {
                                // A failed PIN stops playback and moves back to the previous
                                // content.
                                if (((MainActivity) App.getCurrentActivity()).mMediaPlayer != null) {
                                    ((MainActivity) App.getCurrentActivity()).mMediaPlayer.stop();
                                }
                                ((MainActivity) App.getCurrentActivity()).startPrevious();
                            }
                        });

                        if (!pinPopup && ((MainActivity) App.getCurrentActivity()).mMediaPlayer != null) {
                            ((MainActivity) App.getCurrentActivity()).mMediaPlayer.stop();
                        }
                    }
                } catch (NullPointerException e) {
                    // The exception is printed and swallowed, so the service keeps repeating and
                    // the next pass retries.
                    e.printStackTrace();
                }
            }
        });
    }
}
