/*
 * Stand-in for the VLC view wrapper's video view (the wrapper library is not served). It draws no
 * picture: its PlaybackEngine (vlcPlayer) plays on libVLC's MediaPlayer stand-in.
 */
package com.vlc.lib;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import org.videolan.libvlc.MediaPlayer;

import listener.MediaEventListener;
import playback.PlaybackEngine;

public class VlcVideoView extends View {

    public PlaybackEngine vlcPlayer = new PlaybackEngine();

    public VlcVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setMediaListenerEvent(MediaEventListener listener) {
        vlcPlayer.eventListener = listener;
    }

    public void setLoop(boolean loop) {
        vlcPlayer.loop = loop;
    }

    /** The subtitle for the next play. */
    public void setAddSlave(String subtitle) {
        vlcPlayer.slave = subtitle;
    }

    public void setPath(String path) {
        vlcPlayer.path = path;
    }

    public PlaybackEngine getVlcPlayer() {
        return vlcPlayer;
    }

    public MediaPlayer getMediaPlayer() {
        return vlcPlayer.mediaPlayer;
    }

    /** Switches the subtitle of the playing media. */
    public void setCC(String path) {
        vlcPlayer.mediaPlayer.setSubtitle(path);
    }

    public int getDuration() {
        return (int) vlcPlayer.mediaPlayer.getLength();
    }

    public long getCurrentPosition() {
        return vlcPlayer.mediaPlayer.getTime();
    }

    public float getPlaybackSpeed() {
        return vlcPlayer.mediaPlayer.getRate();
    }

    public String getMediaInfoString() {
        MediaPlayer player = vlcPlayer.mediaPlayer;
        return "video " + vlcPlayer.videoCodec + " " + vlcPlayer.videoWidth + "x" + vlcPlayer.videoHeight + ", audio " + vlcPlayer.audioCodec
                + "\nrate " + player.getRate() + ", position " + player.getTime() + "/" + player.getLength() + " ms"
                + "\nsubtitle " + player.getSubtitle();
    }
}
