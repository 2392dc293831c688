/*
 * Stand-in for the VLC view wrapper's video view (the wrapper library is not served). It draws no
 * picture: its PlaybackEngine (a_3) plays on libVLC's MediaPlayer stand-in.
 */
package com.vlc.lib;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import org.videolan.libvlc.MediaPlayer;

import listener.MediaEventListener;
import playback.PlaybackEngine;

public class VlcVideoView extends View {

    public PlaybackEngine a_3 = new PlaybackEngine();

    public VlcVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setMediaListenerEvent(MediaEventListener listener) {
        a_3.eventListener = listener;
    }

    public void setLoop(boolean loop) {
        a_3.loop = loop;
    }

    /** The subtitle for the next play. */
    public void setAddSlave(String subtitle) {
        a_3.slave = subtitle;
    }

    public void setPath(String path) {
        a_3.path = path;
    }

    public PlaybackEngine getVlcPlayer() {
        return a_3;
    }

    public MediaPlayer getMediaPlayer() {
        return a_3.mediaPlayer;
    }

    /** Switches the subtitle of the playing media. */
    public void setCC(String path) {
        a_3.mediaPlayer.setSubtitle(path);
    }

    public int getDuration() {
        return (int) a_3.mediaPlayer.getLength();
    }

    public long getCurrentPosition() {
        return a_3.mediaPlayer.getTime();
    }

    public float getPlaybackSpeed() {
        return a_3.mediaPlayer.getRate();
    }

    public String getMediaInfoString() {
        MediaPlayer player = a_3.mediaPlayer;
        return "video " + a_3.videoCodec + " " + a_3.videoWidth + "x" + a_3.videoHeight + ", audio " + a_3.audioCodec
                + "\nrate " + player.getRate() + ", position " + player.getTime() + "/" + player.getLength() + " ms"
                + "\nsubtitle " + player.getSubtitle();
    }
}
