/*
 * Reacts to connectivity-change broadcasts by refreshing the widgets: when offline it redraws both
 * widget receivers and clears the loading state, and when online it starts a GetData thread to
 * authenticate and sync. A stored "networkFlag" boolean filters repeated broadcasts, so only a
 * change of state is acted on.
 */
package com.fenverex.timr.teamtracking.widget;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.fenverex.timr.teamtracking.widget.both.WidgetReceiverBoth;

public class WidgetNetworkReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        if ((intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION))) {

            Widget widget = new Widget(context);
            boolean lastFlag = widget.getBoolean("networkFlag");
            boolean correctFlag;
            if (intent != null) {
                if (intent.getExtras() != null) {
                    // Acts only when the no-connectivity extra equals the stored flag, e.g. with
                    // the flag false, a connected broadcast (extra false) is handled and the flag
                    // becomes true, and further connected broadcasts are then ignored until a
                    // disconnect arrives.
                    if (intent.getExtras().getBoolean(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false) == lastFlag) {
                        correctFlag = true;
                    } else {
                        correctFlag = false;
                    }
                } else {
                    correctFlag = false;
                }
            } else {
                correctFlag = false;
            }
            if (correctFlag) {
                widget.putBoolean("networkFlag", !lastFlag);
                if (!WidgetReceiver.isOnline(context)) {
                    new WidgetReceiver().callUpdate(context);
                    new WidgetReceiverBoth().callUpdate(context);
                    widget.setAllWidgetsState(false);
                } else {
                    // Authentication and sync run on their own thread, off the thread that
                    // delivers the broadcast.
                    GetData getData = new GetData(context);
                    getData.start();
                }
            }
        }
    }
}
