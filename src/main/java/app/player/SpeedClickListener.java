/*
 * Steps playback speed on click through the controller's speedValues array, wrapping from the last
 * entry to the first. It then sets the speed, swaps the speed button icon and shows the new rate
 * as an on-screen message. Clicks while the player is paused or missing do nothing.
 */
package app.player;

import android.view.View;

import java.util.Arrays;
import java.util.Objects;

import kr.co.belrator.lib.R;
import kr.co.belrator.lib.player.LogUtils;
import kr.co.belrator.lib.player.PlayerActivity;

public final class SpeedClickListener implements View.OnClickListener {

//------------------------------------------ Class Members ------------------------------------------

	public final PlayerControlFragment controller;

//------------------------------------------- Initialization ------------------------------------------

	public SpeedClickListener(final PlayerControlFragment playerControlFragment) {
		controller = playerControlFragment;
	}

	@Override
	public void onClick(View v) {
		if (controller.player == null) return;
		if (!controller.player.vlcPlayer.isPlaying()) return;

		float curr_speed = controller.player.getPlaybackSpeed();
		LogUtils.d("mPlayerController", "curr_speed =>" + String.valueOf(curr_speed));
		// binarySearch needs speedValues sorted ascending and the current speed present as that
		// exact float value.
		int curr_index = Arrays.binarySearch(controller.speedValues, curr_speed);
		// For a six-entry array, index 5 wraps to 0 and index 2 moves to 3.
		int next_index = (curr_index >= (controller.speedValues.length - 1))
		                 ? 0
		                 : curr_index + 1; // 마지막 인덱스에서 다시 처음으로
		float next_speed = (controller.speedValues[next_index]);

		controller.setSpeedRate(next_speed);

		// Icons exist for indices 0 to 5 only; a later index keeps the old icon.
		switch (next_index) {
			case 0:
				controller.speedButton.setImageResource(R.drawable.ic_play_control_speed05);
				break;
			case 1:
				controller.speedButton.setImageResource(R.drawable.ic_play_control_speed10);
				break;
			case 2:
				controller.speedButton.setImageResource(R.drawable.ic_play_control_speed12);
				break;
			case 3:
				controller.speedButton.setImageResource(R.drawable.ic_play_control_speed14);
				break;
			case 4:
				controller.speedButton.setImageResource(R.drawable.ic_play_control_speed16);
				break;
			case 5:
				controller.speedButton.setImageResource(R.drawable.ic_play_control_speed20);
				break;
		}

		((PlayerActivity) Objects.requireNonNull(controller.getActivity())).resetHideTimer();
		((PlayerActivity) Objects.requireNonNull(controller.getActivity())).showOsdMessage(controller.speedValues[next_index] + " " + controller.getString(R.string.speedrate));
	}

}
