/*
 * Reads a content string from its launch intent, decodes it into a GridFileInfo, and, unless an
 * update is offered, hands it to PlayerIntentService and waits. The service ends the wait with a
 * local broadcast on "kr.co.belrator.player.service", which closes this screen. The screen also
 * closes when any activity result comes back. Bad input shows one of two guide dialogs instead,
 * and a newer version number in the content shows an update dialog. Every close goes through
 * finish, which also removes the task.
 */
package kr.co.belrator.mobile.shareboxplayer;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.File;
import java.net.URLDecoder;

import kr.co.belrator.lib.grid.GridFileInfo;
import kr.co.belrator.lib.player.LogUtils;
import kr.co.belrator.lib.player.PlayerIntentService;
import kr.co.belrator.lib.player.PlayerUtils;

public class Streaming extends AppCompatActivity {
	private final static String TAG = "mPlayerStreaming";
	private final static String mKey = "";
	/**
	 * Holds the decoded content after parseIntentData and is passed to gotoMarket, so Intro can
	 * replay the same content on the next launch.
	 */
	private String mRedirectContentData = "";

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Log.d(TAG, "onActivityResult resultCode:: stopPlayer " + requestCode);
		// Any returned result closes this screen, whatever the request or result code.
		finish();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mBroadcastReceiver);
	}

	@Override
	protected void onCreate(Bundle icicle) {

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(icicle);

		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		setContentView(R.layout.activity_streaming);

		// Registered here and removed in onDestroy; any broadcast on this action finishes the
		// screen.
		LocalBroadcastManager.getInstance(this).registerReceiver(mBroadcastReceiver, new IntentFilter("kr.co.belrator.player.service"));

		TextView version = findViewById(R.id.version);
		version.setText(String.format("%s %s", BuildConfig.VERSION_CODE, BuildConfig.VERSION_NAME));

		deleteCaches();
	}



	@Override
	protected void onPostCreate(@Nullable Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		GridFileInfo gridFileInfo = new GridFileInfo(this);
		try {
			// A result of -1 means the content could not be decoded; -2 means there was no data, a
			// parse failure, or a missing server address or file name. Exceptions here are only
			// printed, which leaves the screen open.
			int parseResult = parseIntentData(gridFileInfo);
			if (parseResult == -1) {
				dialogNonParam();
				return;
			}

			if (parseResult == -2) {
				dialogNonStandalone();
				return;
			}

			// When an update dialog is shown the service is not started, even if the user chooses
			// Later.
			if (checkVersion(gridFileInfo))
				return;

			final Intent intent = new Intent(this, PlayerIntentService.class);
			intent.setAction("ACTION_GRID");
			intent.putExtra("GRID_ITEM", gridFileInfo);
			startService(intent);
		} catch (Exception ex) {
			ex.printStackTrace();
		}

	}

	/**
	 * Returns 0 on success, -1 when setParseEncodeJson rejects the content, and -2 for any other
	 * failure. The URL-decoded data is split on "/" and rejoined from the fourth field on, which
	 * drops a scheme-and-host prefix or the "///" added by Intro and ReferrerReceiver; for
	 * example, "///abc/def" splits into "", "", "", "abc", "def" and gives "abc/def".
	 */
	private int parseIntentData(GridFileInfo gridFileInfo) {
		final Intent intent = getIntent();
		String data = null;

		try {
			// A missing data URI throws here, which leads to -2.
			data = intent.getData().toString();

			Log.i(" makeGridFileInfo ==", mRedirectContentData = data);

			data = URLDecoder.decode(data, "utf-8");
			Log.i(" makeGridFileInfo ==", mRedirectContentData = data);

			String[] splitRequest = mRedirectContentData.split("/");
			String parsedString = "";

			for (int i = 3; i < splitRequest.length; ++i) {
				if (i == 3)
					parsedString += mRedirectContentData.split("/")[i];
				else
					parsedString += ("/" + mRedirectContentData.split("/")[i]);
			}

			// URLDecoder turns each '+' into a space, so this puts the plus signs back; a real
			// space in the content also becomes '+'.
			data = parsedString.replaceAll(" ", "+");
			mRedirectContentData = data;

			Log.i("makeGridFileInfo 1 ", data);

		} catch (Exception ex) {
			Log.e("makeGridFileInfo error", ex.getMessage());
			return -2;
		}

		try {
			if (!gridFileInfo.setParseEncodeJson(data, mKey)) {
				Log.e(TAG, "setParseEncodeJson error");
				return -1;
			}

			Log.i(TAG, "makeGridFileInfo " + gridFileInfo.toString());

			// An empty server address or file name is treated as non-standalone input.
			if (gridFileInfo.getServerIP().isEmpty() || gridFileInfo.getServerFilename().isEmpty())
				return -2;
		} catch (Exception ex) {
			return -2;
		}

		return 0;
	}

	private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			LogUtils.i(TAG, "finish OK~~");
			finish();
		}
	};

	/**
	 * Both the quit button and cancelling finish the screen, so the dialog never leaves it open
	 * and idle.
	 */
	public void dialogNonParam() {
		AlertDialog.Builder alert_confirm = new AlertDialog.Builder(this);
		alert_confirm.setTitle(R.string.dialog_title_guide);
		alert_confirm.setMessage(R.string.dialog_message_nonparams);
		alert_confirm.setCancelable(true);
		alert_confirm.setPositiveButton(R.string.dialog_button_quit, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				finish();
			}
		}); /* ALERT END */

		alert_confirm.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				finish();
			}
		});

		alert_confirm.show();
	}

	/**
	 * Behaves like dialogNonParam but shows the non-standalone message.
	 */
	public void dialogNonStandalone() {
		AlertDialog.Builder alert_confirm = new AlertDialog.Builder(this);
		alert_confirm.setTitle(R.string.dialog_title_guide);
		alert_confirm.setMessage(R.string.dialog_message_nonstandalone);
		alert_confirm.setCancelable(true);
		alert_confirm.setPositiveButton(R.string.dialog_button_quit, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				finish();
			}
		}); /* ALERT END */

		alert_confirm.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				finish();
			}
		});

		alert_confirm.show();
	}

	/**
	 * Deletes the files directly inside the app's external "caches" directory; non-empty
	 * subdirectories remain because File.delete does not remove them. If getExternalFilesDir
	 * returns null, cacheDir stays null and new File throws, which is caught.
	 */
	private void deleteCaches() {
		Application app = getApplication();
		File fCache = app.getExternalFilesDir("caches");
		String cacheDir = null;

		try {
			cacheDir = fCache.getAbsolutePath();
			Log.i(TAG, "deleteCaches " + cacheDir);
		} catch (NullPointerException e) {
			Log.e(TAG, "deleteCaches file");
		}

		try {

			File file = new File(cacheDir);
			if (file.exists() == false)
				return;

			File[] flist = file.listFiles();
			for (File _file : flist)
				_file.delete();

		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Returns true whenever the content's version is higher than this build's VERSION_CODE, and in
	 * that case shows a dialog that back cannot dismiss. The forced case offers only the update
	 * button; the optional case adds Later, which only dismisses the dialog. Both update buttons
	 * save mRedirectContentData through gotoMarket before closing, so Intro can replay the content
	 * later.
	 */
	public boolean checkVersion(GridFileInfo gridFileInfo) {
		boolean isForce = false;
		if (gridFileInfo.getVersion() > BuildConfig.VERSION_CODE && gridFileInfo.getForceUpdate()) {
			isForce = true;
			// 강제업데이트
			AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
			alertDialog.setTitle(R.string.dialog_title_guide);
			alertDialog.setMessage(R.string.dialog_message_forseupdate);
			alertDialog.setCancelable(false);
			alertDialog.setPositiveButton(R.string.dialog_button_gotoupdate,
					new DialogInterface.OnClickListener() {
						// 확인 버튼 클릭시 설정
						public void onClick(DialogInterface dialog, int whichButton) {
							LogUtils.d(TAG, "checkVersion", "checkVertion Click1");
							PlayerUtils.gotoMarket(Streaming.this, "kr.co.belrator.mobile.shareboxplayer", mRedirectContentData);
							dialog.dismiss();
							finish();
						}
					});
			
			alertDialog.show();
		} else if (gridFileInfo.getVersion() > BuildConfig.VERSION_CODE && !gridFileInfo.getForceUpdate()) {
			isForce = true;
			// 선택적업데이트
			AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
			alertDialog.setTitle(R.string.dialog_title_guide);
			alertDialog.setMessage(R.string.dialog_message_forseupdate);
			alertDialog.setCancelable(false);
			alertDialog.setPositiveButton(R.string.dialog_button_gotoupdate,
					new DialogInterface.OnClickListener() {
						// 확인 버튼 클릭시 설정
						public void onClick(DialogInterface dialog, int whichButton) {
							LogUtils.d(TAG, "checkVersion", "checkVertion Click2");
							PlayerUtils.gotoMarket(Streaming.this, "kr.co.belrator.mobile.shareboxplayer", mRedirectContentData);
							dialog.dismiss();
							finish();
						}
					})
					.setNegativeButton(R.string.dialog_button_later,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {
									dialog.dismiss();
								}});

			alertDialog.show();
		}

		return isForce;
	}

	@Override
	public void finish() {
		LogUtils.i(TAG, "finishAndRemoveTask OK");
		super.finishAndRemoveTask();
	}
}
