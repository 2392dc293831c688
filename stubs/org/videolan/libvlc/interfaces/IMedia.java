/*
 * Stand-in for libVLC's IMedia (libVLC's served package loads native Android libraries, which the
 * JVM can't). Only the video track description the app reads.
 */
package org.videolan.libvlc.interfaces;

public interface IMedia {

    class VideoTrack {
        public final int width;
        public final int height;
        public final int sarNum;
        public final int sarDen;
        /** 0 upright; 3 turned by 180 degrees; 5 and 6 turned by 90 degrees. */
        public final int orientation;

        public VideoTrack(int width, int height, int sarNum, int sarDen, int orientation) {
            this.width = width;
            this.height = height;
            this.sarNum = sarNum;
            this.sarDen = sarDen;
            this.orientation = orientation;
        }
    }
}
