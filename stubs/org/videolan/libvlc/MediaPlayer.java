/*
 * Stand-in for libVLC's MediaPlayer, the decoder and renderer. libVLC's served package loads native
 * Android libraries, which the JVM can't, so this plays nothing: it reads the media's length, video
 * size and codecs from the MP4 file with isoparser, keeps time on Android's clock (SystemClock) at the
 * set rate while playing, and records scale, aspect ratio and subtitle.
 */
package org.videolan.libvlc;

import android.os.SystemClock;

import org.mp4parser.IsoFile;
import org.mp4parser.boxes.apple.PixelAspectRationAtom;
import org.mp4parser.boxes.iso14496.part12.HandlerBox;
import org.mp4parser.boxes.iso14496.part12.MovieHeaderBox;
import org.mp4parser.boxes.iso14496.part12.SampleDescriptionBox;
import org.mp4parser.boxes.iso14496.part12.TrackBox;
import org.mp4parser.boxes.sampleentry.AbstractSampleEntry;
import org.mp4parser.boxes.sampleentry.VisualSampleEntry;
import org.mp4parser.support.Matrix;
import org.mp4parser.tools.Path;
import org.videolan.libvlc.interfaces.IMedia;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.PushbackInputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.channels.Channels;
import java.nio.charset.StandardCharsets;

public class MediaPlayer {

    /** What a media file holds, as read by {@link #read}; unreadable media has empty codecs. */
    public static final class Media implements IMedia {
        public String videoCodec = "", audioCodec = "";
        public long length = 0;
        public VideoTrack videoTrack = null;
    }

    private Media media = null;
    private boolean playing = false, released = false;
    // the time at clockBase (SystemClock.uptimeMillis) in ms of media
    private long time = 0, clockBase = 0;
    private float rate = 1.0f, scale = 0.0f;
    private String aspectRatio = null, subtitle = "";

    /** Reads a local file or an http(s) URL. It blocks: call it off the main thread. */
    public static Media read(String location) {
        Media media = new Media();
        HttpURLConnection connection = null;
        try {
            IsoFile iso;
            if (location.matches("(?i)https?://.*")) {
                connection = (HttpURLConnection) new URL(location).openConnection();
                connection.setConnectTimeout(5000);
                connection.setReadTimeout(10000);
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                    return media;
                PushbackInputStream in = new PushbackInputStream(connection.getInputStream(), 8);
                if (!startsWithFtyp(in))
                    return media;
                iso = new IsoFile(Channels.newChannel(in));
            } else {
                try (PushbackInputStream in = new PushbackInputStream(new FileInputStream(location), 8)) {
                    if (!startsWithFtyp(in))
                        return media;
                }
                iso = new IsoFile(new File(location));
            }
            try {
                MovieHeaderBox mvhd = Path.getPath(iso, "moov/mvhd");
                if (mvhd != null && mvhd.getTimescale() > 0)
                    media.length = mvhd.getDuration() * 1000 / mvhd.getTimescale();
                for (TrackBox trak : Path.<TrackBox>getPaths(iso, "moov/trak")) {
                    HandlerBox hdlr = Path.getPath(trak, "mdia/hdlr");
                    SampleDescriptionBox stsd = Path.getPath(trak, "mdia/minf/stbl/stsd");
                    AbstractSampleEntry entry = stsd == null ? null : stsd.getSampleEntry();
                    if (hdlr == null || entry == null)
                        continue;
                    if ("vide".equals(hdlr.getHandlerType()) && media.videoCodec.isEmpty() && entry instanceof VisualSampleEntry) {
                        media.videoCodec = entry.getType();
                        media.videoTrack = videoTrack((VisualSampleEntry) entry, trak.getTrackHeaderBox().getMatrix());
                    } else if ("soun".equals(hdlr.getHandlerType()) && media.audioCodec.isEmpty()) {
                        media.audioCodec = entry.getType();
                    }
                }
            } finally {
                iso.close();
            }
        } catch (IOException | RuntimeException e) {
            return new Media();
        } finally {
            if (connection != null)
                connection.disconnect();
        }
        return media;
    }

    /**
     * True when the stream's first box is ftyp, as in an MP4 file; the bytes read are put back.
     * Anything else isn't MP4: isoparser would take its first four bytes as a box size and allocate it.
     */
    private static boolean startsWithFtyp(PushbackInputStream in) throws IOException {
        byte[] head = in.readNBytes(8);
        in.unread(head);
        return head.length == 8 && new String(head, 4, 4, StandardCharsets.US_ASCII).equals("ftyp");
    }

    private static IMedia.VideoTrack videoTrack(VisualSampleEntry entry, Matrix matrix) {
        PixelAspectRationAtom pasp = Path.getPath(entry, "pasp");
        int sarNum = pasp == null ? 1 : pasp.gethSpacing();
        int sarDen = pasp == null ? 1 : pasp.getvSpacing();
        int orientation = Matrix.ROTATE_90.equals(matrix) ? 5
                : Matrix.ROTATE_270.equals(matrix) ? 6
                : Matrix.ROTATE_180.equals(matrix) ? 3 : 0;
        return new IMedia.VideoTrack(entry.getWidth(), entry.getHeight(), sarNum, sarDen, orientation);
    }

    /** Takes the media to play, stopped at 0; null drops the current one. */
    public synchronized void setMedia(Media media) {
        if (released)
            return;
        this.media = media;
        playing = false;
        time = 0;
    }

    public synchronized void play() {
        if (released || media == null || media.length <= 0 || playing)
            return;
        clockBase = SystemClock.uptimeMillis();
        playing = true;
    }

    public synchronized void pause() {
        time = getTime();
        playing = false;
    }

    public synchronized boolean isPlaying() {
        return playing;
    }

    public synchronized long getTime() {
        if (!playing)
            return time;
        return Math.min(getLength(), time + (long) ((SystemClock.uptimeMillis() - clockBase) * rate));
    }

    public synchronized void setTime(long time) {
        if (released || media == null)
            return;
        this.time = Math.max(0, Math.min(time, getLength()));
        clockBase = SystemClock.uptimeMillis();
    }

    public synchronized long getLength() {
        return media == null ? 0 : media.length;
    }

    public synchronized void setRate(float rate) {
        time = getTime();
        clockBase = SystemClock.uptimeMillis();
        this.rate = rate;
    }

    public synchronized float getRate() {
        return rate;
    }

    public synchronized IMedia.VideoTrack getCurrentVideoTrack() {
        return media == null ? null : media.videoTrack;
    }

    public synchronized void setScale(float scale) {
        this.scale = scale;
    }

    public synchronized float getScale() {
        return scale;
    }

    public synchronized void setAspectRatio(String aspectRatio) {
        this.aspectRatio = aspectRatio;
    }

    public synchronized String getAspectRatio() {
        return aspectRatio;
    }

    public synchronized void setSubtitle(String subtitle) {
        this.subtitle = subtitle == null ? "" : subtitle;
    }

    public synchronized String getSubtitle() {
        return subtitle;
    }

    public synchronized void release() {
        setMedia(null);
        released = true;
    }
}
