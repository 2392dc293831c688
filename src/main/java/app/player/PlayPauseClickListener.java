/*
 * Toggles playback on the controller's VLC player when the play button is clicked, keeps the
 * button's icon showing the action a further click would take, and restarts the controls' hide
 * timer.
 */
package app.player;

import android.view.View;

import java.util.Objects;

import kr.co.belrator.lib.R;
import kr.co.belrator.lib.player.PlayerActivity;

public final class PlayPauseClickListener implements View.OnClickListener {

//------------------------------------------ Class Members ------------------------------------------

	public final PlayerControlFragment controller;

//------------------------------------------- Initialization ------------------------------------------

	public PlayPauseClickListener(final PlayerControlFragment playerControlFragment) {
		controller = playerControlFragment;
	}

	@Override
	public void onClick(View v) {
		if (controller.player == null) return;

		if (controller.player.vlcPlayer.isPlaying()) {
			controller.player.vlcPlayer.pause();
			// A paused player shows the play icon; the else branch sets the pause icon before
			// starting.
			controller.playButton.setImageResource(R.drawable.ic_play_circle_normal_o);
		} else {
			controller.playButton.setImageResource(R.drawable.ic_play_control_pause);
			controller.player.vlcPlayer.start();
		}
		// Keeps input focus on the play button after the toggle.
		controller.playButton.requestFocus();
		((PlayerActivity) Objects.requireNonNull(controller.getActivity())).resetHideTimer();
	}

}
