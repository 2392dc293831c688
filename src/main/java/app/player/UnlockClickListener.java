/*
 * Unlocks the player controls on click, reversing LockClickListener: the header and content
 * controls show again, the unlock button hides, the hide timer restarts and an unlocked message
 * appears.
 */
package app.player;

import android.view.View;

import java.util.Objects;

import kr.co.belrator.lib.R;
import kr.co.belrator.lib.player.PlayerActivity;

public final class UnlockClickListener implements View.OnClickListener {

//------------------------------------------ Class Members ------------------------------------------

	public final PlayerControlFragment controller;

//------------------------------------------- Initialization ------------------------------------------

	public UnlockClickListener(final PlayerControlFragment playerControlFragment) {
		controller = playerControlFragment;
	}

	@Override
	public void onClick(View v) {
		// Without a player view the click is ignored and the screen stays locked.
		if (controller.player == null) return;

		controller.headerView.setVisibility(View.VISIBLE);
		controller.contentControls.setVisibility(View.VISIBLE);
		controller.unlockButton.setVisibility(View.INVISIBLE);

		((PlayerActivity) Objects.requireNonNull(controller.getActivity())).resetHideTimer();
		((PlayerActivity) Objects.requireNonNull(controller.getActivity())).showOsdMessage(controller.getString(R.string.unlocked));
	}

}
