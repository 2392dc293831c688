/*
 * Starts a grid streaming session and plays it. launchGridPlayer serializes the file info, asks
 * the shared Streaming engine to start with it and stores the reply in mGridState. It then starts
 * a DownloadThread to poll progress, builds a PlayerItem from the local URLs and starts playback.
 * The static stopPlayer asks the most recently launched thread to stop and waits for it. Because
 * downloadThread and DownloadThread.streaming are static, only the latest session is tracked.
 */
package kr.co.belrator.lib.grid;

import app.player.PlayerControlFragment;
import app.player.PlayerPreference;

import kr.co.belrator.lib.player.LogUtils;
import kr.co.belrator.lib.player.PlayerActivity;
import kr.co.belrator.lib.player.PlayerItem;
import kr.co.belrator.mstreamgrid.Streaming;

public final class GridPlayHelper {
    public final PlayerActivity activity;
    public final GridFileInfo gridFileInfo;
    public boolean isPending = false;
    /**
     * Each DownloadThread copies this in its constructor, so its monitor checks find a non-null
     * value.
     */
    public static final ThreadMonitor monitor = new ThreadMonitor();
    public static DownloadThread downloadThread;

    public GridPlayHelper(PlayerActivity activity, GridFileInfo fileInfo)
    {
        this.activity = activity;
        gridFileInfo = fileInfo;
    }

    public static void stopPlayer() {
        if (downloadThread != null) {
            try {
                LogUtils.d("GridPlayHelper", "stopPlayer mDownloadGridThread is OK");
                downloadThread.stopRequested = true;
                // Blocks the caller until the thread's finally block has stopped the engine and
                // slept 300 ms.
                downloadThread.join();

            } catch (Exception e) {
                e.printStackTrace();
            }

        } else {
            LogUtils.w("GridPlayHelper", "stopPlayer mDownloadGridThread is null");
        }
    }

    public final void launchGridPlayer()
    {
        DownloadThread thread = new DownloadThread(gridFileInfo);

        downloadThread = thread;
        // Assigned before start() because run() uses it directly.
        DownloadThread.streaming = Streaming.getInstance("stream");
        String gridJson = thread.fileInfo.makeGridJson();
        LogUtils.i("StreamingThread", "create Download Thread START ~~~");
        String startResult = DownloadThread.streaming.startStreaming(2, gridJson);
        // Playback below goes ahead whatever err this returns; url and subtitle keep earlier
        // values if the reply lacked them.
        thread.fileInfo.parseStartDown(startResult);
        LogUtils.i("StreamingThread", "create Download Thread START ~~~" + startResult);
        if (thread.monitor != null) {
            LogUtils.d("GridPlayHelper", "onStart() Thread");
        }
        thread.start();

        PlayerItem playerItem = new PlayerItem();
        playerItem.Title = gridFileInfo.getTitle();
        playerItem.StartPlayPos = gridFileInfo.getPlayStartTime();
        // 스트리밍 URL
        playerItem.setVideoURI(gridFileInfo.mGridState.url);
        // CAST Server URL
        playerItem.setCastVideoURI(gridFileInfo.getCastServerURI());
        // WiFi > LTE 스트리밍 URL
        playerItem.setMobileURI(gridFileInfo.getMobileURL());
        // 자막 URL
        playerItem.setSubtitleURI(gridFileInfo.mGridState.subtitle);

        playerItem.setIsViewCC(!gridFileInfo.getCaptionURL().isEmpty());
        playerItem.setIsPreview(gridFileInfo.getIs_Preview());

        LogUtils.d("GridPlayHelper", "launchGridPlayer " + playerItem.toString());

        activity.playerItem = playerItem;
        // A positive position saved under this title replaces getPlayStartTime as the start point.
        // Both branches then bind the control fragment to the VLC view and play the item.
        long savedPosition = new PlayerPreference(activity, playerItem.Title).getPosition();

        if (savedPosition > 0) {
            playerItem.StartPlayPos = savedPosition;
            // activity.playerItem was set to playerItem just above, so this is the same object.
            PlayerItem playItem = this.activity.playerItem;
            if (playItem == null) {
                return;
            }
            PlayerControlFragment fragment = this.activity.controlFragment;
            fragment.player = this.activity.playerFragment.vlcView;
            fragment.setPlayItem(playItem);
            this.activity.playerFragment.playVideo(playItem, false);
            playItem.StartTime = System.currentTimeMillis();

        } else {
            PlayerControlFragment fragment = this.activity.controlFragment;
            fragment.player = this.activity.playerFragment.vlcView;
            fragment.setPlayItem(playerItem);
            this.activity.playerFragment.playVideo(playerItem, false);
            playerItem.StartTime = System.currentTimeMillis();
        }
    }
}
