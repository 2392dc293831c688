/*
 * Runnable that refreshes the player fragment's debug text with the VLC view's media info,
 * followed on a new line by the grid state of the file info given at construction.
 */
package app.player;

import kr.co.belrator.lib.grid.GridFileInfo;
import kr.co.belrator.lib.player.PlayerActivity;

public final class InfoUpdater implements Runnable {

//------------------------------------------ Class Members ------------------------------------------

	public final PlayerActivity activity;
	public final GridFileInfo   info;

//------------------------------------------- Initialization ------------------------------------------

	public InfoUpdater(final PlayerActivity playerActivity, final GridFileInfo gridFileInfo) {
		activity = playerActivity;
		info = gridFileInfo;
	}

	@Override
	public void run() {
		PlayerFragment fragment = activity.playerFragment;
		String state = info.mGridState.toString();
		// Sets text on a view, so it must run on the UI thread.
		fragment.debugText.setText(fragment.vlcView.getMediaInfoString() + "\n" + state);
	}

}
