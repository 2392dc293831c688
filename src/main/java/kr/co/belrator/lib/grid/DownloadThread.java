/*
 * Polls the shared streaming engine about every 500 ms on a background thread. It parses each
 * status JSON into the GridFileInfo it was built with and, while a PlayerActivity instance exists,
 * posts the mobile-switch and info tasks to that activity's UI thread. Polling ends when another
 * thread sets stopRequested or the parsed state reaches 3 or more, and the finally block then
 * stops the engine. The static streaming field must be assigned before start(), as GridPlayHelper
 * does.
 */
package kr.co.belrator.lib.grid;

import app.player.InfoUpdater;
import app.player.MobilePlayTask;

import kr.co.belrator.lib.player.LogUtils;
import kr.co.belrator.lib.player.PlayerActivity;
import kr.co.belrator.lib.player.PlayerItem;
import kr.co.belrator.mstreamgrid.Streaming;

public final class DownloadThread extends Thread {
    public static Streaming streaming;
    /**
     * Volatile so that GridPlayHelper.stopPlayer, running on another thread, is seen by this loop.
     */
    public volatile boolean stopRequested = false;
    public final GridFileInfo fileInfo;
    public final ThreadMonitor monitor;
    public volatile boolean paused = false;

    public DownloadThread(GridFileInfo gridFileInfo) {
        super();
        this.monitor = GridPlayHelper.monitor;
        this.fileInfo = gridFileInfo;
        LogUtils.i("StreamingThread", "create Download Thread Create");
    }

    @Override
    public final void run() {
        super.run();

        try {
            while(!stopRequested) {
                if (paused) {
                    continue;
                }
                if (stopRequested) {
                    break;
                }

                String info = streaming.getStreamingInfo();
                fileInfo.parseDownInfo(info);

                if (monitor != null) {
                    if (fileInfo != null) {
                        PlayerActivity playerActivity = PlayerActivity.instance;

                        if (playerActivity != null) {
                            PlayerItem playerItem = playerActivity.playerItem;
                            // Posted on each poll while the item has not switched to mobile and
                            // passTime() is at least 7.
                            if (playerItem != null && !playerItem.IsChangeMobile && playerItem.passTime() >= 7) {
                                playerActivity.runOnUiThread(new MobilePlayTask(playerActivity));
                            }
                            if (playerActivity.logFileExists) {
                                playerActivity.runOnUiThread(new InfoUpdater(playerActivity, fileInfo));
                            }
                        }
                    }
                }

                // States 3 and above end polling.
                if (fileInfo.mGridState.state >= 3) {
                    stopRequested = true;
                    break;
                }

                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        } finally {
            // Runs even if parsing throws, so the engine is asked to stop on every exit from the
            // loop.
            try {
                streaming.stopStreaming();
                Thread.sleep(300);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        if (monitor != null) {
            // Clearing the shared engine means the next launch must assign it again.
            streaming = null;
            LogUtils.d("GridPlayHelper", "onStopThread()");
        }

        LogUtils.i("StreamingThread", "stop download thread~");
    }
}
