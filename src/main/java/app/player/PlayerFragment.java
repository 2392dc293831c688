/*
 * Hosts the video view with its loading and info overlays, and receives the player's media events
 * as its MediaEventListener. playVideo releases the current playback, sets the source (with an
 * optional subtitle track, or the item's mobile URI) and starts the loading spinner. Buffering
 * reports update the percentage text until they reach 100, which stops the spinner. On a play
 * event, the codecs and frame size are checked; unless they all pass, handler message 900 is
 * posted to the activity. Duration and seek position are pushed into the activity's control
 * fragment, and the activity's playerItem and handler are shared with this class.
 */
package app.player;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import listener.MediaEventListener;
import playback.PlaybackEngine;

import com.vlc.lib.VlcVideoView;

import java.util.Objects;

import kr.co.belrator.lib.R;
import kr.co.belrator.lib.player.LogUtils;
import kr.co.belrator.lib.player.PlayerActivity;
import kr.co.belrator.lib.player.PlayerItem;
import kr.co.belrator.lib.player.PlayerUtils;

public final class PlayerFragment extends Fragment implements MediaEventListener
{
    public View loadingLayer;
    public ImageView loadingIcon;
    public TextView loadingText;
    /**
     * Guards startLoading and stopLoading so that repeated calls neither restart the animation nor
     * hide the layer twice.
     */
    public boolean isLoading = false;

    public TextView debugText;

    public View infoLayer;
    public TextView infoText;
    public VlcVideoView vlcView;

    /**
     * Seeks only while the media is playing and its duration is known and positive.
     */
    public void seekBy(long offset) {
        if (this.vlcView == null)
            return;
        else if (!this.vlcView.vlcPlayer.isPlaying())
            return;

        long duration = this.vlcView.getDuration();
        long position = 0L;

        if (duration <= 0L) {
            return;
        } else {
            try {
                // Clamps the target to the range 0 to duration. At 5000 ms with an offset of
                // -10000 the target is -5000, so position stays 0. At 95000 in a 100000 ms file
                // with +10000, the target 105000 becomes 100000.
                long target = this.vlcView.getCurrentPosition() + offset;
                if (target >= 0L)
                    position = target;

                long seekTime;
                if (position < duration) {
                    seekTime = position;
                } else {
                    seekTime = duration;
                }

                PlaybackEngine engine = this.vlcView.vlcPlayer;
                // Skips the seek when the engine is not ready, cannot seek, or is already flagged
                // as seeking; the flag is raised only around setTime.
                if (!engine.isReady() || !engine.canSeek || engine.isSeeking)
                    return;

                engine.isSeeking = true;
                engine.mediaPlayer.setTime(seekTime);
                engine.isSeeking = false;
            } catch (Exception ignored) {}
        }
    }

    public void openMedia() {
        PlayerActivity activity = (PlayerActivity) Objects.requireNonNull(this.getActivity());

        LogUtils.i("mPlayerActivity", "openMedia ");

        // Records the wall-clock start time on the activity's shared item; nothing else here
        // touches the player.
        activity.playerItem.PlayStartTime = System.currentTimeMillis();
    }

    public void updateDuration() {

        try {
            // The seek bar maximum is the duration in milliseconds, so the progress from
            // setSeekProgress uses the same unit; for example, 90000 ms is also shown through
            // millisToString as the length text.
            int duration = this.vlcView.getDuration();
            PlayerControlFragment controlFragment = ((PlayerActivity) Objects.requireNonNull(this.getActivity())).controlFragment;
            controlFragment.seekBar.setMax(duration);
            controlFragment.lengthText.setText(PlayerUtils.millisToString(duration));
        } catch(Exception e) {
            // A failure, such as the control fragment not existing yet, is logged and the seek bar
            // and length text are left as they were.
            LogUtils.e("mPlayerFragment", "onMediaVoutEvent:",e.getMessage());
        }
    }

    public void stopLoading() {

        LogUtils.d("mPlayerFragment", "stopLoading", "@@@@@@@@@ stop Loading @@@@@@@@@@");

        try {

            // Leaves the views untouched when nothing is loading.
            if(!this.isLoading)
                return;

            this.isLoading = false;
            this.loadingLayer.setVisibility(View.INVISIBLE);
            this.loadingIcon.clearAnimation();
        } catch(Exception ex) {

            LogUtils.e("mPlayerFragment", "stopLoading:" + ex.getMessage());
        }
    }

    public void setSeekProgress(long progress) {

        PlayerControlFragment controlFragment = ((PlayerActivity) Objects.requireNonNull(this.getActivity())).controlFragment;
        // The position is in milliseconds, matching the maximum set in updateDuration.
        controlFragment.seekBar.setProgress((int)progress);
    }

    /**
     * Only writes log lines and touches no views, which is why it can be static.
     */
    public static void showPreview(boolean show) {

        LogUtils.d("mPlayerFragment", "showPreview ");

        if(show) {
            LogUtils.d("mPlayerFragment", "showPreview : Show");
        } else {
            LogUtils.d("mPlayerFragment", "showPreview : NO Show");
        }
    }

    public void startLoading(boolean chgUrl) {

        LogUtils.d("mPlayerFragment", "startLoading", "@@@@@@@@@ startLoading @@@@@@@@@@");

        if (this.isLoading) {
            LogUtils.d("mPlayerFragment", "startLoading", "load out~~");
            return;
        }

        // The percentage text is shown only for a source change; setBuffer writes into it either
        // way.
        if (chgUrl)
            this.loadingText.setVisibility(View.VISIBLE);
        else
            this.loadingText.setVisibility(View.INVISIBLE);

        this.isLoading = true;

        AnimationSet set = new AnimationSet(true);
        // Turns once per second around the icon's centre, slowing within each turn, and repeats
        // until stopLoading clears the animation.
        Animation rotate = new RotateAnimation(0.0f, 360.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        rotate.setDuration(1000);
        rotate.setInterpolator(new DecelerateInterpolator());
        rotate.setRepeatCount(Animation.INFINITE);
        set.addAnimation(rotate);
        this.loadingLayer.setVisibility(View.VISIBLE);
        this.loadingIcon.startAnimation(set);
    }

    public void setBuffer(float f) {

        LogUtils.d("mPlayerFragment", "setBuffer", f);
        PlayerActivity activity = (PlayerActivity)Objects.requireNonNull(this.getActivity());

        // Posts message 8 only when none is pending, so frequent buffer reports give at most one
        // delayed message, not one per report.
        if (!activity.handler.hasMessages(8)) {
            LogUtils.i("mPlayerActivity", "viewBuffering : " + f);
            activity.handler.sendEmptyMessageDelayed(8, 1200);
        }

        // Only exactly 100 cancels the pending message and stops loading. A value of 99.6 shows as
        // "100%" after rounding but keeps the spinner running.
        if (f == 100.0F) {
            LogUtils.i("mPlayerActivity", "viewBuffering LOADING_ANIMATION remove: " + f);
            activity.handler.removeMessages(8);
        }

        this.loadingText.setText(String.valueOf(Math.round(f)) + "%");
        if (f == 100.0F)
            this.stopLoading();

    }

    public void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);
        LogUtils.d("mPlayerFragment", "onCreate");
    }

    public void onDestroy() {

        // Releases the player before the fragment is destroyed; vlcView must exist, so
        // onCreateView must have run.
        this.vlcView.vlcPlayer.release();
        super.onDestroy();
    }

    public void onPause() {

        super.onPause();
        LogUtils.d("mPlayerFragment", "onPause");
    }

    public void onResume() {
        super.onResume();
        LogUtils.d("mPlayerFragment", "onResume");
    }

    public void onStop() {
        LogUtils.d("mPlayerFragment", "onStop");
        super.onStop();
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        LogUtils.d("mPlayerFragment", "onCreateView");

        View playerView = inflater.inflate(R.layout.fragment_player, container, false);
        this.vlcView = playerView.findViewById(R.id.vlcVideoView);
        // Keeps the screen on while the video view is attached.
        this.vlcView.setKeepScreenOn(true);

        // Registers this fragment to receive the player's events, including eventPlay and
        // endReached.
        this.vlcView.setMediaListenerEvent(this);
        // Playback is not looped, so reaching the end of the media can lead to endReached instead
        // of restarting.
        this.vlcView.setLoop(false);

        final ViewStub loadingView = playerView.findViewById(R.id.stub_loading);
        // The stubs are inflated while the view is created, so the loading views exist before
        // startLoading uses them; each layer starts invisible.
        if(loadingView != null) {

            LogUtils.d("mPlayerFragment", "init_loadingView~~~~~~~~~~~~~~~~");

            loadingView.inflate();

            this.loadingLayer = playerView.findViewById(R.id.player_loading_layer);
            this.loadingIcon = playerView.findViewById(R.id.player_overlay_loading);
            this.loadingText = playerView.findViewById(R.id.player_overlay_loading_text);

            this.loadingLayer.setVisibility(View.INVISIBLE);
        }

        final ViewStub infoView = playerView.findViewById(R.id.stub_info);
        if (infoView != null) {
            LogUtils.d("mPlayerFragment","init_infoView : OK");
            infoView.inflate();

            this.infoLayer = playerView.findViewById(R.id.player_overlay_info);
            this.infoText = playerView.findViewById(R.id.player_overlay_textinfo);

            this.infoLayer.setVisibility(View.INVISIBLE);
        }

        this.debugText = playerView.findViewById(R.id.debug_textView);

        // The debug text is shown only when the activity reports that a log file exists.
        if(((PlayerActivity)Objects.requireNonNull(this.getActivity())).logFileExists)
          this.debugText.setVisibility(View.VISIBLE);
        else
          this.debugText.setVisibility(View.INVISIBLE);

        LogUtils.i("mPlayerFragment", "oncreate2222222");
        return playerView;
    }

    public void playVideo(PlayerItem playItem, boolean changeToMobile) {

        LogUtils.d("mPlayerFragment", "playVideo", playItem.toString());

        // Once an item has switched to its mobile URI it is never started again by this method.
        if (playItem.IsChangeMobile)
            return;

        // Releases the previous playback before a new path is set.
        this.vlcView.vlcPlayer.release();

        if(changeToMobile) {
            playItem.IsChangeMobile = true;

            // The mobile URI is played with an empty slave path and not with the item's subtitle
            // URI.
            this.vlcView.setAddSlave("");
            this.vlcView.setPath(playItem.getMobileURI());
        } else {

            // A subtitle URI is attached as a slave track only when it is non-null and non-empty.
            if (playItem.getSubtitleURI() != null && !playItem.getSubtitleURI().isEmpty()) {
                this.vlcView.setAddSlave(playItem.getSubtitleURI());
            }

            this.vlcView.setPath(playItem.getVideoURI());
        }

        this.vlcView.vlcPlayer.play();

        // Starts the spinner without the percentage text.
        this.startLoading(false);

    }

    public void eventPlay(boolean play) {

        LogUtils.d("mPlayerFragment", "eventPlay ", play);

        PlaybackEngine engine;

        if (play) {
            engine = this.vlcView.getVlcPlayer();
            String videoCodec = engine.videoCodec;
            LogUtils.i("RedirectMobile Video", "checkAudioCodec", videoCodec);

            // An empty video codec, or one containing any listed name, fails the check and falls
            // through to the request for the mobile source below.
            if (videoCodec.isEmpty() || videoCodec.contains("RealVideo") || videoCodec.contains("VP7")
                || videoCodec.contains("Indeo") || videoCodec.contains("Windows Media") || videoCodec.contains("Flash")) {

                LogUtils.e("RedirectMobile Video", "checkVideoCodec", videoCodec);

            } else {
                String audioCodec = engine.audioCodec;
                LogUtils.i("RedirectMobile Audio", "checkAudioCodec", audioCodec);

                // The audio codec is checked against the same list of names as the video codec.
                if (!audioCodec.isEmpty() && !audioCodec.contains("RealVideo") && !audioCodec.contains("VP7")
                    && !audioCodec.contains("Indeo") && !audioCodec.contains("Windows Media") && !audioCodec.contains("Flash")) {

                    LogUtils.i("RedirectMobile W X H", "checkVideoCodec " + engine.videoWidth + " " + engine.videoHeight);

                    // A zero width or height also falls through to the request for the mobile
                    // source.
                    if (engine.videoWidth == 0 || engine.videoHeight == 0) {
                        LogUtils.e("RedirectMobile W X H", "checkVideoCodec " + engine.videoWidth + " " + engine.videoHeight);
                    } else {
                        ((PlayerActivity) Objects.requireNonNull(this.getActivity())).updatePipControls(play);
                        // Only a stream that passes all three checks returns here after updating
                        // the picture-in-picture controls.
                        return;
                    }

                } else {
                    LogUtils.e("RedirectMobile Audio", "checkAudioCodec", audioCodec);
                }
            }

            PlayerActivity activity = (PlayerActivity) Objects.requireNonNull(this.getActivity());
            // Message 900 is posted only while the activity's item has not yet switched to the
            // mobile URI, after a 200 ms delay.
            if(!activity.playerItem.IsChangeMobile)
            {
              LogUtils.i("mPlayerActivity", "MobileContentPlay()", activity.playerItem.getMobileURI());
              activity.handler.sendEmptyMessageDelayed(900, 200);
            }

        } else {
            ((PlayerActivity) Objects.requireNonNull(this.getActivity())).updatePipControls(play);
        }
    }

    public void endReached() {

        LogUtils.d("mPlayerFragment", "eventEndReached");
        PlayerActivity activity = (PlayerActivity) Objects.requireNonNull(this.getActivity());
        // Reaching the end of the media closes the player screen by finishing the activity.
        activity.finish();
    }
}
