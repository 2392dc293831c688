/*
 * Holds one snapshot of the grid engine's progress: overall state and speed, the server and peer
 * counts, speeds and byte totals, the play and received positions, three lookup flags, a peer-list
 * count, an error code, and the URL and subtitle. Every field is public and starts at zero, false
 * or "".
 */
package kr.co.belrator.lib.grid;

import java.io.Serializable;

/**
 * GridState
 * <p>The grid engine's state as GridFileInfo parses it from the engine's answers.</p>
 */
public class GridState implements Serializable {

    public int state = 0;
    public int speed = 0;
    public int serverCount = 0;
    public int serverSpeed = 0;
    /**
     * Byte totals and positions are long, so a file past 2 GiB doesn't overflow them; counts and
     * speeds stay int.
     */
    public long serverReceiveSize = 0;
    public int peerCount = 0;
    public int peerSpeed = 0;
    public long peerReceiveSize = 0;
    public long currentPlayPosition = 0;
    public long currentRevPosition = 0;
    public boolean getHash = false;
    public boolean getPeers = false;
    public boolean getCrc = false;
    public int getPlCount = 0;
    public int err = 0;
    public String url = "";
    public String subtitle = "";

    @Override
    public String toString() {
        // GridPlayTest finds "state 3" and "received" followed by the file size in the player's
        // debug text, the same wording this text uses.
        return "state " + state + ", speed " + speed
                + "\nserver count " + serverCount + ", speed " + serverSpeed + ", received " + serverReceiveSize
                + "\npeer count " + peerCount + ", speed " + peerSpeed + ", received " + peerReceiveSize
                + "\nplay position " + currentPlayPosition + ", received position " + currentRevPosition
                + "\nhash " + getHash + ", peers " + getPeers + ", crc " + getCrc + ", peer lists " + getPlCount
                + "\nerr " + err + ", url " + url + ", subtitle " + subtitle;
    }
}
