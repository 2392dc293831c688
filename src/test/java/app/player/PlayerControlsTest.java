/*
 * Checks the player screen's controls end to end on a sample clip played under Robolectric through
 * TestHost. The tests cover title, length and clock, play and pause, seeking, the speed and aspect
 * cycles, rotation and lock, touch gestures, the subtitle and picture-in-picture menu, saved
 * resume positions, call handling, state restore, the end of playback, and seeking before the
 * media exists. Each test opens a player with host.playing or host.player and drives it by clicks,
 * listener calls or built MotionEvents. It advances the looper with TestHost.run and reads
 * positions from the video view. The length and aspect asserts show the sample is 20 s long and
 * 160 by 90.
 */
package app.player;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.SystemClock;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowTelephonyManager;

import kr.co.belrator.lib.R;
import kr.co.belrator.lib.player.PlayerActivity;
import kr.co.belrator.lib.player.PlayerItem;
import kr.co.belrator.lib.player.PlayerUtils;
import kr.co.belrator.lib.player.TestHost;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PlayerControlsTest {
    private final TestHost host = new TestHost();

    /**
     * Runs after every test, even a failed one, so one test's player doesn't carry into the next.
     */
    @After
    public void close() {
        host.close();
    }

    private static long position(PlayerActivity activity) {
        return activity.playerFragment.vlcView.getCurrentPosition();
    }

    private static String osd(PlayerActivity activity) {
        // The message layer must be visible before its text is read, so stale text in a hidden
        // layer fails the test.
        assertEquals(View.VISIBLE, activity.playerFragment.infoLayer.getVisibility());
        return activity.playerFragment.infoText.getText().toString();
    }

    @Test
    public void plainPlayShowsLengthAndAdvancingTime() {
        PlayerActivity activity = host.playing("Plain");
        PlayerControlFragment controls = activity.controlFragment;
        assertEquals("Plain", controls.titleText.getText().toString());
        assertEquals("0:20", controls.lengthText.getText().toString());
        // The seek bar's range is the media length in ms: 20000 for the 20 s sample shown as 0:20.
        assertEquals(20000, controls.seekBar.getMax());
        TestHost.run(3000);
        // After 3000 ms of looper time the bar must stand at 2750 or more, which leaves 250 ms of
        // slack.
        assertTrue(controls.seekBar.getProgress() >= 2750);
        // The clock text must match the bar's own progress once formatted.
        assertEquals(PlayerUtils.millisToString(controls.seekBar.getProgress()), controls.timeText.getText().toString());
    }

    @Test
    public void playButtonPausesAndPlays() {
        PlayerActivity activity = host.playing("Toggle");
        activity.controlFragment.playButton.performClick();
        assertFalse(activity.playerFragment.vlcView.vlcPlayer.isPlaying());
        long paused = position(activity);
        TestHost.run(2000);
        // While paused, the position holds across 2 s of looper time.
        assertEquals(paused, position(activity));
        activity.controlFragment.playButton.performClick();
        // Playback follows the looper clock, so after resuming the position gains exactly the
        // uptime that passed.
        long clock = SystemClock.uptimeMillis();
        TestHost.run(2000);
        assertEquals(SystemClock.uptimeMillis() - clock, position(activity) - paused);
    }

    @Test
    public void seekBarSeeksOnRelease() {
        PlayerActivity activity = host.playing("Seek");
        SeekBarListener listener = activity.controlFragment.seekListener;
        // Setting progress while the thumb is held must not seek; only the release seeks, and it
        // lands exactly on the bar's value.
        listener.onStartTrackingTouch(activity.controlFragment.seekBar);
        activity.controlFragment.seekBar.setProgress(12000);
        assertTrue(position(activity) < 1000);
        listener.onStopTrackingTouch(activity.controlFragment.seekBar);
        assertEquals(12000, position(activity));
    }

    @Test
    public void speedCyclesThroughRates() {
        PlayerActivity activity = host.playing("Speed");
        // One click from the start rate gives 1.2 and shows "1.2 x speed"; the position then grows
        // 1.2 times as fast as uptime, within 1 ms.
        activity.controlFragment.speedButton.performClick();
        assertEquals(1.2f, activity.playerFragment.vlcView.getPlaybackSpeed(), 0.001f);
        assertEquals("1.2 x speed", osd(activity));
        long before = position(activity), clock = SystemClock.uptimeMillis();
        TestHost.run(1000);
        assertEquals((SystemClock.uptimeMillis() - clock) * 1.2, position(activity) - before, 1);
        // Four more clicks from 1.2 end at 0.5.
        for (int click = 0; click < 4; click++)
            activity.controlFragment.speedButton.performClick();
        assertEquals(0.5f, activity.playerFragment.vlcView.getPlaybackSpeed(), 0.001f);
    }

    @Test
    public void aspectRatioCyclesWithTheTrackSize() {
        PlayerActivity activity = host.playing("Aspect");
        View size = activity.controlFragment.sizeButton;
        org.videolan.libvlc.MediaPlayer player = activity.playerFragment.vlcView.getMediaPlayer();
        int width = activity.playerFragment.vlcView.getWidth(), height = activity.playerFragment.vlcView.getHeight();
        // The first click fills the view by scaling the 160 by 90 video to cover it; for example a
        // 320 by 90 view is wider than 16:9, so the scale is 320/160 = 2.
        size.performClick();
        assertEquals("Fill screen", osd(activity));
        float ratio = 160f / 90f;
        assertEquals((float) width / height >= ratio ? width / 160f : height / 90f, player.getScale(), 0.001f);
        // The second click stretches to the view's exact width:height with scale 0; the third
        // clears the forced ratio and shows "Best fit".
        size.performClick();
        assertEquals(width + ":" + height, player.getAspectRatio());
        assertEquals(0f, player.getScale(), 0f);
        size.performClick();
        assertNull(player.getAspectRatio());
        assertEquals("Best fit", osd(activity));
    }

    @Test
    public void rotateLockAndAutoHide() {
        PlayerActivity activity = host.playing("Controls");
        PlayerControlFragment controls = activity.controlFragment;
        // Rotate requests sensor landscape.
        controls.rootView.findViewById(R.id.player_overlay_rotate).performClick();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.getRequestedOrientation());

        // Locking hides the main controls but leaves the unlock button showing; unlocking brings
        // them back.
        controls.rootView.findViewById(R.id.lock_overlay_button).performClick();
        assertEquals("Controls locked", osd(activity));
        assertEquals(View.INVISIBLE, controls.contentControls.getVisibility());
        assertEquals(View.VISIBLE, controls.unlockButton.getVisibility());
        controls.unlockButton.performClick();
        assertEquals("Controls unlocked", osd(activity));
        assertEquals(View.VISIBLE, controls.contentControls.getVisibility());

        // With no further input, the controls and the message both hide within 3.5 s.
        TestHost.run(3500);
        assertFalse(controls.controlsVisible);
        assertEquals(View.INVISIBLE, controls.getView().getVisibility());
        assertEquals(View.INVISIBLE, activity.playerFragment.infoLayer.getVisibility());
    }

    /**
     * Builds one event with its own down and event times and feeds it through the activity, so the
     * player's touch handling sees a real touch; recycle returns the event to the pool.
     */
    private static void touch(PlayerActivity activity, int action, float x, float y, long downTime, long at) {
        MotionEvent event = MotionEvent.obtain(downTime, at, action, x, y, 0);
        activity.dispatchTouchEvent(event);
        event.recycle();
    }

    /** A drag from (x, y) through each of the points, then the finger lifts. */
    private static void drag(PlayerActivity activity, float x, float y, float... points) {
        // Each move comes 30 ms after the last and the lift 30 ms after the final move; the points
        // are x, y pairs and must not be empty, since the lift reads the last pair.
        long down = SystemClock.uptimeMillis(), at = down;
        touch(activity, MotionEvent.ACTION_DOWN, x, y, down, at);
        for (int i = 0; i < points.length; i += 2)
            touch(activity, MotionEvent.ACTION_MOVE, points[i], points[i + 1], down, at += 30);
        touch(activity, MotionEvent.ACTION_UP, points[points.length - 2], points[points.length - 1], down, at + 30);
    }

    private static void tap(PlayerActivity activity, float x, float y, long at) {
        touch(activity, MotionEvent.ACTION_DOWN, x, y, at, at);
        // A tap is a down and an up at one spot, 40 ms apart.
        touch(activity, MotionEvent.ACTION_UP, x, y, at, at + 40);
    }

    @Test
    public void gesturesToggleSeekAndAdjust() {
        PlayerActivity activity = host.playing("Gestures");
        float left = 100, right = 220, y = 300;
        tap(activity, left, y, SystemClock.uptimeMillis());
        // After a lone tap and 400 ms, the controls toggle: the first tap hides them, the second
        // shows them again.
        TestHost.run(400);
        assertFalse(activity.controlFragment.controlsVisible);
        tap(activity, left, y, SystemClock.uptimeMillis());
        TestHost.run(400);
        assertTrue(activity.controlFragment.controlsVisible);

        long at = SystemClock.uptimeMillis(), before = position(activity);
        // Two taps 150 ms apart at x 220 jump 10 s forward; the same two taps at x 100, a second
        // later, jump back the same 10 s.
        tap(activity, right, y, at);
        tap(activity, right, y, at + 150);
        assertEquals(before + 10000, position(activity));
        tap(activity, left, y, at + 1000);
        tap(activity, left, y, at + 1150);
        assertEquals(before, position(activity));

        // A 30 px sideways drag seeks about 3 s forward, within 100 ms, and the message ends with
        // the offset "[+0:03]".
        drag(activity, left, y, left + 30, y + 2);
        assertEquals(before + 3000, position(activity), 100);
        assertTrue(osd(activity).endsWith("[+0:03]"));

        // Starting from a system brightness of 128, a 50 px upward drag on the left shows
        // "Brightness\n51%".
        Settings.System.putInt(activity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 128);
        drag(activity, left, y, left + 1, y - 50);
        assertEquals("Brightness\n51%", osd(activity));

        android.media.AudioManager audio = activity.audioManager;
        int volume = audio.getStreamVolume(android.media.AudioManager.STREAM_MUSIC);
        // On the right, four upward moves of 20 px each raise the music stream by one step and
        // show a Volume message, which hides again within 300 ms.
        drag(activity, right, y, right + 1, y - 20, right + 1, y - 40, right + 1, y - 60, right + 1, y - 80);
        assertEquals(volume + 1, audio.getStreamVolume(android.media.AudioManager.STREAM_MUSIC));
        assertTrue(osd(activity).startsWith("Volume\n"));
        TestHost.run(300);
        assertEquals(View.INVISIBLE, activity.playerFragment.infoLayer.getVisibility());
    }

    /**
     * Seeks the way a finished drag does: set the bar, then release.
     */
    private static void seek(PlayerActivity activity, int ms) {
        activity.controlFragment.seekBar.setProgress(ms);
        activity.controlFragment.seekListener.onStopTrackingTouch(activity.controlFragment.seekBar);
    }

    @Test
    public void subtitleMenuAndPictureInPictureControls() {
        // A subtitle URI given up front is loaded with the media, and the CC show item becomes
        // visible once the menu is built.
        PlayerItem item = TestHost.item("Menu", TestHost.SAMPLE.getAbsolutePath());
        item.setSubtitleURI("/data/sub.vtt");
        PlayerActivity activity = host.playing(item).get();
        org.videolan.libvlc.MediaPlayer player = activity.playerFragment.vlcView.getMediaPlayer();
        assertEquals("/data/sub.vtt", player.getSubtitle());
        TestHost.run(100);
        assertTrue(activity.controlFragment.optionsMenu.findItem(R.id.media_cc_show).isVisible());

        // Showing CC swaps in a file ending in cc.vtt; hiding CC restores the item's own subtitle.
        shadowOf(activity).clickMenuItem(R.id.media_cc_show);
        assertTrue(player.getSubtitle().endsWith("cc.vtt"));
        assertTrue(activity.controlFragment.optionsMenu.findItem(R.id.media_cc_hide).isVisible());
        shadowOf(activity).clickMenuItem(R.id.media_cc_hide);
        assertEquals("/data/sub.vtt", player.getSubtitle());

        // Entering picture-in-picture hides the controls, and the mode-change callback registers
        // the receiver that the media_control broadcasts reach.
        shadowOf(activity).clickMenuItem(R.id.media_PIP);
        assertTrue(activity.inPictureInPicture);
        assertFalse(activity.controlFragment.controlsVisible);
        activity.onPictureInPictureModeChanged(true);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("media_control").putExtra("control_type", 2));
        TestHost.run(100);
        assertFalse(activity.playerFragment.vlcView.vlcPlayer.isPlaying());
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("media_control").putExtra("control_type", 1));
        TestHost.run(100);
        assertTrue(activity.playerFragment.vlcView.vlcPlayer.isPlaying());
        // Leaving the mode drops the receiver, so a later pause broadcast is ignored and playback
        // goes on.
        activity.onPictureInPictureModeChanged(false);
        assertNull(activity.mediaControlReceiver);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("media_control").putExtra("control_type", 2));
        TestHost.run(100);
        assertTrue(activity.playerFragment.vlcView.vlcPlayer.isPlaying());
    }

    @Test
    public void positionIsSavedAndResumedOnceForTheTitle() {
        ActivityController<PlayerActivity> first = host.playing(TestHost.item("Resume", TestHost.SAMPLE.getAbsolutePath()));
        seek(first.get(), 6000);
        // Closing saves a position 200 ms before where playback stood: 6000 is saved as 5800.
        first.pause().stop().destroy();
        assertEquals(5800, new PlayerPreference(RuntimeEnvironment.getApplication(), "Resume").getPosition());

        // Reopening the same title resumes near the saved point, and StartPlayPos is back to 0
        // afterwards.
        PlayerActivity second = host.playing("Resume");
        TestHost.run(100);
        assertEquals(0, second.playerItem.StartPlayPos);
        assertTrue(position(second) >= 5800 && position(second) < 6500);
    }

    @Test
    public void savedPositionIsDroppedUnderOneSecondAndNearTheEnd() {
        ActivityController<PlayerActivity> controller = host.playing(TestHost.item("Edge", TestHost.SAMPLE.getAbsolutePath()));
        PlayerPreference preference = new PlayerPreference(RuntimeEnvironment.getApplication(), "Edge");
        // Each pair is a seek and the position saved on pause: 8000 saves 7800, 500 (under one
        // second) saves 0, and 18000 (near the end) also saves 0; resume lets playback go on
        // before the next pair.
        for (int[] seekAndSaved : new int[][] {{8000, 7800}, {500, 0}, {8000, 7800}, {18000, 0}}) {
            seek(controller.get(), seekAndSaved[0]);
            controller.pause();
            assertEquals(seekAndSaved[1], preference.getPosition());
            controller.resume();
        }
    }

    @Test
    public void ringingPausesAndIdlePlaysWhileThePlayerIsOpen() {
        // in a call at the start: Robolectric tells a new listener the state at once, before the
        // player's views are there
        ShadowTelephonyManager telephony = shadowOf(RuntimeEnvironment.getApplication().getSystemService(TelephonyManager.class));
        telephony.setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        ActivityController<PlayerActivity> controller = host.playing(TestHost.item("Call", TestHost.SAMPLE.getAbsolutePath()));
        PlayerActivity activity = controller.get();
        // While the player is open, ringing pauses it and idle plays it again.
        telephony.setCallState(TelephonyManager.CALL_STATE_RINGING);
        assertFalse(activity.playerFragment.vlcView.vlcPlayer.isPlaying());
        telephony.setCallState(TelephonyManager.CALL_STATE_IDLE);
        assertTrue(activity.playerFragment.vlcView.vlcPlayer.isPlaying());

        // After destroy the call listener must be gone: a ring then logs nothing under the
        // activity's tag.
        controller.pause().stop().destroy();
        ShadowLog.clear();
        telephony.setCallState(TelephonyManager.CALL_STATE_RINGING);
        assertTrue(ShadowLog.getLogsForTag("mPlayerActivity").isEmpty());
    }

    @Test
    public void doubleTapPastTheEndGoesToTheEnd() {
        PlayerActivity activity = host.playing("Near end");
        // From 15000 a forward double tap would reach 25000, past the 20000 end, so it stops at
        // 20000.
        seek(activity, 15000);
        long at = SystemClock.uptimeMillis();
        tap(activity, 220, 300, at);
        tap(activity, 220, 300, at + 150);
        assertEquals(20000, position(activity));
    }

    @Test
    public void aPlayerRestoredFromSavedStateTakesUpItsFragments() {
        ActivityController<PlayerActivity> first = host.playing(TestHost.item("Restored", TestHost.SAMPLE.getAbsolutePath()));
        Bundle saved = new Bundle();
        // The rebuilt activity takes up the fragments saved in the bundle and must hold exactly
        // two, not new ones added beside them.
        first.saveInstanceState(saved).pause().stop().destroy();
        ActivityController<PlayerActivity> restored = Robolectric.buildActivity(PlayerActivity.class, first.get().getIntent()).setup(saved);
        PlayerActivity activity = restored.get();
        TestHost.until("playing", 10, () -> activity.playerFragment.vlcView.vlcPlayer.isPlaying());
        assertEquals(2, activity.getSupportFragmentManager().getFragments().size());
        restored.pause().stop().destroy();
        // Destroying the restored activity releases its libvlc player.
        assertTrue(activity.playerFragment.vlcView.vlcPlayer.released);
    }

    @Test
    public void theEndFinishesThePlayer() {
        PlayerActivity activity = host.playing("End");
        // From 19500, playback reaches the end within 1 s: the clock shows the full 0:20 and the
        // activity finishes.
        seek(activity, 19500);
        TestHost.run(1000);
        assertEquals("0:20", activity.controlFragment.timeText.getText().toString());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void seekingBeforeTheMediaIsThereDoesNothing() {
        // The media path doesn't exist yet, so the player waits: seeks and double taps leave the
        // position at 0, nothing plays, and the loading layer shows 0%.
        PlayerActivity activity = host.player(new Intent().putExtra("PLAY_ITEM",
                TestHost.item("Waiting", RuntimeEnvironment.getApplication().getCacheDir() + "/not-yet.mp4"))).get();
        seek(activity, 5000);
        long at = SystemClock.uptimeMillis();
        tap(activity, 220, 300, at);
        tap(activity, 220, 300, at + 150);
        TestHost.run(1500);
        assertEquals(0, position(activity));
        assertFalse(activity.playerFragment.vlcView.vlcPlayer.isPlaying());
        assertEquals(View.VISIBLE, activity.playerFragment.loadingLayer.getVisibility());
        assertEquals("0%", activity.playerFragment.loadingText.getText().toString());
    }
}
