/*
 * Stand-in for the VLC view wrapper's listener interface (the wrapper library is not served).
 * PlaybackEngine calls these on the main thread; PlayerFragment implements them.
 */
package listener;

public interface MediaEventListener {

    /** The media opened: its source is there and is being read. */
    void openMedia();

    /** How much of the media is there, 0 to 100. */
    void setBuffer(float percent);

    /** The media's length is known. */
    void updateDuration();

    /** Playback started (true) or paused (false). */
    void eventPlay(boolean play);

    /** The playing position, in ms. */
    void setSeekProgress(long progress);

    /** Playback reached the end. */
    void endReached();
}
