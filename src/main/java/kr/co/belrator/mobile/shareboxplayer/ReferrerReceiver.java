/*
 * Handles a broadcast carrying a "referrer" string extra. When that extra is present, it starts
 * Intro in a fresh task with "shared" set to false and the referrer, prefixed by "///", as the
 * data URI. The prefix lets Streaming read the content from the fourth "/"-separated field.
 */
package kr.co.belrator.mobile.shareboxplayer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

public class ReferrerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // Play Referrer url get - Start
        String referrer = intent.getStringExtra("referrer");
        if (referrer != null) {
            Bundle extras = new Bundle();
            extras.putBoolean("shared", false);

            final Intent introIntent = new Intent(context, Intro.class);
            introIntent.putExtras(extras);
            introIntent.setData(Uri.parse("///" + referrer));
            // NEW_TASK is needed to start an activity from a receiver context, and CLEAR_TASK
            // drops any existing task.
            introIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            context.startActivity(introIntent);
        }
        // Play Referrer url get - End
    }
}
