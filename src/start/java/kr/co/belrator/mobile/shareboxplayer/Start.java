/*
 * Drives the app's start-up path under Robolectric and prints what each screen shows instead of
 * asserting. It opens Intro on the -Dlink property, then follows each started activity or service
 * in turn: Intro's intent into Streaming, Streaming's service into PlayerIntentService, and that
 * service's intent into PlayerActivity. Between steps it advances the paused main looper in 50 ms
 * steps, each matched by a real sleep, so background threads and the looper clock keep pace. It
 * samples the player once a second for -Dseconds seconds (8 by default), then closes it through
 * pause, stop and destroy.
 */
package kr.co.belrator.mobile.shareboxplayer;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.Browser;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import app.player.PlayerControlFragment;
import app.player.PlayerFragment;
import kr.co.belrator.lib.player.PlayerActivity;
import kr.co.belrator.lib.player.PlayerIntentService;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: Android's part, with Robolectric as the app's host. It launches Intro with the link
 * given as -Dlink (a VIEW intent with the extra a browser adds), starts each activity and service
 * that the app starts in turn, runs -Dseconds of playback and prints what each screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        // frames only as the looper's clock runs, so that the player's endless loading animation
        // doesn't keep an idle looper busy
        ShadowChoreographer.setPaused(true);
        // An unset -Dlink property parses as an empty URI.
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(System.getProperty("link", "")))
                .putExtra(Browser.EXTRA_APPLICATION_ID, "com.android.browser");
        Activity intro = Robolectric.buildActivity(Intro.class, view).setup().get();
        show("Intro", intro);
        // Intro is printed again after the wait, so a toast or dialog raised meanwhile shows up
        // too; a null intent means Intro started nothing within 5 s, and the run ends there.
        Intent next = await();
        show("Intro", intro);
        if (next == null)
            return;

        Activity streaming = Robolectric.buildActivity(Streaming.class, next).setup().get();
        show("Streaming", streaming);
        // Robolectric records started services without running them, so the test runs this one
        // itself.
        Intent service = shadowOf(streaming).getNextStartedService();
        if (service == null)
            return;
        // Create, then startCommand, hands the intent to the service, which starts PlayerActivity
        // and sends the local broadcast that lets Streaming finish.
        Robolectric.buildService(PlayerIntentService.class, service).create().startCommand(0, 1);
        Intent player = await();
        // The extra 100 ms gives Streaming time to handle that broadcast before its finishing flag
        // is printed.
        run(100);
        System.out.println("[Streaming] finished: " + streaming.isFinishing());
        if (player == null)
            return;

        ActivityController<PlayerActivity> controller = Robolectric.buildActivity(PlayerActivity.class, player).setup();
        PlayerActivity activity = controller.get();
        // Integer.getInteger falls back to 8 when -Dseconds is unset or not a number.
        for (int second = 1; second <= Integer.getInteger("seconds", 8); second++) {
            run(1000);
            PlayerFragment screen = activity.playerFragment;
            PlayerControlFragment controls = activity.controlFragment;
            System.out.println("[Player " + second + "s] " + controls.titleText.getText()
                    + "  " + controls.timeText.getText() + " / " + controls.lengthText.getText()
                    + (screen.vlcView.vlcPlayer.isPlaying() ? "  playing" : "  not playing")
                    + shown("  loading ", screen.loadingLayer, screen.loadingText)
                    + shown("  message ", screen.infoLayer, screen.infoText)
                    + shown("\n  debug: ", screen.debugText, screen.debugText));
        }
        controller.pause().stop().destroy();
        System.out.println("[Player] closed");
    }

    /** Runs the main looper for ms of its clock, in step with the real one. */
    private static void run(long ms) throws InterruptedException {
        // Rounds up to whole 50 ms steps: 100 ms runs 2 steps, 1000 runs 20, and 30 still runs one
        // full step.
        for (long step = 0; step < ms; step += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
    }

    /** The next activity the app starts, within 5 s. */
    private static Intent await() throws InterruptedException {
        // 50 rounds of 100 ms make the 5 s limit, and getNextStartedActivity removes each intent
        // it returns, so the same intent never comes back twice.
        for (int i = 0; i < 50; i++) {
            run(100);
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next != null)
                return next;
        }
        return null;
    }

    private static String shown(String label, View view, TextView text) {
        // A null or hidden view gives "", so absent layers drop out of the status line instead of
        // printing stale text.
        return view != null && view.getVisibility() == View.VISIBLE ? label + text.getText() : "";
    }

    private static void show(String screen, Activity activity) {
        // Every screen passed here needs a view with R.id.version, or getText throws.
        TextView version = activity.findViewById(R.id.version);
        System.out.println("[" + screen + "] version " + version.getText());
        if (ShadowToast.getTextOfLatestToast() != null)
            System.out.println("[" + screen + "] toast: " + ShadowToast.getTextOfLatestToast());
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Prints only an AppCompat alert that is still showing, with its title, message and
        // positive button label.
        if (dialog instanceof AlertDialog && dialog.isShowing()) {
            AlertDialog alert = (AlertDialog) dialog;
            TextView title = alert.findViewById(androidx.appcompat.R.id.alertTitle);
            TextView message = alert.findViewById(android.R.id.message);
            System.out.println("[" + screen + "] dialog: " + title.getText() + ": " + message.getText()
                    + " [" + alert.getButton(AlertDialog.BUTTON_POSITIVE).getText() + "]");
        }
    }
}
