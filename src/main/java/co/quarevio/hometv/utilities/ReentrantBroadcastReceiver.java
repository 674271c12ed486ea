package co.quarevio.hometv.utilities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

/**
 * Hands each broadcast to onReceiveAsync on the main thread after onReceive has returned, so the
 * handling may show popups and may itself lead to further broadcasts.
 */
public abstract class ReentrantBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, final Intent intent) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                onReceiveAsync(context, intent);
            }
        });
    }

    public abstract void onReceiveAsync(Context context, Intent intent);
}
