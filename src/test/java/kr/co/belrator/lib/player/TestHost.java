package kr.co.belrator.lib.player;

import android.content.Intent;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Runs the main looper, starts players and serves test data on 127.0.0.1. */
public final class TestHost {
    public static final File SAMPLE = new File("src/test/data/sample.mp4");

    private final List<ActivityController<PlayerActivity>> players = new ArrayList<>();
    private final List<HttpServer> servers = new ArrayList<>();

    public TestHost() {
        // frames only as the looper's clock runs, so that the player's endless loading animation
        // doesn't keep an idle looper busy
        ShadowChoreographer.setPaused(true);
    }

    /** Runs the main looper for ms of its clock, letting other threads work meanwhile. */
    public static void run(long ms) {
        for (long step = 0; step < ms; step += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Runs the main looper until the condition holds, for at most seconds of real time. */
    public static void until(String what, int seconds, BooleanSupplier condition) {
        long end = System.nanoTime() + seconds * 1_000_000_000L;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out: " + what, System.nanoTime() < end);
            run(50);
        }
    }

    /** No log line of this test holds the secret. */
    public static void assertNotLogged(String secret) {
        for (ShadowLog.LogItem item : ShadowLog.getLogs())
            assertFalse(item.tag + ": " + item.msg, item.msg.contains(secret));
    }

    public ActivityController<PlayerActivity> player(Intent intent) {
        ActivityController<PlayerActivity> player = Robolectric.buildActivity(PlayerActivity.class, intent).setup();
        players.add(player);
        return player;
    }

    public static PlayerItem item(String title, String uri) {
        PlayerItem item = new PlayerItem();
        item.Title = title;
        item.setVideoURI(uri);
        return item;
    }

    /** A plain play of the item, playing. */
    public ActivityController<PlayerActivity> playing(PlayerItem item) {
        ActivityController<PlayerActivity> player = player(new Intent().putExtra("PLAY_ITEM", item));
        until("playing", 10, () -> player.get().playerFragment.vlcView.vlcPlayer.isPlaying());
        return player;
    }

    /** A plain play of the sample, playing. */
    public PlayerActivity playing(String title) {
        return playing(item(title, SAMPLE.getAbsolutePath())).get();
    }

    /** Serves src/test/data by name, each 1 KB after msPerKilobyte; returns host:port. */
    public String serve(long msPerKilobyte) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            File file = new File("src/test/data", exchange.getRequestURI().getPath());
            if (!file.isFile()) {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            byte[] data = Files.readAllBytes(file.toPath());
            exchange.sendResponseHeaders(200, data.length);
            try (OutputStream out = exchange.getResponseBody()) {
                for (int at = 0; at < data.length; at += 1024) {
                    out.write(data, at, Math.min(1024, data.length - at));
                    out.flush();
                    Thread.sleep(msPerKilobyte);
                }
            } catch (IOException | InterruptedException e) {
                exchange.close();
            }
        });
        server.start();
        servers.add(server);
        return "127.0.0.1:" + server.getAddress().getPort();
    }

    /** Destroys the players still open (which stops their grid threads) and the servers. */
    public void close() {
        for (ActivityController<PlayerActivity> player : players) {
            if (!player.get().isDestroyed())
                player.pause().stop().destroy();
        }
        for (HttpServer server : servers)
            server.stop(0);
    }
}
