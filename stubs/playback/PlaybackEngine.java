/*
 * Stand-in for the VLC view wrapper's playback engine (the wrapper library is not served). It opens
 * the set path, a local file or an http(s) URL, on libVLC's MediaPlayer stand-in and drives the
 * MediaEventListener on the main thread from the player's events.
 */
package playback;

import android.os.Handler;
import android.os.Looper;

import org.videolan.libvlc.MediaPlayer;
import org.videolan.libvlc.interfaces.IMedia;

import java.io.File;

import listener.MediaEventListener;

public class PlaybackEngine {

    public final MediaPlayer mediaPlayer = new MediaPlayer();
    public MediaEventListener eventListener;
    public boolean released = false;
    public boolean canSeek = false;
    public boolean isSeeking = false;
    public String videoCodec = "", audioCodec = "";
    public int videoWidth = 0, videoHeight = 0;

    /** What the next play opens, with its subtitle, and whether it starts again at the end. */
    public String path = "", slave = "";
    public boolean loop = false;

    private final Handler handler = new Handler(Looper.getMainLooper());
    // bumped by release, so that a load or read of an earlier media does nothing
    private int generation = 0;
    private boolean prepared = false;

    private final Runnable ticker = new Runnable() {
        @Override
        public void run() {
            if (released || !mediaPlayer.isPlaying())
                return;
            long time = mediaPlayer.getTime();
            if (eventListener != null)
                eventListener.setSeekProgress(time);
            if (time >= mediaPlayer.getLength()) {
                if (loop) {
                    mediaPlayer.setTime(0);
                } else {
                    mediaPlayer.pause();
                    if (eventListener != null)
                        eventListener.endReached();
                    return;
                }
            }
            handler.postDelayed(this, 250);
        }
    };

    /** Opens the set path and plays it once it is there. */
    public void play() {
        if (released)
            return;
        release();
        load(generation, path == null ? "" : path, slave);
    }

    private void load(final int current, final String location, final String subtitle) {
        if (released || current != generation)
            return;
        if (!location.matches("(?i)https?://.*") && !new File(location).isFile()) {
            // not there yet, as a grid file still transferring
            if (eventListener != null)
                eventListener.setBuffer(0.0f);
            handler.postDelayed(() -> load(current, location, subtitle), 500);
            return;
        }
        if (eventListener != null)
            eventListener.openMedia();
        new Thread(() -> {
            MediaPlayer.Media media = MediaPlayer.read(location);
            handler.post(() -> opened(current, media, subtitle));
        }, "PlaybackEngine").start();
    }

    private void opened(int current, MediaPlayer.Media media, String subtitle) {
        if (released || current != generation)
            return;
        mediaPlayer.setMedia(media);
        mediaPlayer.setSubtitle(subtitle);
        videoCodec = media.videoCodec;
        audioCodec = media.audioCodec;
        IMedia.VideoTrack track = media.videoTrack;
        videoWidth = track == null ? 0 : track.width;
        videoHeight = track == null ? 0 : track.height;
        prepared = media.length > 0;
        canSeek = prepared;
        if (eventListener != null) {
            eventListener.setBuffer(100.0f);
            eventListener.updateDuration();
        }
        mediaPlayer.play();
        handler.post(ticker);
        if (eventListener != null)
            eventListener.eventPlay(true);
    }

    /** Resumes a paused media; nothing before a media is open. */
    public void start() {
        if (released || !prepared || mediaPlayer.isPlaying())
            return;
        mediaPlayer.play();
        handler.removeCallbacks(ticker);
        handler.post(ticker);
        if (eventListener != null)
            eventListener.eventPlay(true);
    }

    public void pause() {
        if (released || !mediaPlayer.isPlaying())
            return;
        mediaPlayer.pause();
        handler.removeCallbacks(ticker);
        if (eventListener != null)
            eventListener.eventPlay(false);
    }

    public boolean isPlaying() {
        return !released && mediaPlayer.isPlaying();
    }

    /** A media is open with its length. */
    public boolean isPrepared() {
        return prepared;
    }

    /** A media is open and the engine takes commands. */
    public boolean isReady() {
        return prepared && !released;
    }

    public void seekTo(long ms) {
        if (!isReady() || !canSeek)
            return;
        mediaPlayer.setTime(ms);
    }

    /** Drops the current media; the next setPath and play open another. */
    public void release() {
        if (released)
            return;
        generation++;
        handler.removeCallbacks(ticker);
        mediaPlayer.setMedia(null);
        prepared = false;
        canSeek = false;
        videoCodec = "";
        audioCodec = "";
        videoWidth = 0;
        videoHeight = 0;
    }

    /** The view is gone: no more position updates. */
    public void detachView() {
        handler.removeCallbacks(ticker);
    }
}
