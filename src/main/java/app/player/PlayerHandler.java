package app.player;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.animation.AnimationUtils;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentTransaction;

import kr.co.belrator.lib.player.LogUtils;
import kr.co.belrator.lib.player.PlayerActivity;

/**
 * PlayerHandler handles the player UI messages of the activity.
 */
public final class PlayerHandler extends Handler {

//------------------------------------------ Class Members ------------------------------------------

	public final PlayerActivity activity;

	//------------------------------ METHODS FOR INITIALIZATION ------------------------------

	/**
	 * Instantiates a new PlayerHandler.
	 *
	 * @param playerActivity PlayerActivity instance
	 * @param looper   Looper for handler queue
	 */
	public PlayerHandler(@NonNull final PlayerActivity playerActivity, @NonNull final Looper looper) {
		super(looper);

		activity = playerActivity;

	}

	/**
	 * Runs on the looper given to the constructor. An unknown what code throws, and the catch
	 * below logs it and ends that message, as it does for any exception from a case.
	 */
	@Override
	public void handleMessage(@NonNull final Message msg) {
		try {
			FragmentTransaction transaction;
			switch (msg.what) {
				case 2:
					activity.controlFragment.showControls();
					// With the controls shown, the layout still extends under the system bars, but
					// the bars themselves are not hidden.
					activity.container.setSystemUiVisibility(
							View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
					break;
				case 1:
					activity.controlFragment.hideControls();
					// With the controls hidden, this is immersive sticky full screen.
					// LAYOUT_STABLE keeps the content from resizing when a swipe brings the bars
					// back.
					activity.container.setSystemUiVisibility(
							View.SYSTEM_UI_FLAG_LOW_PROFILE | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN
							| View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
					break;
				case 8:
					activity.playerFragment.startLoading(true);
					break;
				case 9:
					activity.playerFragment.stopLoading();
					break;
				case 74:
					activity.playerFragment.showPreview(false);
					break;
				case 75:
					activity.playerFragment.showPreview(true);
					break;
				case 11:
					if (activity.playerFragment.infoLayer.getVisibility() == View.VISIBLE) {
						activity.playerFragment.infoLayer.startAnimation(
								AnimationUtils.loadAnimation(activity.playerFragment.getActivity(), android.R.anim.fade_out));
					}
					// The fade runs only if the layer was visible, but the layer is set invisible
					// in every case.
					activity.playerFragment.infoLayer.setVisibility(View.INVISIBLE);
					break;
				case 13:
					transaction = activity.getSupportFragmentManager().beginTransaction();
					transaction.hide(null);
					transaction.commit();
					break;
				case 12:
					LogUtils.d("mPlayerActivity", "@@@@@@@@@ SEEK_PLAY @@@@@@@@@@");
					activity.playerFragment.seekBy(activity.playerItem.StartPlayPos);
					// Cleared after the seek so the start offset is applied only once.
					activity.playerItem.StartPlayPos = 0L;
					break;
				case 900:
					LogUtils.i("mPlayerActivity", "LOAD_MOBILE", activity.playerItem.getMobileURI());
					// The grid player stops before the mobile item starts, so playback switches
					// instead of overlapping.
					activity.gridPlayer.stopPlayer();
					activity.playerFragment.playVideo(activity.playerItem, true);
					break;
				default:
					throw new IllegalStateException("Unexpected value: " + msg.what);
			}

		} catch (Exception err) {
			LogUtils.e("mPlayerActivity", "handleMessage " + msg.what, err.toString());
		}
	}

}
