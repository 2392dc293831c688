/*
 * Steps the video surface through display modes on each click of the size button. The mode counter
 * stored on PlayerControlFragment advances, and the matching scale and aspect ratio go to the
 * libVLC MediaPlayer for the current video track. The size button icon and an on-screen message
 * are then updated to match.
 */
package app.player;

import android.view.View;

import com.vlc.lib.VlcVideoView;

import java.util.Objects;

import kr.co.belrator.lib.R;
import kr.co.belrator.lib.player.PlayerActivity;

import org.videolan.libvlc.MediaPlayer;
import org.videolan.libvlc.interfaces.IMedia;

public final class AspectRatioClickListener implements View.OnClickListener {

//------------------------------------------ Class Members ------------------------------------------

	public final PlayerControlFragment controller;

//------------------------------------------- Initialization ------------------------------------------

	public AspectRatioClickListener(final PlayerControlFragment playerControlFragment) {
		controller = playerControlFragment;
	}


	@Override
	public void onClick(View v) {
		// Nothing changes, not even the mode counter, until the fragment has a player view.
		if (controller.player == null) return;

		((PlayerActivity) Objects.requireNonNull(controller.getActivity())).resetHideTimer();

		// Cycles aspectRatioMode through 0, 1, 2 and back to 0. Any value of 2 or more restarts at 0.
		if (controller.aspectRatioMode < 2) {
			controller.aspectRatioMode += 1;
		} else {
			controller.aspectRatioMode = 0;
		}

		VlcVideoView player = controller.player;
		int mode = controller.aspectRatioMode;
		// The mode still advances and the icon and message still change when there is no media
		// player or no current video track; only the libVLC settings are skipped.
		if (player.getMediaPlayer() != null) {
			IMedia.VideoTrack track = player.getMediaPlayer().getCurrentVideoTrack();
			if (track != null) {
				int videoWidth = track.width;
				int videoHeight = track.height;
				// orientations 5 and 6 turn the picture by 90 degrees
				boolean rotated = track.orientation == 5 || track.orientation == 6;
				switch (mode) {
					case 0:
						// A null aspect ratio with scale 0 hands sizing back to libVLC's automatic
						// fit to the surface.
						player.getMediaPlayer().setAspectRatio(null);
						player.getMediaPlayer().setScale(0.0F);
						break;
					case 1: {
						// scale the video so that it covers the whole view
						if (rotated) {
							int swap = videoHeight;
							videoHeight = videoWidth;
							videoWidth = swap;
						}
						int sarNum = track.sarNum;
						int sarDen = track.sarDen;
						// Pixel width is corrected by the sample aspect ratio in integer math: 720
						// wide at 16:15 gives 720*16/15 = 768.
						float scaledWidth = sarNum != sarDen ? videoWidth * sarNum / sarDen : videoWidth;
						float scaledHeight = videoHeight;
						float videoRatio = scaledWidth / scaledHeight;
						// Scales by the axis that must stretch most to fill the view: a 768x576
						// picture (ratio 1.33) in a 1920x1080 view (1.78) gets 1920/768 = 2.5,
						// filling the width and cropping top and bottom.
						float scale = (float) player.getWidth() / player.getHeight() >= videoRatio
						              ? player.getWidth() / scaledWidth
						              : player.getHeight() / scaledHeight;
						player.getMediaPlayer().setScale(scale);
						player.getMediaPlayer().setAspectRatio(null);
						break;
					}
					case 2: {
						// stretch the video to the aspect ratio of the view
						player.getMediaPlayer().setScale(0.0F);
						MediaPlayer mediaPlayer = player.getMediaPlayer();
						if (!rotated) {
							// Passing the view size as the ratio, such as "1920:1080", stretches
							// the picture to the view; for a turned picture the two are swapped.
							mediaPlayer.setAspectRatio(player.getWidth() + ":" + player.getHeight());
						} else {
							mediaPlayer.setAspectRatio(player.getHeight() + ":" + player.getWidth());
						}
						break;
					}
					case 3:
						player.getMediaPlayer().setAspectRatio("16:9");
						player.getMediaPlayer().setScale(0.0F);
						break;
					case 4:
						player.getMediaPlayer().setAspectRatio("4:3");
						player.getMediaPlayer().setScale(0.0F);
						break;
					case 5:
						player.getMediaPlayer().setAspectRatio(null);
						player.getMediaPlayer().setScale(1.0F);
						break;
				}
			}
		}

		switch (controller.aspectRatioMode) {
			case 2:
				controller.sizeButton.setImageResource(R.drawable.ic_play_control_screen_full);
				((PlayerActivity) Objects.requireNonNull(controller.getActivity())).showOsdMessage(controller.getString(R.string.surface_full));
				break;
			case 1:
				controller.sizeButton.setImageResource(R.drawable.ic_play_control_screen_crop);
				((PlayerActivity) Objects.requireNonNull(controller.getActivity())).showOsdMessage(controller.getString(R.string.surface_fit_screen));
				break;
			case 0:
				controller.sizeButton.setImageResource(R.drawable.ic_play_control_screen_fit);
				((PlayerActivity) Objects.requireNonNull(controller.getActivity())).showOsdMessage(controller.getString(R.string.surface_best_fit));
				break;
		}
	}

}
