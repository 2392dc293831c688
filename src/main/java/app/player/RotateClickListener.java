/*
 * Flips the screen orientation on click: when the current configuration is portrait the activity
 * requests sensor landscape, otherwise user portrait, and the controls' hide timer is restarted.
 */
package app.player;

import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.view.View;

import java.util.Objects;

import kr.co.belrator.lib.player.PlayerActivity;

public final class RotateClickListener implements View.OnClickListener {

//------------------------------------------ Class Members ------------------------------------------

	public final PlayerControlFragment controller;

//------------------------------------------- Initialization ------------------------------------------

	public RotateClickListener(final PlayerControlFragment playerControlFragment) {
		controller = playerControlFragment;
	}

	@Override
	public void onClick(View v) {
		if (controller.player == null) return;
		// Failures, including the NullPointerException from requireNonNull when the fragment has
		// no activity, are printed and the click is dropped.
		try {
			int current = controller.rootView.getResources().getConfiguration().orientation;

			// A portrait configuration selects SENSOR_LANDSCAPE, so the sensor picks either
			// landscape side; landscape or undefined selects USER_PORTRAIT.
			int inversion = (current == ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT || current == Configuration.ORIENTATION_PORTRAIT)
			                ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
			                : ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT;
			Objects.requireNonNull(controller.getActivity()).setRequestedOrientation(inversion);

			((PlayerActivity) Objects.requireNonNull(controller.getActivity())).resetHideTimer();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
