package kr.co.belrator.lib.player;

import android.app.IntentService;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * Starts the player on the grid item that Streaming hands it (ACTION_GRID with GRID_ITEM), then
 * tells Streaming by the local broadcast "kr.co.belrator.player.service" that it may finish.
 */
public class PlayerIntentService extends IntentService {
    private static final String TAG = "mPlayerService";

    public PlayerIntentService() {
        super("PlayerIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (!"ACTION_GRID".equals(intent.getAction()))
            return;

        LogUtils.i(TAG, "ACTION_GRID");
        Intent player = new Intent(this, PlayerActivity.class);
        player.putExtra("GRID_ITEM", intent.getSerializableExtra("GRID_ITEM"));
        player.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(player);

        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("kr.co.belrator.player.service"));
    }
}
