/*
 * Shows the playback controls that sit over the video. It inflates the control layout and wires
 * the seek bar and every button to listener objects, each of which holds this fragment. It also
 * installs its toolbar as the activity's action bar, so the options menu appears there. The
 * subtitle menu items are set in two places: when the menu is created and when a play item
 * arrives. The two can happen in either order, and the saved menu and play item are the state they
 * share. The subtitle menu choices and the picture-in-picture choice are passed on to the hosting
 * PlayerActivity and its player fragment.
 */
package app.player;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.vlc.lib.VlcVideoView;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.Objects;

import kr.co.belrator.lib.R;
import kr.co.belrator.lib.player.LogUtils;
import kr.co.belrator.lib.player.PlayerActivity;
import kr.co.belrator.lib.player.PlayerItem;

public final class PlayerControlFragment extends Fragment
{
  /**
   * Whether the overlay is currently shown; only hideControls and showControls change it.
   */
  public Boolean controlsVisible = Boolean.TRUE;

  public View rootView;

  public VlcVideoView player;

  /**
   * Pixel height of the bottom control block. It is measured in onCreateView and measured again on
   * each configuration change, where the navigation bar height is added in portrait.
   */
  public int controlsHeight = 0;

  public SeekBar seekBar;

  public TextView timeText;
  public TextView lengthText;
  public TextView titleText;
  public ImageButton playButton;
  public ImageButton sizeButton;
  public ImageButton speedButton;
  public ImageButton unlockButton;

  public Toolbar toolbar;

  /**
   * Set to 0 each time the view is created; no other code shown here changes it.
   */
  public int aspectRatioMode;
  public boolean isTrackingTouch;

  public View contentControls;
  public View headerView;

  public Menu optionsMenu;

  public PlayerItem playItem;

  /**
   * Playback rates offered for the speed control, from half speed to double speed.
   */
  public final float[] speedValues = {0.5F, 1.0F, 1.2F, 1.4F, 1.6F, 2.0F};
  /**
   * Each listener is created once per fragment instance and reused if the view is recreated; each
   * one receives this fragment so it can reach the views and fields above.
   */
  public final SeekBarListener seekListener = new SeekBarListener(this);
  public final RotateClickListener rotateListener = new RotateClickListener(this);
  public final PlayPauseClickListener playListener = new PlayPauseClickListener(this);
  public final AspectRatioClickListener sizeListener = new AspectRatioClickListener(this);
  public final SpeedClickListener speedListener = new SpeedClickListener(this);
  public final LockClickListener lockListener = new LockClickListener(this);
  public final UnlockClickListener unlockListener = new UnlockClickListener(this);

  public PlayerControlFragment()
  {
  }

  public void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    super.onActivityResult(requestCode, resultCode, data);
    LogUtils.i("mPlayerController", "onActivityResult" + requestCode + "  " + resultCode);
  }

  public void onCreate(Bundle savedInstance)
  {
    super.onCreate(savedInstance);
  }

  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
  {
    super.onCreateOptionsMenu(menu, inflater);

    // The menu is kept so that setPlayItem can adjust the subtitle items if it runs after this
    // method.
    inflater.inflate(R.menu.browse_player, menu);
    this.optionsMenu = menu;

    LogUtils.i("mPlayerController", "setPlayItem 11111111");

    try {

      // Both subtitle items start hidden; only the "show" item can reappear, and only when the
      // current item has subtitles.
      this.optionsMenu.findItem(R.id.media_cc_show).setVisible(false);
      this.optionsMenu.findItem(R.id.media_cc_hide).setVisible(false);

      // Picture-in-picture needs API 26 (Android O), so the item is hidden on older devices.
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
        this.optionsMenu.findItem(R.id.media_PIP).setVisible(false);

      // If no play item has been set yet, both subtitle items stay hidden until setPlayItem runs
      // and finds the menu.
      if(this.playItem != null)
        if ((this.playItem.getIsViewCC()) || (!this.playItem.getSubtitleURI().isEmpty())) {

          LogUtils.i("mPlayerController", "mPlayItem.getIsViewCC is true");

          this.optionsMenu.findItem(R.id.media_cc_hide).setVisible(false);
          this.optionsMenu.findItem(R.id.media_cc_show).setVisible(true);

        }

    } catch(Exception e) {
      // A failure here, such as a menu item that cannot be found, is logged and leaves the rest of
      // the menu unchanged.
      LogUtils.i("mPlayerController", e.getMessage().toString());
    }
  }

  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstance)
  {
    LogUtils.i("mPlayerController", "onCreateView");
    this.rootView = inflater.inflate(R.layout.fragment_player_control, container, false);
    // Without this call the fragment's onCreateOptionsMenu and onOptionsItemSelected are not
    // invoked.
    this.setHasOptionsMenu(true);

    this.aspectRatioMode = 0;

    this.seekBar = rootView.findViewById(R.id.player_overlay_seekbar);
    seekBar.setOnSeekBarChangeListener(this.seekListener);
    this.seekBar.setProgress(1);

    this.timeText = rootView.findViewById(R.id.player_overlay_time);
    this.lengthText = rootView.findViewById(R.id.player_overlay_length);

    ImageButton playerRotate = this.rootView.findViewById(R.id.player_overlay_rotate);
    playerRotate.setOnClickListener(this.rotateListener);

    this.playButton = this.rootView.findViewById(R.id.player_overlay_play);
    playButton.setOnClickListener(this.playListener);

    this.sizeButton = this.rootView.findViewById(R.id.player_overlay_size);
    sizeButton.setOnClickListener(this.sizeListener);

    this.speedButton = this.rootView.findViewById(R.id.player_overlay_speed);
    speedButton.setOnClickListener(this.speedListener);

    ImageButton playerLock = this.rootView.findViewById(R.id.lock_overlay_button);
    playerLock.setOnClickListener(this.lockListener);

    this.unlockButton = this.rootView.findViewById(R.id.unlock_overlay_button);
    unlockButton.setOnClickListener(this.unlockListener);
    // The unlock button starts invisible but still takes up its space in the layout.
    unlockButton.setVisibility(View.INVISIBLE);

    this.headerView = this.rootView.findViewById(R.id.player_overlay_header);
    this.contentControls = this.rootView.findViewById(R.id.view_content_controls);
    this.titleText = this.rootView.findViewById(R.id.player_overlay_title);

    // The toolbar title is cleared because the item title is shown in titleText instead.
    this.toolbar = this.rootView.findViewById(R.id.toolbar2);
    this.toolbar.setTitle("");

    ((AppCompatActivity) Objects.requireNonNull(this.getActivity())).setSupportActionBar(this.toolbar);

    // Measuring with UNSPECIFIED specs gives the natural size of the controls before layout, so
    // controlsHeight is usable right after the view is created.
    this.rootView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
    this.controlsHeight = contentControls.getMeasuredHeight();

    return this.rootView;
  }

  public void onConfigurationChanged(Configuration newConfig)
  {
    super.onConfigurationChanged(newConfig);

    // Starts again from the last measured height, so the navigation bar height is added only once
    // per change and never piles up.
    this.controlsHeight = contentControls.getMeasuredHeight();

    if(newConfig.orientation == Configuration.ORIENTATION_PORTRAIT)
    {
      // Looks up the platform dimension by name. An id of 0 means it does not exist and nothing is
      // added. For example, a 48dp bar at density 3 adds 144 pixels.
      int resourceId = getResources().getIdentifier("navigation_bar_height", "dimen", "android");
      int extraY = 0;
      if (resourceId > 0)
        extraY = getResources().getDimensionPixelSize(resourceId);

      this.controlsHeight += extraY;
    }
  }

  public void hideControls() {
    LogUtils.i("mPlayerController", "hideControls");
    // While player is null the overlay is left untouched and controlsVisible does not change.
    if(player == null) return;
    // requireNonNull throws if this runs before onCreateView or after the view is destroyed.
    Objects.requireNonNull(this.getView()).startAnimation(AnimationUtils.loadAnimation(this.getView().getContext(), android.R.anim.fade_out));
    this.getView().setVisibility(View.INVISIBLE);
    controlsVisible = Boolean.FALSE;
  }

  public void showControls() {
    LogUtils.i("mPlayerController", "showControls");
    if(player == null) return;
    Objects.requireNonNull(this.getView()).startAnimation(AnimationUtils.loadAnimation(this.getView().getContext(), android.R.anim.fade_in));
    this.getView().setVisibility(View.VISIBLE);
    controlsVisible = Boolean.TRUE;
  }

  public void setSpeedRate(float rate) {
    // player must already be set. Any float is passed straight to the media player; for example,
    // 1.2F plays 20 percent faster.
    player.getMediaPlayer().setRate(rate);
  }

  public void setPlayItem(PlayerItem playerItem) {

    // A null item keeps the previous item and title.
    if (playerItem == null)
      return;

    this.playItem = playerItem;
    this.titleText.setText(this.playItem.Title);

    LogUtils.i("mPlayerController", "setPlayItem");

    // Unlike onCreateOptionsMenu, this hides nothing when the item has no subtitles, so items
    // already visible stay as they are.
    if ((this.playItem.getIsViewCC()) || (!this.playItem.getSubtitleURI().isEmpty())) {

      LogUtils.i("mPlayerController", "setPlayItem cc true");

      // If the menu does not exist yet, onCreateOptionsMenu runs the same check later using the
      // stored playItem.
      if (this.optionsMenu != null) {

        LogUtils.i("mPlayerController", "setPlayItem 333");
        this.optionsMenu.findItem(R.id.media_cc_hide).setVisible(false);
        this.optionsMenu.findItem(R.id.media_cc_show).setVisible(true);
      }

    }

  }

  public boolean onOptionsItemSelected(MenuItem menuItem) {

    // Every path ends by returning true, so the selection counts as handled even for items not
    // matched here.
    if (menuItem.getItemId() == R.id.media_PIP) {
      ((PlayerActivity) Objects.requireNonNull(this.getActivity())).enterPip();
    } else if (menuItem.getItemId() == R.id.media_cc_hide) {

      // Both subtitle branches need playItem to be set and do nothing when it has no subtitle URI.
      if(!this.playItem.getSubtitleURI().isEmpty()) {
        if(this.optionsMenu != null) {

          ((PlayerActivity) Objects.requireNonNull(this.getActivity())).resetHideTimer();

          // Swaps which item is visible, then gives the item's own subtitle URI to the player
          // fragment's video view.
          optionsMenu.findItem(R.id.media_cc_hide).setVisible(false);
          optionsMenu.findItem(R.id.media_cc_show).setVisible(true);

          PlayerActivity activity = (PlayerActivity) Objects.requireNonNull(this.getActivity());
          PlayerFragment playerFragment = activity.playerFragment;
          if (playerFragment != null)
            playerFragment.vlcView.setCC(this.playItem.getSubtitleURI());
        }
      }

    } else if (menuItem.getItemId() == R.id.media_cc_show) {

      if(!this.playItem.getSubtitleURI().isEmpty()) {
        if(this.optionsMenu != null) {

          ((PlayerActivity) Objects.requireNonNull(this.getActivity())).resetHideTimer();

          // Swaps which item is visible, then gives the player a generated subtitle file in place
          // of the item's track.
          this.optionsMenu.findItem(R.id.media_cc_hide).setVisible(true);
          this.optionsMenu.findItem(R.id.media_cc_show).setVisible(false);

          PlayerActivity activity = (PlayerActivity) Objects.requireNonNull(this.getActivity());
          if (activity.playerFragment != null) {
            File filesDir = activity.getFilesDir();
            String ccPath = null;
            Writer writer = null;

            // subtitle file holding a single blank cue
            try {
              // The file lives in the app's private files directory and is overwritten each time
              // this item is chosen.
              ccPath = filesDir.getAbsolutePath() + File.separator + "cc.vtt";
              writer = new FileWriter(ccPath);
              // Writes the WebVTT header and blank lines, then one cue lasting one millisecond
              // whose text is a single dot, so almost nothing is ever displayed.
              writer.write("WEBVTT");
              writer.write(System.lineSeparator());
              writer.write(System.lineSeparator());
              writer.write(System.lineSeparator());
              writer.write("00:00:00.000 --> 00:00:00.001");
              writer.write(System.lineSeparator());
              writer.write(".");
              writer.write(System.lineSeparator());
              writer.write(System.lineSeparator());
            } catch (NullPointerException e) {
              e.getMessage();
            } catch (IOException e) {
              e.printStackTrace();
            }

            // Closing the writer flushes the written text to the file before the player is pointed
            // at it.
            try {
              writer.close();
            } catch (IOException e) {
              e.printStackTrace();
            }

            // ccPath is set before the writer is opened, so the player receives this path even if
            // writing failed.
            activity.playerFragment.vlcView.setCC(ccPath);
          }

        }
      }
    }

    return true;
  }

  public void onPause()
  {
    LogUtils.i("mPlayerController", "onPause");
    super.onPause();
  }

  public void onResume()
  {
    LogUtils.i("mPlayerController", "onResume");
    super.onResume();
  }

  public void onStop()
  {
    super.onStop();
  }
}
