/*
 * Pauses playback in the player fragment's VLC view when the phone rings and restarts it when the
 * call state returns to idle; an answered call (off-hook) only logs.
 */
package app.player;

import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import kr.co.belrator.lib.player.LogUtils;
import kr.co.belrator.lib.player.PlayerActivity;

public final class CallStateListener extends PhoneStateListener {

//------------------------------------------ Class Members ------------------------------------------

	public final PlayerActivity activity;

//------------------------------------------- Initialization ------------------------------------------

	public CallStateListener(final PlayerActivity playerActivity) {
		super();

		activity = playerActivity;

	}

	@Override
	public void onCallStateChanged(int state, String incomingNumber) {
		switch (state) {
			case TelephonyManager.CALL_STATE_IDLE:
				LogUtils.i("mPlayerActivity", "CALL_STATE_IDLE");
				// Idle is reported after a call ends, so playback paused at ringing resumes here;
				// start is called whatever the player's state was.
				activity.playerFragment.vlcView.vlcPlayer.start();
				break;
			case TelephonyManager.CALL_STATE_OFFHOOK:
				LogUtils.i("mPlayerActivity", "CALL_STATE_IDLE");
				break;
			case TelephonyManager.CALL_STATE_RINGING:
				LogUtils.i("mPlayerActivity", "CALL_STATE_RINGING");
				// 전화오면 일시정지
				activity.playerFragment.vlcView.vlcPlayer.pause();
				break;
		}
	}
}
