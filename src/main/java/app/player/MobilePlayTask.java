/*
 * Runnable that logs the current item's elapsed time and, unless the item is already flagged as
 * changed to mobile, schedules the switch to its mobile stream.
 */
package app.player;

import kr.co.belrator.lib.player.LogUtils;
import kr.co.belrator.lib.player.PlayerActivity;

public final class MobilePlayTask implements Runnable{

//------------------------------------------ Class Members ------------------------------------------

	public final PlayerActivity activity;

//------------------------------------------- Initialization ------------------------------------------

	public MobilePlayTask(final PlayerActivity playerActivity) {
		activity = playerActivity;
	}

	@Override
	public void run() {
		LogUtils.i("mPlayerActivity", "paintDebugView pass time", this.activity.playerItem.passTime());
		if (!this.activity.playerItem.IsChangeMobile) {
			LogUtils.i("mPlayerActivity", "MobileContentPlay()", this.activity.playerItem.getMobileURI());
			// What code 900 arrives 200 ms later; PlayerHandler handles it by stopping the grid
			// player and playing the item again.
			this.activity.handler.sendEmptyMessageDelayed(900, 200L);
		}
	}
}
