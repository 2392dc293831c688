/*
 * Runs a full-screen video screen that hosts a playback fragment and a control-overlay fragment,
 * then starts playback from the launching intent. A "GRID_ITEM" extra starts playback through
 * GridPlayHelper, and a "PLAY_ITEM" extra starts it directly from a stored resume position.
 * Touches go through a gesture detector that this activity itself listens to. A double tap seeks
 * ten seconds by screen half, and a scroll picks either a horizontal seek, applied on ACTION_UP,
 * or a vertical brightness or volume change chosen by touchSide. Timers and on-screen messages are
 * numbered messages posted to one main-looper PlayerHandler. Lifecycle callbacks pause and resume
 * grid streaming, save the playback position, and manage picture-in-picture actions and their
 * broadcast receiver.
 */
package kr.co.belrator.lib.player;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.app.PictureInPictureParams;
import android.app.RemoteAction;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Icon;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.GestureDetectorCompat;
import androidx.fragment.app.Fragment;

import com.vlc.lib.VlcVideoView;

import app.player.CallStateListener;
import app.player.MediaControlReceiver;
import app.player.PlayerControlFragment;
import app.player.PlayerFragment;
import app.player.PlayerHandler;
import app.player.PlayerPreference;

import playback.PlaybackEngine;

import java.io.File;
import java.util.ArrayList;

import kr.co.belrator.lib.R;
import kr.co.belrator.lib.grid.DownloadThread;
import kr.co.belrator.lib.grid.GridFileInfo;
import kr.co.belrator.lib.grid.GridPlayHelper;
import kr.co.belrator.mstreamgrid.Streaming;

/**
 * The activity is its own gesture, double-tap and click listener, so the detector and both buttons
 * call straight back into the methods below.
 */
public class PlayerActivity extends AppCompatActivity implements GestureDetector.OnGestureListener, GestureDetector.OnDoubleTapListener  , View.OnClickListener {

    private static final String TAG = "mPlayerActivity";

    /**
     * Assigned in onCreate, so it always refers to the most recently created instance.
     */
    public static  PlayerActivity instance = null;

    public AudioManager audioManager;
    /**
     * Read once in onCreate for STREAM_MUSIC; adjustVolume uses it both as the upper clamp and as
     * the divisor for the percentage shown.
     */
    public int maxVolume;

    /**
     * Set only in onPostCreate when the intent carries "PLAY_ITEM"; it stays null in grid mode,
     * and updatePipControls then does nothing.
     */
    public PlayerItem playerItem = null;
    public GridFileInfo gridFileInfo = null;
    /**
     * Non-null only in grid mode; onStop, onResume and onDestroy test it to decide whether to
     * pause, resume or stop grid streaming.
     */
    public GridPlayHelper gridPlayer = null;

    public PlayerFragment playerFragment;
    public PlayerControlFragment controlFragment;

    // 컨트롤 숨기기 타이머 시간
    public final int overlayTimeout = 3000;
    /**
     * Final and built in the constructor, so it exists before onCreate queues anything; it runs on
     * the main looper, so its messages are handled on the UI thread.
     */
    public final PlayerHandler handler;

    public View container;
    public GestureDetectorCompat gestureDetector;

    /**
     * Created only on API 26 and above, so enterPip and setPipActions both check it for null.
     */
    public PictureInPictureParams.Builder pipBuilder = null;

    /**
     * scrollMode values are as follows:
     *  0 not part of progress or volume change
     *  1 scrolling screen horizontally = progress change
     *  2 scrolling screen vertically = brightness/volume change
     */
    public int scrollMode = 0;
    /**
     * touchSide values are as follows:
     *  1 left side of screen/brightness
     *  0 Not Initalised
     *  2 right side/volume
     */
    public int touchSide = 0;
    /**
     * Tracks the horizontal scroll offset; multiplied by 100 it gives the milliseconds to seek
     */
    public long seekOffset = 0;
    /**
     * Indicates whether brightness has been changed before in instance
     * for detecting window default brightness.
     */
    public boolean brightnessUnset = true;

    /**
     * VolumeCounter controls volume adjustment reaction.
     * OnScroll is far too responsive without this
     */
    public int volumeCounter = 6;
    /**
     * Set true both in enterPip, before the mode switch completes, and in
     * onPictureInPictureModeChanged; onPause and onStop branch on it.
     */
    public Boolean inPictureInPicture = false;
    /**
     * Exists only while in picture-in-picture mode: it is created and registered on entering and
     * unregistered and nulled on leaving.
     */
    public MediaControlReceiver mediaControlReceiver;
    /**
     * Registered for call-state changes in onCreate and unregistered with LISTEN_NONE in
     * onDestroy.
     */
    public final CallStateListener phoneStateListener;

    /**
     * Set in onCreate from whether player.log exists in the app's internal files directory.
     */
    public boolean logFileExists = false;
    /**
     * Both final fields need the activity reference, so they are created here rather than in
     * onCreate.
     */
    public PlayerActivity() {
        handler = new PlayerHandler(this, Looper.getMainLooper());
        phoneStateListener = new CallStateListener(this);
    }

    /**
     * Each call removes the pending message 11 and re-queues it 200 ms ahead. Rapid calls, such as
     * one per scroll event, keep pushing its delivery back until 200 ms after the last call.
     */
    public final void showOsdMessage(String message) {
        playerFragment.infoLayer.setVisibility(View.VISIBLE);
        playerFragment.infoText.setText(message);

        // Reset hide timer
        handler.removeMessages(11);
        handler.sendEmptyMessageDelayed(11, 200);
    }
    /**
     * Each call moves brightness by a fixed 0.015, whatever the size of distanceY; only its sign
     * matters. Example: 0.50 with positive distanceY gives 0.515, and the message shows 51%.
     */
    public final void adjustBrightness(float distanceY) {
        // The window's own screenBrightness starts at -1, meaning no override, so the first call
        // seeds it from the system setting (0..255 scaled to 0..1; 128 gives about 0.50) before
        // adding a step.
        if (brightnessUnset) { // read the system brightness only the first time brightness is changed
            float mBrightness = 0.0f;

            try {
                mBrightness = Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS) / 255.0f;
            } catch (Settings.SettingNotFoundException e) {
                e.printStackTrace();
                // If the setting cannot be read, brightness starts at the same 0.01 floor used by
                // the clamp below.
                mBrightness = 0.01f;
            }
            WindowManager.LayoutParams lWindowParams = getWindow().getAttributes();
            lWindowParams.screenBrightness = mBrightness;
            getWindow().setAttributes(lWindowParams);
            brightnessUnset = false;
        }
        WindowManager.LayoutParams lWindowParams = getWindow().getAttributes();

        float mBrightnessAdjustAmount;
        float mBrightness = lWindowParams.screenBrightness;
        if (distanceY < 0.0f) {
            mBrightnessAdjustAmount = -0.015F;
        } else {
            mBrightnessAdjustAmount = 0.015F;
        }
        mBrightness += mBrightnessAdjustAmount;
        //cap values
        if (mBrightness > 1.0f) {
            mBrightness = 1.0f;
        }
        if (mBrightness < 0.01f) {
            mBrightness = 0.01f;
        }
        lWindowParams.screenBrightness = mBrightness;
        getWindow().setAttributes(lWindowParams);
        LogUtils.d(TAG, "brightness::"+lWindowParams.screenBrightness);
        showOsdMessage(getString(R.string.brightness)+"\n"+ (int) (lWindowParams.screenBrightness * 100) +"%");
    }

    /**
     * volumeCounter starts at 6 and rises by one per call, and a step happens only when it reaches
     * 10, after which it returns to 6. A step therefore happens on every fourth call (7, 8, 9,
     * 10), which slows scroll-driven volume changes.
     */
    public final void adjustVolume(float distanceY) {
        volumeCounter++;
        //reduce volume changing Responsiveness by dividing volume raise or lower counter by this value, higher less responsive, lower more responsive
        if (volumeCounter % 10 == 0) {
            volumeCounter = 6;
            int currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            // Negative distanceY (finger moving down) lowers the volume by one unit; any other
            // value raises it by one.
            if (distanceY < 0) currentVolume--;
            else currentVolume++;

            // Ensure the new volume doesn't go below Zero or beyond System's Maximum Volume
            currentVolume = Math.max(currentVolume, 0);
            currentVolume = Math.min(currentVolume, maxVolume);

            if (currentVolume >= 0) {
                // Flag 0 sets the volume without showing the system volume panel or playing a
                // sound.
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, currentVolume, 0);
                LogUtils.d(TAG,"doVolumeTouch  vol= "+currentVolume +" max="+maxVolume);

                // Calculate and display the current volume/Max volume in the OSD
                float progress = (float) currentVolume / maxVolume * 100;
                showOsdMessage(getString(R.string.volume) + "\n" + (int) progress + "%");
            }
        }
    }

    /**
     * Unlike showOverlayControls(true), this cancels both messages 1 and 2 and re-queues only
     * message 1 after overlayTimeout, without sending message 2 again.
     */
    public final void resetHideTimer() {
        // Ensure any existing message is removed
        handler.removeMessages(1);
        handler.removeMessages(2);

        // Reset hide controls timer
        Message msg = handler.obtainMessage(1);
        handler.sendMessageDelayed(msg, overlayTimeout);
    }
    @SuppressLint("SourceLockedOrientationActivity")
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before content is set, which is why these calls come
        // before super.onCreate and setContentView.
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE); // 윈도우 타이틀 없애기
        getWindow().setStatusBarColor(getResources().getColor(R.color.black_overlay)); //상태바 색
        getWindow().setNavigationBarColor(getResources().getColor(R.color.black_overlay)); //내비게이션 바 색



        // On API 28 and above, lets the window lay out into the short-edge display cutout area.
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.P) {
            WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
            lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            getWindow().setAttributes(lp);
        }

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_player);

        // Only the existence of this internal-storage file is checked; it feeds logFileExists.
        final File logFile = new File(this.getFilesDir().getPath() + File.separator +  "player.log");  // Internal Storage
        LogUtils.i(TAG,"oncreate", logFile.getPath());

        logFileExists = logFile.exists();

        container = findViewById(R.id.container);
        instance = this;
        // The two messages queued here are handled on the main looper only after onCreate returns.
        showOverlayControls(true);

        // Initialize gesture detector for double tap actions
        gestureDetector = new GestureDetectorCompat(this, this);
        gestureDetector.setOnDoubleTapListener(this);
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);


        // Both buttons are routed to onClick, which tells them apart by view id.
        findViewById(R.id.button2).setOnClickListener(this);
        findViewById(R.id.button3).setOnClickListener(this);


        LogUtils.d(TAG, "onCreate");

        if (findViewById(R.id.player_layout) != null) {
            // When restored, the fragment manager re-adds the fragments itself, and adding them
            // again would stack duplicates, so the restored ones are taken up. Returning here also
            // skips the picture-in-picture builder, the call-state listener and message 13 below.
            if (savedInstanceState != null) {
                for (Fragment fragment : getSupportFragmentManager().getFragments()) {
                    if (fragment instanceof PlayerFragment) playerFragment = (PlayerFragment) fragment;
                    if (fragment instanceof PlayerControlFragment) controlFragment = (PlayerControlFragment) fragment;
                }
                return;
            }

            // Both fragments get the launching intent's extras as arguments and go into the same
            // player_layout container. commit() schedules each transaction rather than running it
            // at once.
            playerFragment = new PlayerFragment();
            playerFragment.setArguments(getIntent().getExtras());
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.player_layout, playerFragment)
                    .commit();


            controlFragment  = new PlayerControlFragment();
            controlFragment.setArguments(getIntent().getExtras());
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.player_layout, controlFragment)
                    .commit();
        }


        // Below API 26 pipBuilder stays null, so enterPip and setPipActions do nothing there.
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O) {
            pipBuilder = new PictureInPictureParams.Builder();
        }
        // A failure to register the call-state listener is only logged and does not stop the
        // activity from starting.
        try {
            TelephonyManager telMan;
            telMan = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
            telMan.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
        } catch (Exception e) {
            LogUtils.e(TAG,"telLestener:"+e.getMessage());
        }


        // Removing before sending leaves at most one message 13 pending, delivered 5 seconds
        // later.
        handler.removeMessages(13);
        handler.sendEmptyMessageDelayed(13, (5)*1000);

    }

    @Override
    public final void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }

    @Override
    public final void onDestroy() {

        // The engine teardown clears eventListener first, so no playback callbacks reach this
        // activity while the player is detached and released.
        LogUtils.i(TAG,"onDestroy~~~111");
        ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);

        if (gridPlayer != null) {
            GridPlayHelper.stopPlayer();
        }

        PlaybackEngine engine = playerFragment.vlcView.vlcPlayer;
        if (engine != null) {
            engine.eventListener = null;
            engine.released = true;
            engine.detachView();
            engine.mediaPlayer.release();
        }

        audioManager = null;
        finish();
        super.onDestroy();

        LogUtils.i(TAG,"onDestroy~~~222");
    }

    /**
     * The position is saved before the picture-in-picture check, so it is stored even when
     * playback keeps running in the small window.
     */
    @Override
    public final void onPause() {

        super.onPause();
        savePlaybackPosition();

        if (inPictureInPicture) {
            return;
        }

        LogUtils.i(TAG,"onPause");
        // Outside picture-in-picture mode, leaving the foreground pauses playback; onResume calls
        // start() again.
        playerFragment.vlcView.vlcPlayer.pause();

    }

    @Override
    public final void onPictureInPictureModeChanged(boolean isInPictureInPictureMode) {
        super.onPictureInPictureModeChanged(isInPictureInPictureMode);
        if (isInPictureInPictureMode) {
            LogUtils.d(TAG, "onStart PIP");
            inPictureInPicture = true;
            updatePipControls(playerFragment.vlcView.vlcPlayer.isPlaying());
            mediaControlReceiver = new MediaControlReceiver(this);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                // From Android 13, runtime-registered receivers must declare whether they are
                // exported; RECEIVER_EXPORTED lets the PendingIntent broadcasts from the PiP
                // window reach the receiver.
                registerReceiver(mediaControlReceiver, new IntentFilter("media_control"), Context.RECEIVER_EXPORTED);
            } else {
                registerReceiver(mediaControlReceiver, new IntentFilter("media_control"));
            }
        } else {
            LogUtils.d(TAG, "onStart NOT PIP");
            inPictureInPicture = false;
            unregisterReceiver(mediaControlReceiver);
            mediaControlReceiver = null;
            VlcVideoView vlcView = playerFragment.vlcView;
            if (vlcView != null && !vlcView.vlcPlayer.isPlaying()) {
                showOverlayControls(true);
            }
        }
    }

    @Override
    public final void onUserLeaveHint() {
    }

    /**
     * Position is stored per title and only when the engine is prepared. It is kept only when it
     * lies strictly between 1 s and 3 s before the end, and the saved value is 200 ms earlier than
     * the current position. Example: duration 600000 and position 125000 store and broadcast
     * 124800. Position 598500 is past 597000, so the entry is removed and the next start begins
     * from zero.
     */
    public final void savePlaybackPosition() {
        PlayerPreference cache =new PlayerPreference(this, playerItem.Title);
        if (playerFragment.vlcView.vlcPlayer.isPrepared()) {

            long lastPos = playerFragment.vlcView.getCurrentPosition();
            if ((lastPos > 1000) && (lastPos < playerFragment.vlcView.getDuration()-3*1000)) {
                cache.savePosition(lastPos-200);

                //브로드 케스트 Activity 전달
                Intent intent = new Intent();
                intent.setAction("belrator.PLAYER.lastPlayTime");
                intent.putExtra("pos", lastPos-200);
                sendBroadcast(intent);
            } else {
                cache.removePosition();
            }
        }
    }

    @Override
    public final boolean onDoubleTap(MotionEvent e) {
        LogUtils.d(TAG, "onDoubleTap: ");

        if(controlFragment.unlockButton.getVisibility() == View.VISIBLE){
            return true;
        }



        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);

        if (e.getX() < metrics.widthPixels/2) {
            playerFragment.seekBy( -10*1000 );
        } else {
            playerFragment.seekBy(+10*1000);
        }

        return true;
    }

    @Override
    public final boolean onDoubleTapEvent(MotionEvent e) {
        return false;
    }

    @Override
    public final boolean onDown(MotionEvent e) {
        LogUtils.d(TAG, "onDown: ");
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);

        if (e.getX() < metrics.widthPixels/2) {
            touchSide = 1;
        } else {
            touchSide = 2;
        }
        return true;
    }

    @Override
    public final boolean onFling(MotionEvent e, MotionEvent moveEvent, float velocityX, float velocityY) {
        return false;
    }

    @Override
    public final void onLongPress(MotionEvent e) {

    }

    @Override
    public final boolean onScroll(MotionEvent downEvent, MotionEvent moveEvent, float distanceX, float distanceY) {
        float difY;
        long seekTarget;


        if (playerFragment == null) return false;
        if (playerFragment.vlcView == null) return false;
        if (controlFragment == null) return false;

        if(controlFragment.unlockButton.getVisibility() == View.VISIBLE){
            return false;
        }



        if (!playerFragment.vlcView.vlcPlayer.isPlaying()) { return false; } //비디오 정지 상태는 터치 안되게

        if(downEvent.getY() < 20){ return false;}

        if (downEvent.getX() < 40) return false;
        if (downEvent.getX() > getWindow().getDecorView().getWidth() - 40) return false;

        try {
            difY = moveEvent.getY() - downEvent.getY();
            float difX = moveEvent.getX() - downEvent.getX();
            LogUtils.d(TAG, "onScroll: "+difX + " : " + difY);

            // The mode is chosen once per gesture, on the first event where the total movement is
            // at least 1 px on both axes; the larger axis wins, and ACTION_UP resets the mode to
            // 0.
            if ((Math.abs(difX) >= 1 && Math.abs(difY) >= 1) && (scrollMode == 0)) {

                if (Math.abs(difX) > Math.abs(difY)) scrollMode = 1;
                else scrollMode = 2;
            }
            if (scrollMode == 1) {
                // distanceX is the previous x minus the current x, so dragging right increases
                // seekOffset. Example: a 50 px drag right at position 60000 gives an offset of 50
                // and a target of 65000, shown with a +5000 ms difference. Nothing seeks until
                // ACTION_UP.
                seekOffset -= (long) distanceX;
                seekTarget = seekOffset * 100;
                long videoTime = playerFragment.vlcView.getCurrentPosition();
                seekTarget += videoTime;
                // A negative target shows "00:00" in place of both the time and the difference.
                showOsdMessage(
                        (seekTarget>=0L?PlayerUtils.millisToString(seekTarget):"00:00") + "\n[" +
                                (seekTarget-videoTime>=0L?"+":"") + (seekTarget>=0L?PlayerUtils.millisToString(seekTarget-videoTime):"00:00") + "]"
                );
                LogUtils.d(TAG,  "onScroll: SCROLLING_HORIZONTAL <--->" + " " + seekOffset);
                return true;
            } else if (scrollMode == 2) {
                // distanceY is the previous y minus the current y, so a positive value means the
                // finger moved up; both branches pass the sign on unchanged. A zero distanceY
                // falls through to the final return true.
                if (distanceY > 0) {
                    if (touchSide == 1) { //left side will raise/lower brightness
                        adjustBrightness(distanceY);
                    } else if (touchSide == 2) { //right side will change Volume
                        adjustVolume(distanceY);
                    }
                    return true;
                } else if (distanceY < 0) {
                    if (touchSide == 1) { //left side will raise/lower brightness
                        adjustBrightness(distanceY);
                    } else if (touchSide == 2) { //right side will change Volume
                        adjustVolume(distanceY);
                    }
                    return true;
                }
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    @Override
    public final void onShowPress(MotionEvent e) {

    }

    @Override
    public final boolean onSingleTapConfirmed(MotionEvent e) {
        if (controlFragment.controlsVisible) {
            showOverlayControls(false);
        } else {
            showOverlayControls(true);
        }
        return false;
    }

    @Override
    public final boolean onSingleTapUp(MotionEvent e) {
        return false;
    }

    @Override
    public final void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        LogUtils.i(TAG,"post create", "start");

        Intent startIntent;

        try {
            startIntent = getIntent();

            //그리드 실행
            if (startIntent.getSerializableExtra("GRID_ITEM") != null) {
                gridFileInfo = (GridFileInfo) startIntent.getSerializableExtra("GRID_ITEM");
                if(gridPlayer==null) {
                    LogUtils.i(TAG,"post create", "grid_object");

                    gridPlayer = new GridPlayHelper(this, gridFileInfo);
                    LogUtils.i(TAG,"post create localfilename", gridFileInfo.getLocalFilename());


                    gridPlayer.launchGridPlayer();
                }


            } else if (startIntent.getSerializableExtra("PLAY_ITEM") != null) {
                LogUtils.i(TAG,"post create", "play_object");

                //일반 영상 play
                playerItem = (PlayerItem) startIntent.getSerializableExtra("PLAY_ITEM");
                if(playerItem != null) {
                    // Check if any previous playback position exists
                    PlayerPreference cache = new PlayerPreference(this, playerItem.Title);
                    // The resume position travels inside playerItem.StartPlayPos; the same wiring
                    // and playVideo call run whether or not a saved position exists.
                    playerItem.StartPlayPos = cache.getPosition();
                    if (playerItem.StartPlayPos > 0) {
                        if(playerItem != null) {
                            // The control fragment is given the playback view before setPlayItem
                            // and before playback starts.
                            controlFragment.player = playerFragment.vlcView;
                            controlFragment.setPlayItem(playerItem);
                            playerFragment.playVideo(playerItem, false);
                            playerItem.StartTime = System.currentTimeMillis();
                        }

                    } else{
                        controlFragment.player = playerFragment.vlcView;
                        controlFragment.setPlayItem(playerItem);
                        playerFragment.playVideo(playerItem, false);
                        playerItem.StartTime = System.currentTimeMillis();
                    }
                }

            }

        } catch (Exception e) {
            LogUtils.e(TAG, e.getMessage());
        }
    }

    @Override
    public final void onResume() {
        super.onResume();
        if (gridPlayer != null) {
            if (gridPlayer.isPending) {
                gridPlayer.isPending = false;

                if (GridPlayHelper.downloadThread != null) {
                    try {
                        LogUtils.d("GridPlayHelper", "pauseGrid  is OK");
                        DownloadThread downloadThread = GridPlayHelper.downloadThread;
                        Streaming streaming = DownloadThread.streaming;
                        if (streaming != null) {
                            streaming.resumeStreaming();
                            downloadThread.paused = false;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    LogUtils.w("GridPlayHelper", "pauseGrid  is null");
                }
            }
        }

        if(playerFragment!=null && playerFragment.vlcView!=null){
            playerFragment.vlcView.vlcPlayer.start();
        }

        LogUtils.i(TAG,"onResume");
    }
    @Override
    public final void onStop() {
        super.onStop();

        LogUtils.i(TAG,"onStop");
        if (gridPlayer != null) {
            gridPlayer.isPending = true;
            if (GridPlayHelper.downloadThread != null) {
                try {
                    LogUtils.d("GridPlayHelper", "pauseGrid  is OK");
                    DownloadThread downloadThread = GridPlayHelper.downloadThread;
                    Streaming streaming = DownloadThread.streaming;
                    if (streaming != null) {
                        streaming.pauseStreaming();
                        downloadThread.paused = true;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                LogUtils.w("GridPlayHelper", "pauseGrid  is null");
            }
        }
        savePlaybackPosition();


        if(inPictureInPicture){
            LogUtils.i(TAG,"PIP onStop");

            if (gridPlayer != null) {
                GridPlayHelper.stopPlayer();
            }

            PlaybackEngine engine = playerFragment.vlcView.vlcPlayer;
            if (engine != null) {
                engine.eventListener = null;
                engine.released = true;
                engine.detachView();
                engine.mediaPlayer.release();
            }

            audioManager = null;
            finish();

        }
    }


    @Override
    public final void onStart() {
        super.onStart();
    }



    @Override
    public final boolean onTouchEvent(MotionEvent event) {
        if (gestureDetector.onTouchEvent( event )) {
            return true;
        }

        if (event.getAction() == MotionEvent.ACTION_UP) { //Check for ACTION_UP
            LogUtils.d(TAG, "ACTION_UP" );
            if (scrollMode == 1) {
                // Applies the accumulated horizontal scroll: an offset of 50 seeks by 5000 ms, and
                // the offset then returns to 0 for the next gesture.
                playerFragment.seekBy(seekOffset * 100L);
                seekOffset = 0;
            }
            scrollMode = 0;
            touchSide = 0;
        }
        return super.onTouchEvent( event );
    }



    public final void setPreviewOverlayVisible(boolean visible) {
        LogUtils.d(TAG, "showOverlayControls:" + visible);
        LogUtils.d(TAG, "showOverlayControls preview:" + playerItem.getIsPreview());
        // Only preview items change the preview overlay, through a static call on PlayerFragment.
        if(!playerItem.getIsPreview()) return;

        PlayerFragment.showPreview(visible);
    }

    /**
     * Only logs its arguments.
     */
    public final void setPreViewPosition(int progress, int controlsHeight) {
        LogUtils.d(TAG, "setPreViewPosition:" + progress + " : " + controlsHeight);
    }

    public final void showOverlayControls(boolean visible) {



        LogUtils.d(TAG, "showOverlayControls:"+visible);

        if (visible) {
            // Reset hide controls timer
            handler.removeMessages(1);
            Message msg = handler.obtainMessage(2);
            handler.sendMessageDelayed(msg, 0);
            msg = handler.obtainMessage(1);
            handler.sendMessageDelayed(msg, overlayTimeout);
        } else {
            // Remove timer message

            handler.removeMessages(1);
            Message msg = handler.obtainMessage(1);
            handler.sendMessageDelayed(msg, 0);
        }
    }


    @Override
    public final void finish() {
        LogUtils.i(TAG,"finishAndRemoveTask OK");
        super.finishAndRemoveTask();
    }

    /**
     * Sets inPictureInPicture before the mode switch and cancels pending messages 1 and 2, so
     * neither fires while the controls are hidden in the small window.
     */
    public final void enterPip() {
        LogUtils.d(TAG, "pictureInPictureMode");
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if(pipBuilder != null) {
                inPictureInPicture = true;
                enterPictureInPictureMode(pipBuilder.build());
                if(handler.hasMessages(2)) handler.removeMessages(2);
                if(handler.hasMessages(1)) handler.removeMessages(1);
                controlFragment.hideControls();
            }
        }
    }


    /**
     * Builds a single-action list, so each call replaces any earlier PiP action. The request code
     * keeps the play and pause PendingIntents distinct; each broadcasts "media_control" with its
     * control_type to the receiver registered in onPictureInPictureModeChanged.
     */
    public final void setPipActions(int icon, String title, int controlType, int requestCode) {
        final ArrayList<RemoteAction> actions = new ArrayList<>();
        final PendingIntent intent = PendingIntent.getBroadcast(this, requestCode, new Intent("media_control").putExtra("control_type", controlType), PendingIntent.FLAG_IMMUTABLE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            final Icon ic;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ic = Icon.createWithResource(this, icon);
            else ic = null;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) actions.add(new RemoteAction(ic, title, title, intent));
        }
        if (pipBuilder != null) {
            LogUtils.i(TAG,"pip pipBuilder 55555555555555");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                LogUtils.i(TAG,"pip pipBuilder 66");
                pipBuilder.setActions(actions);
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                LogUtils.i(TAG,"pip pipBuilder 787878787");
                // Applies the updated actions to the current or next picture-in-picture window.
                setPictureInPictureParams(pipBuilder.build());
            }
        }
    }

    /**
     * Shows a pause action (type 2, request 2) while playing and a play action (type 1, request 1)
     * otherwise. When a resume position was loaded, it also queues message 12 after 50 ms.
     */
    public final void updatePipControls(boolean isPlaying) {
        if(playerItem != null) {

            if (playerItem.StartPlayPos > 0) {
                Message msg = handler.obtainMessage(12);
                handler.sendMessageDelayed(msg, 50);

            }

            LogUtils.d(TAG, "" + inPictureInPicture);
            if (isPlaying) {
                LogUtils.i(TAG, "pip update aaaaaaaaaaa");
                setPipActions(R.drawable.cast_ic_expanded_controller_pause, "pause", 2, 2);
            } else {
                LogUtils.i(TAG, "pip update bbbbbbbbbbbbbbb");
                setPipActions(R.drawable.cast_ic_expanded_controller_play, "play", 1, 1);
            }
        }
    }



    @Override
    public void onClick(View v) {
        int id = v.getId();

        if (id == R.id.button2) {

            // Stops the grid player through its static method, then replays playerItem with true
            // as playVideo's second argument, where onPostCreate passes false.
            GridPlayHelper.stopPlayer();
            playerFragment.playVideo(playerItem, true);

        } else if (id == R.id.button3) {
            LogUtils.d(TAG, "3333333");
        }
    }
    @Override
    public final void onResumeFragments() {
        super.onResumeFragments();
    }
}
