/*
 * Turns the picture-in-picture play and pause broadcasts into calls on the libvlc player of the
 * activity given at construction. It reaches that player through the activity's player fragment
 * and view each time a broadcast arrives, so both must exist by then.
 */
package app.player;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import kr.co.belrator.lib.player.LogUtils;
import kr.co.belrator.lib.player.PlayerActivity;

/**
 * Receives the picture-in-picture action's "media_control" broadcast: control_type 1 plays and
 * 2 pauses.
 */
public final class MediaControlReceiver extends BroadcastReceiver {

//------------------------------------------ Class Members ------------------------------------------

	public final PlayerActivity activity;

//------------------------------------------- Initialization ------------------------------------------

	public MediaControlReceiver(final PlayerActivity playerActivity) {
		activity = playerActivity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// A broadcast without the extra reads as 0, which matches neither branch, so it is only
		// logged.
		int controlType = intent.getIntExtra("control_type", 0);
		LogUtils.i("mPlayerActivity", "media_control", controlType);
		if (controlType == 1) {
			activity.playerFragment.vlcView.vlcPlayer.start();
		} else if (controlType == 2) {
			activity.playerFragment.vlcView.vlcPlayer.pause();
		}
	}
}
