/*
 * Keeps resume positions for media in a private shared-preferences file, keyed by the MD5 of a
 * media key. Each value is the string "position,savedAt", both in milliseconds. The constructor
 * removes stale and malformed entries before the instance is used. A position of zero or less
 * removes the entry instead of saving it, so getPosition then returns 0.
 */
package app.player;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import java.util.Map;
import java.util.Objects;

import kr.co.belrator.lib.player.LogUtils;
import kr.co.belrator.lib.player.PlayerUtils;

public final class PlayerPreference
{
  public SharedPreferences prefs;
  public String prefKey;

  public PlayerPreference(Context context, String key)
  {
    LogUtils.i("mPlayerPreference","PlayerPreference=> create..");
    try {

      this.prefs = Objects.requireNonNull(context.getSharedPreferences("player_pref", Context.MODE_PRIVATE));
      // Hashing gives a key of fixed length whatever the length of the media key.
      this.prefKey = PlayerUtils.md5(key);
      clearExpired();
    } catch(Exception ex) {
      LogUtils.e("mPlayerPreference", "PlayerPreference" + ex.getMessage());
    }
  }

  // Entries are stored as "position,savedAt" and dropped three days after saving
  public void clearExpired() {
    try {
      Map<String, ?> keys = this.prefs.getAll();
      SharedPreferences.Editor editor = this.prefs.edit();

      for (String key : keys.keySet()) {

        String sTime = this.prefs.getString(key, "");

        LogUtils.i("clearPlayFromTime 1", key + " : " + sTime);

        // Entries with an empty value are removed.
        if (sTime.isEmpty()) {
          editor.remove(key);
          continue;
        }
        try {
          // Takes the text after the last comma as the save time. For example, "120000,1000" is
          // saved at 1000 and expires at 259201000.
          long expiresAt = Long.parseLong(sTime.substring(sTime.lastIndexOf(",") + 1));
          expiresAt += 259200000L;

          LogUtils.i("listall2", expiresAt + " : " + System.currentTimeMillis());
          if (expiresAt < System.currentTimeMillis()) {
            LogUtils.i("listall33", "delete:" + key);
            editor.remove(key);
          }
        } catch (Exception ex) {
          // A save time that cannot be parsed also removes the entry.
          editor.remove(key);
        }
      }

      // All removals are applied together in one batch.
      editor.apply();
    }catch (Exception e) {
      e.printStackTrace();
    }
  }

  public void removePosition() {

    try {
      SharedPreferences.Editor editor = this.prefs.edit();
      // Only this instance's entry is removed; other media keep their positions.
      editor.remove(this.prefKey);
      editor.apply();
    } catch (Exception ignored) {
    }
  }

  public long getPosition() {

    String sTime = this.prefs.getString(this.prefKey, "");

    if (sTime.isEmpty()) {
      return 0L;
    }

    // Takes the text before the first comma: "120000,1000" gives 120000.
    return Long.parseLong(sTime.substring(0, sTime.indexOf(",")));
  }

  public static Boolean deletePlayPosition(Activity activity, String platform, String uri) {

    // platform only decides whether the call goes ahead; the key comes from uri alone.
    if (platform.isEmpty() || uri.isEmpty())
      return false;

    try {
      SharedPreferences prefs = Objects.requireNonNull(activity.getSharedPreferences("player_pref", Context.MODE_PRIVATE));
      SharedPreferences.Editor editor = prefs.edit();
      // Uses the same hashing as the constructor, so a uri equal to a constructor key deletes that
      // entry.
      String prefKey = PlayerUtils.md5(uri);
      LogUtils.i("listall : deletePlayPosition", prefKey);
      editor.remove(prefKey);
      editor.apply();
    } catch (Exception e) {
      return false;
    }

    return true;
  }

  public void savePosition(long playPosition) {

    // A position of zero or less clears any saved entry instead of storing it.
    if (playPosition <= 0L) {
      this.removePosition();
      return;
    }

    SharedPreferences.Editor editor = this.prefs.edit();
    // Adding the save time lets clearExpired work out how old the entry is.
    String sTime = String.valueOf(playPosition) + "," + System.currentTimeMillis();

    editor.putString(this.prefKey, sTime);
    editor.apply();
  }
}
