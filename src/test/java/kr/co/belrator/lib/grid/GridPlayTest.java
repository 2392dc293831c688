/*
 * Plays grid links end to end. Each test builds a link's base64 JSON data, parses it into a
 * GridFileInfo and opens PlayerActivity with it as the GRID_ITEM extra. TestHost serves the sample
 * files locally, and GridPlayHelper's download thread fetches them through the stream engine.
 * Tests wait on that thread or on playback with TestHost.until. They cover the fetched file and
 * subtitle, the start time, the debug text, both fallbacks to the mobile URL, the switch by hand,
 * and holding, resuming and ending the transfer with the activity's lifecycle.
 */
package kr.co.belrator.lib.grid;

import android.content.Intent;
import android.util.Base64;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.net.ServerSocket;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import kr.co.belrator.lib.R;
import kr.co.belrator.lib.player.PlayerActivity;
import kr.co.belrator.lib.player.TestHost;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class GridPlayTest {
    private final TestHost host = new TestHost();
    private final File cache = RuntimeEnvironment.getApplication().getCacheDir();

    @After
    public void close() {
        host.close();
    }

    /** The link's data, parsed as Streaming parses it. */
    private static GridFileInfo gridInfo(String server, String file, String mobileUrl, String extra) throws Exception {
        // The mobile URL is URL-encoded inside the JSON, and extra is spliced in raw before the
        // closing braces, so it must start with a comma.
        String json = "{\"data\":{\"site\":\"t\",\"index\":\"0\",\"server\":\"" + server + "\",\"serverfilename\":\"" + file
                + "\",\"hash\":\"0\",\"filesize\":\"0\",\"title\":\"Grid\",\"localfilename\":\"grid.mp4\",\"mobile_url\":\""
                + URLEncoder.encode(mobileUrl, "UTF-8") + "\"" + extra + "}}";
        GridFileInfo info = new GridFileInfo(RuntimeEnvironment.getApplication());
        // NO_WRAP keeps the base64 on one line.
        assertTrue(info.setParseEncodeJson(Base64.encodeToString(json.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP), ""));
        return info;
    }

    /** A grid player on the link's data. */
    private ActivityController<PlayerActivity> gridPlayer(String server, String file, String mobileUrl, String extra) throws Exception {
        return host.player(new Intent().putExtra("GRID_ITEM", gridInfo(server, file, mobileUrl, extra)));
    }

    private static boolean playing(PlayerActivity activity) {
        return activity.playerFragment.vlcView.vlcPlayer.isPlaying();
    }

    private static boolean gridEnded() {
        // Reads GridPlayHelper's static thread, so a grid player must have started it first.
        return !GridPlayHelper.downloadThread.isAlive();
    }

    @Test
    public void gridPlayFetchesTheFileAndPlaysIt() throws Exception {
        // The extra fields add a subtitle track with its local file name and a user login; the
        // password must never reach the log.
        PlayerActivity activity = gridPlayer(host.serve(0), "sample.mp4", "",
                ",\"track\":\"sub.vtt\",\"tracklocalfilename\":\"grid.vtt\",\"user_name\":\"u\",\"user_pwd\":\"pw-secret\"").get();
        TestHost.until("playing", 10, () -> playing(activity));
        assertEquals("Grid", activity.controlFragment.titleText.getText().toString());
        assertEquals("0:20", activity.controlFragment.lengthText.getText().toString());
        // The downloaded grid.mp4 in the cache must match the sample byte for byte, and the
        // subtitle, fetched to grid.vtt, is handed to the player.
        assertArrayEquals(Files.readAllBytes(TestHost.SAMPLE.toPath()), Files.readAllBytes(new File(cache, "grid.mp4").toPath()));
        assertEquals(new File(cache, "grid.vtt").getPath(), activity.playerFragment.vlcView.getMediaPlayer().getSubtitle());
        assertTrue(new File(cache, "grid.vtt").isFile());

        TestHost.until("grid thread ended", 10, GridPlayTest::gridEnded);
        GridState state = activity.gridFileInfo.mGridState;
        // Once the thread ends, the state reads 3, the bytes received from the server equal the
        // file size, and the received position sits at the file's end.
        assertEquals(3, state.state);
        assertEquals(TestHost.SAMPLE.length(), state.serverReceiveSize);
        assertEquals(TestHost.SAMPLE.length(), state.currentRevPosition);
        TestHost.assertNotLogged("pw-secret");
    }

    @Test
    public void gridPlayStartsAtTheFileInfosStartTime() throws Exception {
        GridFileInfo info = gridInfo(host.serve(0), "sample.mp4", "", "");
        // A start time set on the file info is sought once playing, while PlayerItem's
        // StartPlayPos stays 0.
        info.setPlayStartTime(5000);
        PlayerActivity activity = host.player(new Intent().putExtra("GRID_ITEM", info)).get();
        TestHost.until("playing", 10, () -> playing(activity));
        TestHost.run(100);
        assertEquals(0, activity.playerItem.StartPlayPos);
        long position = activity.playerFragment.vlcView.getCurrentPosition();
        assertTrue(position + "", position >= 5000 && position < 6000);
    }

    @Test
    public void debugTextShowsTheGridStateWithPlayerLog() throws Exception {
        // An empty player.log in the files directory makes the debug text show: it begins with the
        // video line, holds the rate and position, and carries the grid state text.
        assertTrue(new File(RuntimeEnvironment.getApplication().getFilesDir(), "player.log").createNewFile());
        PlayerActivity activity = gridPlayer(host.serve(0), "sample.mp4", "", "").get();
        TestHost.until("debug text", 10, () -> activity.playerFragment.debugText.getText().toString().contains("state 3"));
        String debug = activity.playerFragment.debugText.getText().toString();
        assertTrue(activity.playerFragment.debugText.isShown());
        assertTrue(debug, debug.startsWith("video ") && debug.contains("\nrate 1.0, position "));
        assertTrue(debug, debug.contains("received " + TestHost.SAMPLE.length()));
    }

    @Test
    public void unreachableServerFallsBackToTheMobileUrlAfterSevenSeconds() throws Exception {
        int closedPort;
        // Binding port 0 and then closing the socket leaves a port that nothing listens on.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        String mobile = "http://" + host.serve(0) + "/sample.mp4";
        long start = System.currentTimeMillis();
        PlayerActivity activity = gridPlayer("127.0.0.1:" + closedPort, "sample.mp4", mobile, "").get();
        TestHost.until("mobile play", 20, () -> activity.playerItem.IsChangeMobile && playing(activity));
        // The switch to the mobile URL comes no sooner than 7 s after opening, and by then the
        // grid thread has ended.
        assertTrue(System.currentTimeMillis() - start >= 7000);
        assertEquals(mobile, activity.playerFragment.vlcView.vlcPlayer.path);
        assertTrue(gridEnded());
    }

    @Test
    public void unplayableGridFileFallsBackToTheMobileUrl() throws Exception {
        String server = host.serve(0), mobile = "http://" + server + "/sample.mp4";
        // A subtitle file served as the video makes the grid file unplayable, which leads to the
        // same fallback.
        PlayerActivity activity = gridPlayer(server, "sub.vtt", mobile, "").get();
        TestHost.until("mobile play", 10, () -> activity.playerItem.IsChangeMobile && playing(activity));
        assertEquals(mobile, activity.playerFragment.vlcView.vlcPlayer.path);
    }

    @Test
    public void mobileButtonSwitchesByHand() throws Exception {
        String mobile = "http://" + host.serve(0) + "/sample.mp4";
        PlayerActivity activity = gridPlayer(host.serve(200), "sample.mp4", mobile, "").get();
        // button2 ends the grid thread at once and then plays the mobile URL.
        activity.findViewById(R.id.button2).performClick();
        assertTrue(gridEnded());
        TestHost.until("mobile play", 10, () -> playing(activity));
        assertTrue(activity.playerItem.IsChangeMobile);
        assertEquals(mobile, activity.playerFragment.vlcView.vlcPlayer.path);
    }

    @Test
    public void stopPausesTheTransferResumeResumesAndDestroyEnds() throws Exception {
        ActivityController<PlayerActivity> controller = gridPlayer(host.serve(100), "sample.mp4", "", "");
        PlayerActivity activity = controller.get();
        TestHost.until("transfer", 10, () -> activity.gridFileInfo.mGridState.serverReceiveSize > 0);
        controller.pause().stop();
        // The engine is read from DownloadThread's static field.
        kr.co.belrator.mstreamgrid.Streaming engine = DownloadThread.streaming;
        // held: the engine's transfer thread waits, with the read in flight at the pause counted
        TestHost.until("transfer held", 10, () -> Thread.getAllStackTraces().keySet().stream()
                .filter(thread -> thread.getName().equals("mstreamgrid")).allMatch(thread -> thread.getState() == Thread.State.WAITING));
        // A fresh GridFileInfo parses one engine report while the transfer is held; 600 ms later
        // the activity's own info parses another. Both must show state 2, the same partial byte
        // count and a speed of 0, so nothing moves during the pause.
        GridFileInfo held = new GridFileInfo(activity);
        held.parseDownInfo(engine.getStreamingInfo());
        Thread.sleep(600);
        activity.gridFileInfo.parseDownInfo(engine.getStreamingInfo());
        assertEquals(2, held.mGridState.state);
        assertTrue(held.mGridState.serverReceiveSize < TestHost.SAMPLE.length());
        assertEquals(held.mGridState.serverReceiveSize, activity.gridFileInfo.mGridState.serverReceiveSize);
        assertEquals(0, activity.gridFileInfo.mGridState.speed);

        // Restarting carries the transfer to the end (state 3) and then plays; destroy releases
        // the player and stops it.
        controller.start().resume();
        TestHost.until("grid thread ended", 10, GridPlayTest::gridEnded);
        assertEquals(3, activity.gridFileInfo.mGridState.state);
        TestHost.until("playing", 10, () -> playing(activity));
        controller.pause().stop().destroy();
        assertTrue(activity.playerFragment.vlcView.vlcPlayer.released);
        assertFalse(activity.playerFragment.vlcView.vlcPlayer.isPlaying());
    }
}
