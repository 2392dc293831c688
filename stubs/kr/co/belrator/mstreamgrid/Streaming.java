/*
 * Stand-in for the grid streaming engine, its maker's native library (not served). A small working
 * replacement: it fetches the file that the grid JSON names over HTTP from its server into its
 * localfilename (and the subtitle track, if one is named) and reports the transfer's real state.
 * There are no peers, hashes or CRC lists here: their figures stay 0 and false.
 */
package kr.co.belrator.mstreamgrid;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

public class Streaming {
    private static final String TAG = "mstreamgrid";

    // states in getStreamingInfo: 3 and above end the transfer
    static final int TRYING = 0, TRANSFERRING = 1, PAUSED = 2, COMPLETE = 3, STOPPED = 4, FAILED = 5;

    private static final Map<String, Streaming> instances = new HashMap<>();

    private Transfer transfer;
    // the received size and time at the previous getStreamingInfo, for the speed
    private long lastReceived = 0, lastTime = 0;

    public static synchronized Streaming getInstance(String name) {
        Streaming streaming = instances.get(name);
        if (streaming == null) {
            streaming = new Streaming();
            instances.put(name, streaming);
        }
        return streaming;
    }

    /** Starts fetching what gridJson names; answers at once with err, and url and subtitle. */
    public synchronized String startStreaming(int mode, String gridJson) {
        stopStreaming();
        transfer = null;
        JSONObject answer = new JSONObject();
        try {
            JSONObject grid = new JSONObject(gridJson);
            String server = grid.optString("server"), file = grid.optString("serverfilename");
            String local = grid.optString("localfilename"), track = grid.optString("track");
            if (server.isEmpty() || file.isEmpty() || local.isEmpty())
                return answer.put("err", -1).toString();

            String base = (server.matches("(?i)https?://.*") ? server : "http://" + server).replaceAll("/+$", "");
            String params = grid.optString("user_params");
            String user = grid.optString("user_name");
            String auth = user.isEmpty() ? null : "Basic " + Base64.getEncoder().encodeToString(
                    (user + ":" + grid.optString("user_pwd")).getBytes(StandardCharsets.UTF_8));

            File trackFile = null;
            if (!track.isEmpty()) {
                String trackName = grid.optString("tracklocalfilename");
                trackFile = new File(new File(local).getParentFile(), trackName.isEmpty() ? new File(track).getName() : trackName);
                answer.put("subtitle", trackFile.getPath());
            }
            transfer = new Transfer(url(base, file, params), new File(local), track.isEmpty() ? null : url(base, track, params),
                    trackFile, grid.optLong("filesize"), auth);
            lastReceived = 0;
            lastTime = System.currentTimeMillis();
            transfer.start();
            return answer.put("err", 0).put("url", local).toString();
        } catch (JSONException e) {
            return "{\"err\":-2}";
        }
    }

    private static String url(String base, String name, String params) {
        String url = name.matches("(?i)https?://.*") ? name : base + "/" + name.replaceAll("^/+", "");
        return params.isEmpty() ? url : url + "?" + params;
    }

    /** The transfer's state as JSON, with every key GridFileInfo.parseDownInfo reads. */
    public synchronized String getStreamingInfo() {
        Transfer t = transfer;
        long now = System.currentTimeMillis();
        long received = t == null ? 0 : t.received;
        long size = t == null ? 0 : t.size;
        long speed = now > lastTime ? (received - lastReceived) * 1000 / (now - lastTime) : 0;
        lastReceived = received;
        lastTime = now;
        int state = t == null ? FAILED : t.state < COMPLETE && t.paused ? PAUSED : t.state;
        try {
            return new JSONObject()
                    .put("state", state)
                    .put("current_file_size", size)
                    .put("speed", speed)
                    .put("remain_time", speed > 0 && size > received ? (size - received) / speed : 0)
                    .put("server_count", state == TRANSFERRING ? 1 : 0)
                    .put("server_speed", speed)
                    .put("server_receive_size", received)
                    .put("peer_count", 0)
                    .put("peer_speed", 0)
                    .put("peer_receive_size", 0)
                    .put("current_play_position", 0)
                    .put("current_rev_position", received)
                    .put("gethash", false)
                    .put("getpeers", false)
                    .put("getcrc", false)
                    .put("getplcount", 0)
                    .toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public synchronized void pauseStreaming() {
        if (transfer != null)
            transfer.hold(true);
    }

    public synchronized void resumeStreaming() {
        if (transfer != null)
            transfer.hold(false);
    }

    public synchronized void stopStreaming() {
        if (transfer != null)
            transfer.cancel();
    }

    /** Fetches the subtitle, then the file, each under a temporary name until complete. */
    private static final class Transfer extends Thread {
        final String url, trackUrl, auth;
        final File file, trackFile;
        volatile int state = TRYING;
        volatile long received = 0, size;
        volatile boolean paused = false, stopped = false;
        volatile HttpURLConnection connection;

        Transfer(String url, File file, String trackUrl, File trackFile, long size, String auth) {
            super("mstreamgrid");
            this.url = url;
            this.file = file;
            this.trackUrl = trackUrl;
            this.trackFile = trackFile;
            this.size = size;
            this.auth = auth;
        }

        @Override
        public void run() {
            boolean trackDone = trackUrl == null;
            while (!stopped) {
                try {
                    if (!trackDone)
                        trackDone = fetch(trackUrl, trackFile, false);
                    if (trackDone && fetch(url, file, true)) {
                        state = COMPLETE;
                        return;
                    }
                } catch (IOException e) {
                    Log.w(TAG, "retrying " + url + ": " + e);
                    state = TRYING;
                }
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    break;
                }
            }
            state = STOPPED;
        }

        /** True once target is complete; false when stopped. */
        private boolean fetch(String from, File target, boolean counted) throws IOException {
            HttpURLConnection c = (HttpURLConnection) new URL(from).openConnection();
            connection = c;
            c.setConnectTimeout(5000);
            c.setReadTimeout(10000);
            if (auth != null)
                c.setRequestProperty("Authorization", auth);
            File part = new File(target.getPath() + ".part");
            try {
                if (c.getResponseCode() != HttpURLConnection.HTTP_OK)
                    throw new IOException("HTTP " + c.getResponseCode());
                if (counted) {
                    if (c.getContentLengthLong() > 0)
                        size = c.getContentLengthLong();
                    received = 0;
                    state = TRANSFERRING;
                }
                File folder = target.getAbsoluteFile().getParentFile();
                if (folder != null)
                    folder.mkdirs();
                try (InputStream in = c.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                    byte[] buffer = new byte[16384];
                    int n;
                    while (waitWhileHeld() && (n = in.read(buffer)) != -1) {
                        out.write(buffer, 0, n);
                        if (counted)
                            received += n;
                    }
                }
                if (stopped)
                    return false;
                if (!part.renameTo(target))
                    throw new IOException("can't rename " + part);
                return true;
            } catch (IOException e) {
                if (stopped)
                    return false;
                throw e;
            } finally {
                c.disconnect();
                part.delete();
            }
        }

        /** Waits while paused; false once stopped. */
        private synchronized boolean waitWhileHeld() {
            while (paused && !stopped) {
                try {
                    wait();
                } catch (InterruptedException e) {
                    stopped = true;
                }
            }
            return !stopped;
        }

        synchronized void hold(boolean hold) {
            paused = hold;
            notifyAll();
        }

        void cancel() {
            synchronized (this) {
                stopped = true;
                notifyAll();
            }
            if (state < COMPLETE)
                state = STOPPED;
            HttpURLConnection c = connection;
            if (c != null)
                c.disconnect();
            interrupt();
        }
    }
}
