/*
 * Lets a broadcast close an activity. registerFinishReceiver listens on the context for the given
 * action, and the receiver finishes the activity when the action is "finish".
 * unregisterFinishReceiver removes the receiver stored by the last register call, so it must
 * follow one.
 */
package tw.org.fennefen.phonereg.paymentActive;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public class FinishReceiverHelper {

    Context context;
    Activity activity;

    public static String FINISH_ACTION = "finish";

    public FinishReceiverHelper(Context context, Activity activity) {
        super();
        this.context = context;
        this.activity = activity;
    }

    public void unregisterFinishReceiver() {
        context.unregisterReceiver(receiver);
    }

    public void registerFinishReceiver(String action) {

        // Each call replaces the stored receiver, so only the newest one can be unregistered.
        receiver = new FinishReceiver();

        IntentFilter filter = new IntentFilter(action);
        // From API 33 the receiver is not exported, so other apps cannot deliver this action to
        // it.
        if (android.os.Build.VERSION.SDK_INT >= 33) context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        else context.registerReceiver(receiver, filter);
    }

    FinishReceiver receiver;

    class FinishReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // A receiver registered for any other action still gets here but leaves the activity
            // open.
            if (intent.getAction().equals(FINISH_ACTION)) {
                // finish Activity
                activity.finish();
            }
        }
    }

}
