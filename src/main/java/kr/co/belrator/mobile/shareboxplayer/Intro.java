/*
 * Launch screen that, only while some network is connected, waits half a second, then starts
 * Streaming and closes itself. Content saved by PlayerUtils.gotoMarket under "Content" takes
 * priority: it is sent as the data URI with a "shared" extra set to true, and it is cleared so it
 * is used once. Otherwise the launch intent's data and extras are passed on. With no network it
 * only shows a toast and stays open.
 */
package kr.co.belrator.mobile.shareboxplayer;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import kr.co.belrator.lib.player.LogUtils;
import kr.co.belrator.lib.player.PlayerUtils;

public class Intro extends AppCompatActivity {
	private final static String TAG = "DemoIntro";
	private static final String ParamContent = "Content";
	private SharedPreferences sharedPreferences;

	@Override
	protected void onCreate(Bundle icicle) {
		// Window features must be requested before any content is added, so this comes before
		// setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(icicle);

		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		setContentView(R.layout.intro);

		sharedPreferences = getSharedPreferences("belratorShared", Activity.MODE_PRIVATE);

		TextView version = findViewById(R.id.version);
		version.setText(String.format("%s %s", BuildConfig.VERSION_CODE, BuildConfig.VERSION_NAME));

		checkData();
	}

	@Override
	protected void onPostCreate(@Nullable Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);

	}

	/**
	 * Forwards the launch data (or saved shared content) to Streaming when a network is available.
	 */
	private void checkData() {
		if (PlayerUtils.is3GAndWifi(Intro.this)) {
			new Handler().postDelayed(new Runnable() {
				public void run() {
					// A null value means nothing is waiting from an earlier store redirect, so the
					// launch intent itself is forwarded.
					if (sharedPreferences.getString(ParamContent, null) == null) {
						try {
							Bundle extras = getIntent().getExtras();
							Intent intent = new Intent(getApplicationContext(), Streaming.class);
							// Missing data throws here and is ignored, so the intent continues
							// without data.
							try {
								LogUtils.i(TAG, "111", getIntent().getData().toString());
								intent.setData(getIntent().getData());
							} catch (Exception ex) {
							}

							intent.putExtras(extras);

							startActivity(intent);
							overridePendingTransition(R.anim.fade_in, R.anim.hold);
							finish();
						} catch (Exception ex) {
							LogUtils.e(TAG, "INTRO EX2", ex.getMessage());
							final Intent intent = new Intent(getApplicationContext(), Streaming.class);
							startActivity(intent);
							overridePendingTransition(R.anim.fade_in, R.anim.hold);
							finish();
						}
					} else {
						LogUtils.i(TAG, "JSM Shared: ", sharedPreferences.getString(ParamContent, null));
						final Intent intent = new Intent(getApplicationContext(), Streaming.class);
						// With the "///" prefix, Streaming's split on "/" yields three empty
						// fields first, so the content starts at the fourth field.
						intent.setData(Uri.parse("///" + sharedPreferences.getString(ParamContent, null)));
						SharedPreferences.Editor editor = sharedPreferences.edit();
						// Cleared before Streaming starts, so a later launch does not replay the
						// same content.
						editor.putString(ParamContent, null);
						editor.apply();

						Bundle extras = new Bundle();
						extras.putBoolean("shared", true);

						intent.putExtras(extras);

						startActivity(intent);
						overridePendingTransition(R.anim.fade_in, R.anim.hold);
						finish();
					}
				}
			}, 500);
		} else {
			Toast.makeText(Intro.this, getString(R.string.intro_network), Toast.LENGTH_SHORT).show();
		}
	}

}
