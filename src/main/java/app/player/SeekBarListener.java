/*
 * Ties the seek bar to playback: progress is in milliseconds and is shown as time text on every
 * change. While the user drags, a preview overlay follows the position, and releasing the thumb
 * seeks the VLC player to the final progress. The controller's isTrackingTouch flag, set on touch
 * start and cleared on stop, marks the drag.
 */
package app.player;

import android.widget.SeekBar;

import java.util.Objects;

import kr.co.belrator.lib.player.LogUtils;
import kr.co.belrator.lib.player.PlayerActivity;
import kr.co.belrator.lib.player.PlayerUtils;

public final class SeekBarListener implements SeekBar.OnSeekBarChangeListener {

//------------------------------------------ Class Members ------------------------------------------

	public final PlayerControlFragment controller;

//------------------------------------------- Initialization ------------------------------------------

	public SeekBarListener(final PlayerControlFragment playerControlFragment) {
		controller = playerControlFragment;
	}

	@Override
	public void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
		if (controller.player == null) return;

		if (fromUser) {
			((PlayerActivity) Objects.requireNonNull(controller.getActivity())).resetHideTimer();
			// isTrackingTouch is set by onStartTrackingTouch and cleared on release, so the preview
			// follows the thumb only while it is dragged.
			if (controller.isTrackingTouch) {
				// The thumb's center x is read only for the debug log; the preview is placed from
				// progress and the controls' height.
				int x = seekBar.getThumb().getBounds().centerX();
				((PlayerActivity) Objects.requireNonNull(controller.getActivity())).setPreViewPosition(progress, controller.controlsHeight);
				LogUtils.d("mPlayerController", "onProgressChanged~~ " + x + " : " + progress);
			}
		}

		// Runs for programmatic updates too, so the time text tracks playback as well as drags.
		controller.timeText.setText(PlayerUtils.millisToString(progress));
	}

	@Override
	public void onStartTrackingTouch(final SeekBar seekBar) {
		controller.isTrackingTouch = true;
		((PlayerActivity) Objects.requireNonNull(controller.getActivity())).showOverlayControls(true);
		((PlayerActivity) Objects.requireNonNull(controller.getActivity())).setPreviewOverlayVisible(true);
		LogUtils.d("mPlayerController", "onStart TrackingTouch~~");
	}

	@Override
	public void onStopTrackingTouch(final SeekBar seekBar) {
		controller.isTrackingTouch = false;
		LogUtils.d("mPlayerController", "onStop TrackingTouch~~");
		// Seeking happens once on release rather than on each drag step.
		controller.player.vlcPlayer.seekTo(seekBar.getProgress());
		((PlayerActivity) Objects.requireNonNull(controller.getActivity())).setPreviewOverlayVisible(false);
	}

}
