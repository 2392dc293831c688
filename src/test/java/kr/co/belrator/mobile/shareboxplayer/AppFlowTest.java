package kr.co.belrator.mobile.shareboxplayer;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.provider.Browser;
import android.util.Base64;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;

import kr.co.belrator.lib.grid.GridFileInfo;
import kr.co.belrator.lib.player.PlayerActivity;
import kr.co.belrator.lib.player.PlayerIntentService;
import kr.co.belrator.lib.player.TestHost;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AppFlowTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * The payload has no server unless data adds one. payload("") is one of the links expected to
     * be rejected.
     */
    private static String payload(String data) {
        String json = "{\"data\":{\"site\":\"t\",\"index\":\"0\",\"serverfilename\":\"v.mp4\",\"hash\":\"0\",\"filesize\":\"0\","
                + "\"title\":\"Linked\",\"localfilename\":\"v.mp4\"" + data + "}}";
        return Base64.encodeToString(json.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }

    /**
     * A good link: the fixed fields plus a server.
     */
    private static final String GOOD = payload(",\"server\":\"127.0.0.1:8000\"");

    private static Intent link(String payload) {
        // The application id extra is set so the test can check that Intro passes it on to
        // Streaming.
        return new Intent(Intent.ACTION_VIEW, Uri.parse("gridplay://play/" + payload))
                .putExtra(Browser.EXTRA_APPLICATION_ID, "browser");
    }

    private Intent nextStarted() {
        // getNextStartedActivity removes the intent it returns. That is why the first launch test
        // checks with peekNextStartedActivity, so the later call still finds the intent.
        return shadowOf(app).getNextStartedActivity();
    }

    private SharedPreferences shared() {
        return app.getSharedPreferences("belratorShared", 0);
    }

    private static AlertDialog dialog() {
        // The latest dialog must be showing; otherwise the assertion fails before any button is
        // looked up.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    private static String message(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void launchForwardsTheLinkToStreamingAfterHalfASecond() {
        Intro intro = Robolectric.buildActivity(Intro.class, link(GOOD)).setup().get();
        assertEquals("202408160 5.8.16", ((TextView) intro.findViewById(R.id.version)).getText().toString());
        // The forward must not happen within 400 ms of looper time but must happen by 600 ms, so
        // it fires after about half a second.
        TestHost.run(400);
        assertNull(shadowOf(app).peekNextStartedActivity());
        TestHost.run(200);
        Intent streaming = nextStarted();
        assertEquals(Streaming.class.getName(), streaming.getComponent().getClassName());
        // Streaming gets the link URI and the browser id unchanged, and Intro finishes.
        assertEquals("gridplay://play/" + GOOD, streaming.getDataString());
        assertEquals("browser", streaming.getStringExtra(Browser.EXTRA_APPLICATION_ID));
        assertTrue(intro.isFinishing());
    }

    @Test
    public void withoutNetworkIntroToastsAndStays() {
        // With the mobile network info removed, Intro must show the network toast, start nothing
        // and not finish.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        Intro intro = Robolectric.buildActivity(Intro.class, link(GOOD)).setup().get();
        TestHost.run(1000);
        assertEquals(app.getString(R.string.intro_network), ShadowToast.getTextOfLatestToast());
        assertNull(nextStarted());
        assertFalse(intro.isFinishing());
    }

    @Test
    public void savedContentIsReplayedOnceAsShared() {
        // A payload saved under "Content" is replayed as "///" plus the payload with shared=true.
        // The key is then removed, so it plays only once.
        shared().edit().putString("Content", GOOD).commit();
        Robolectric.buildActivity(Intro.class).setup();
        TestHost.run(600);
        Intent replay = nextStarted();
        assertEquals("///" + GOOD, replay.getDataString());
        assertTrue(replay.getBooleanExtra("shared", false));
        assertFalse(shared().contains("Content"));

        // Streaming must also accept the "///" form and hand the parsed GridFileInfo to the
        // service.
        Streaming streaming = Robolectric.buildActivity(Streaming.class, replay).setup().get();
        GridFileInfo info = (GridFileInfo) shadowOf(streaming).getNextStartedService().getSerializableExtra("GRID_ITEM");
        assertEquals("Linked", info.getTitle());
    }

    @Test
    public void referrerLaunchesIntroOnItsContent() {
        // The referrer extra carries the payload.
        app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").setPackage(app.getPackageName())
                .putExtra("referrer", GOOD));
        TestHost.run(100);
        Intent intro = nextStarted();
        assertEquals(Intro.class.getName(), intro.getComponent().getClassName());
        assertEquals("///" + GOOD, intro.getDataString());
        // The default given here is true, so the assertion proves the extra is set to false.
        assertFalse(intro.getBooleanExtra("shared", true));
        // NEW_TASK is needed because the activity is started from a receiver, not from an
        // activity.
        assertTrue((intro.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void goodLinkStartsThePlayerServiceAndStreamingFinishesOnItsBroadcast() throws Exception {
        // A file left in the external caches folder must be deleted when Streaming is created.
        File old = new File(app.getExternalFilesDir("caches"), "old.tmp");
        assertTrue(old.createNewFile());
        Streaming streaming = Robolectric.buildActivity(Streaming.class, link(GOOD)).setup().get();
        assertFalse(old.exists());

        Intent service = shadowOf(streaming).getNextStartedService();
        assertEquals("ACTION_GRID", service.getAction());
        GridFileInfo info = (GridFileInfo) service.getSerializableExtra("GRID_ITEM");
        assertEquals("127.0.0.1:8000", info.getServerIP());
        assertEquals("Linked", info.getTitle());

        // The service is created and its command run directly. The player start is awaited with
        // until because it may happen off the main thread.
        Robolectric.buildService(PlayerIntentService.class, service).create().startCommand(0, 1);
        TestHost.until("player started", 5, () -> shadowOf(app).peekNextStartedActivity() != null);
        Intent player = nextStarted();
        assertEquals(PlayerActivity.class.getName(), player.getComponent().getClassName());
        // The test expects the player to get the very same GridFileInfo object. Streaming must
        // then finish once the service reports.
        assertSame(info, player.getSerializableExtra("GRID_ITEM"));
        TestHost.until("Streaming finished", 5, streaming::isFinishing);
    }

    @Test
    public void badLinksShowTheGuideDialogWhoseButtonQuits() {
        // Neither a payload that doesn't decode nor one without a server may start the service.
        // Both show the same guide dialog, and its positive button finishes Streaming.
        for (String bad : new String[] {"not-base64-json", payload("")}) {
            Streaming streaming = Robolectric.buildActivity(Streaming.class, link(bad)).setup().get();
            AlertDialog dialog = dialog();
            assertEquals(app.getString(R.string.dialog_message_nonstandalone), message(dialog));
            assertNull(shadowOf(streaming).getNextStartedService());
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            TestHost.run(50);
            assertTrue(streaming.isFinishing());
        }
    }

    @Test
    public void newerVersionAsksForUpdateAndSavesThePayload() {
        // The version is above the app's own. With isupdate true the update is forced and there is
        // no negative button; without it the update is optional and the negative button shows.
        String forced = payload(",\"server\":\"127.0.0.1:8000\",\"version\":\"300000000\",\"isupdate\":\"true\"");
        Robolectric.buildActivity(Streaming.class, link(forced)).setup();
        assertFalse(dialog().getButton(AlertDialog.BUTTON_NEGATIVE).isShown());

        String optional = payload(",\"server\":\"127.0.0.1:8000\",\"version\":\"300000000\"");
        Streaming streaming = Robolectric.buildActivity(Streaming.class, link(optional)).setup().get();
        AlertDialog dialog = dialog();
        assertEquals(app.getString(R.string.dialog_message_forseupdate), message(dialog));
        assertTrue(dialog.getButton(AlertDialog.BUTTON_NEGATIVE).isShown());
        assertNull(shadowOf(streaming).getNextStartedService());

        // Accepting saves the payload under "Content" so that Intro can replay it later. It then
        // opens the store page for this package and finishes.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestHost.run(50);
        assertEquals(optional, shared().getString("Content", null));
        Intent store = nextStarted();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertTrue(store.getDataString().endsWith("id=kr.co.belrator.mobile.shareboxplayer"));
        assertTrue(streaming.isFinishing());
    }
}
