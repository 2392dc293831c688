/*
 * Locks the player controls on click: the header and the content controls become invisible and
 * only the unlock button shows, then the hide timer restarts and a locked message appears.
 * UnlockClickListener undoes the same three visibility changes.
 */
package app.player;

import android.view.View;

import java.util.Objects;

import kr.co.belrator.lib.R;
import kr.co.belrator.lib.player.PlayerActivity;

public final class LockClickListener implements View.OnClickListener {

//------------------------------------------ Class Members ------------------------------------------

	public final PlayerControlFragment controller;

//------------------------------------------- Initialization ------------------------------------------

	public LockClickListener(final PlayerControlFragment playerControlFragment) {
		controller = playerControlFragment;
	}

	@Override
	public void onClick(View v) {
		if (controller.player == null) return;

		controller.unlockButton.setVisibility(View.VISIBLE);
		// INVISIBLE rather than GONE keeps the views' layout space, so the screen does not reflow
		// while locked.
		controller.headerView.setVisibility(View.INVISIBLE);
		controller.contentControls.setVisibility(View.INVISIBLE);

		((PlayerActivity) Objects.requireNonNull(controller.getActivity())).resetHideTimer();
		((PlayerActivity) Objects.requireNonNull(controller.getActivity())).showOsdMessage(controller.getString(R.string.locked));
	}

}
