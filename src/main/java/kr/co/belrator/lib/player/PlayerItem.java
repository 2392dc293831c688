package kr.co.belrator.lib.player;

import java.io.Serializable;

/**
 * PlayerItem
 * <p>One video to play: its title, its URIs and where playback starts. It travels as the
 * PLAY_ITEM extra.</p>
 */
public class PlayerItem implements Serializable {

    public String Title = "";

    // saved position to seek to once playing (ms)
    public long StartPlayPos = 0;

    // when the player was asked to play (ms), and when its media opened
    public long StartTime = 0;
    public long PlayStartTime = 0;

    // the mobile URL has replaced the video URL
    public boolean IsChangeMobile = false;

    private String VideoURI = "", MobileURI = "", SubtitleURI = "", CastVideoURI = "";

    private boolean IsViewCC = false, IsPreview = false;

    public String getVideoURI() {
        return VideoURI;
    }

    public void setVideoURI(String videoURI) {
        VideoURI = videoURI == null ? "" : videoURI;
    }

    public String getMobileURI() {
        return MobileURI;
    }

    public void setMobileURI(String mobileURI) {
        MobileURI = mobileURI == null ? "" : mobileURI;
    }

    public String getSubtitleURI() {
        return SubtitleURI;
    }

    public void setSubtitleURI(String subtitleURI) {
        SubtitleURI = subtitleURI == null ? "" : subtitleURI;
    }

    public void setCastVideoURI(String castVideoURI) {
        CastVideoURI = castVideoURI == null ? "" : castVideoURI;
    }

    public boolean getIsViewCC() {
        return IsViewCC;
    }

    public void setIsViewCC(boolean isViewCC) {
        IsViewCC = isViewCC;
    }

    public boolean getIsPreview() {
        return IsPreview;
    }

    public void setIsPreview(boolean isPreview) {
        IsPreview = isPreview;
    }

    /**
     * Whole seconds this item has waited since StartTime without its media opening: 0 before
     * StartTime is set and once the media opened (PlayStartTime).
     */
    public long passTime() {
        if (StartTime == 0 || PlayStartTime != 0)
            return 0;
        return (System.currentTimeMillis() - StartTime) / 1000;
    }
}
