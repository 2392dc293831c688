/*
 * Static helpers for the player screens: AES/CBC decryption of Base64 text, either a single string
 * or every key and value of a box, and recursive conversion of parsed JSON maps into nested
 * ParamBox objects. It also formats durations, rewrites local URIs, checks network state, computes
 * an MD5 hex digest, and opens the store page after saving pending content to shared preferences.
 * jsonToBoxUsingJackson feeds mapToBox, and cloneBoxForAes256Key passes each entry through
 * aesDecrypt. The only shared state is the static buffer and number format used by millisToString.
 */
package kr.co.belrator.lib.player;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Base64;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import app.player.PlayerPreference;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import kr.co.belrator.lib.grid.ParamBox;

public class PlayerUtils {
    private static final String TAG = "VLC/Tools";

    /**
     * Reused by every millisToString call; it is cleared at the start of each call so text from an
     * earlier call cannot leak into the result.
     */
    private static StringBuilder builder = new StringBuilder();
    /**
     * Locale.US keeps ASCII digits whatever the device locale is.
     */
    private static DecimalFormat format = (DecimalFormat) NumberFormat
            .getInstance(Locale.US);
    static {
        // Pads to two digits, so 5 becomes "05" and 42 stays "42".
        format.applyPattern("00");
    }

    /**
     * Builds a new box in which each key and each value of the input is Base64-decoded and
     * AES-decrypted with sKey; the input box is not changed. A null input returns null and an
     * empty box gives an empty result. Keys are cast to String, and any entry that fails to
     * decrypt throws, so no partial box is returned. If two keys decrypt to the same text, the one
     * iterated later wins.
     */
    public static ParamBox cloneBoxForAes256Key(ParamBox encryptedParams, String sKey)
            throws UnsupportedEncodingException,
            InvalidAlgorithmParameterException, InvalidKeyException,
            NoSuchAlgorithmException, BadPaddingException,
            IllegalBlockSizeException, NoSuchPaddingException {
        if (encryptedParams == null)
            return null;

        Set<?> set_key = encryptedParams.keySet();
        ParamBox result = new ParamBox();

        for (Object key : set_key) {
            // Values are converted with toString, so a non-String value is decrypted from its
            // string form.
            String val = encryptedParams.containsKey(key) == false ? "" : encryptedParams
                    .get(key).toString();
            LogUtils.i("cloneBoxForAes256Key", key.toString() + " : "
                    + val.toString());

            String dkey = aesDecrypt((String) key, sKey);
            String dval = aesDecrypt(val.toString(), sKey);

            LogUtils.i("cloneBoxForAes256Key", dkey);
            result.put(dkey, dval);
        }

        return result;
    }

    /**
     * Compact text form in which seconds are shown whenever they are non-zero; for example,
     * 3,725,000 ms gives "1h2min5s".
     */
    public static String millisToText(final long millis) {
        return millisToString(millis, true, true);
    }

    /**
     * Clock form; for example, 3,725,000 ms gives "1:02:05" and 65,000 ms gives "1:05".
     */
    public static String millisToString(final long millis) {
        return millisToString(millis, false, true);
    }

    /**
     * Splits the absolute value into whole hours, minutes and seconds, drops leftover
     * milliseconds, and prefixes "-" for negatives. In text mode only non-zero parts are written,
     * and when forceThousand is false seconds appear only if no hour or minute part was written,
     * so 3,725,000 ms gives "1h2min" but 5,000 ms gives "5s". Zero gives no characters in text
     * mode and "0:00" in clock form.
     */
    public static String millisToString(long millis, final boolean text,
                                        final boolean forceThousand) {
        final boolean negative = millis < 0;
        millis = Math.abs(millis);

        millis /= 1000;
        final int seconds = (int) (millis % 60);
        millis /= 60;
        final int minutes = (int) (millis % 60);
        millis /= 60;
        final int hours = (int) millis;

        builder.setLength(0);

        if (negative)
            builder.append("-");

        if (text) {
            if (hours > 0)
                builder.append(hours).append('h');
            if (minutes > 0)
                builder.append(minutes).append("min");
            if ((forceThousand || builder.length() == 0) && seconds > 0)
                builder.append(seconds).append('s');
        } else {
            // Hours are never padded, and minutes are padded only when hours are shown, so 9 min 7
            // s gives "9:07".
            if (hours > 0)
                builder.append(hours).append(':').append(format.format(minutes));
            else
                builder.append(minutes);
            builder.append(':')
                    .append(format.format(seconds));
        }
        return builder.toString();
    }

    /**
     * Base64-decodes the input, decrypts it with AES in CBC mode with PKCS5 padding, using the
     * UTF-8 bytes of sKey as the key, and reads the plaintext as UTF-8. The key must be 16, 24 or
     * 32 bytes long, or init throws InvalidKeyException. A wrong key or damaged text usually
     * surfaces as BadPaddingException.
     */
    public static String aesDecrypt(String string, String sKey)
            throws UnsupportedEncodingException,
            InvalidAlgorithmParameterException, InvalidKeyException,
            NoSuchAlgorithmException, BadPaddingException,
            IllegalBlockSizeException, NoSuchPaddingException {
        byte[] p_btText = Base64.decode(string, Base64.DEFAULT);

        byte[] p_btIV = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
        IvParameterSpec p_oIVSpec = new IvParameterSpec(p_btIV);
        SecretKeySpec p_oKey = new SecretKeySpec(sKey.getBytes("UTF-8"), "AES");
        Cipher p_oCipher = Cipher.getInstance("AES/CBC/PKCS5Padding");

        p_oCipher.init(Cipher.DECRYPT_MODE, p_oKey, p_oIVSpec);

        return new String(p_oCipher.doFinal(p_btText), "UTF-8");
    }

    /**
     * Base64-decodes the text and reads the bytes as UTF-8; no decryption is done.
     */
    public static String base64Decode(String string) throws UnsupportedEncodingException {
        byte[] p_btText = Base64.decode(string, Base64.DEFAULT);
        return new String(p_btText, "UTF-8");
    }

    /**
     * Only file URIs whose path starts with /sdcard are rewritten to the device's external storage
     * path; all other URIs are returned unchanged. The replacement runs on the whole URI string,
     * so every occurrence of /sdcard is replaced, not just the leading one.
     */
    public static Uri convertLocalUri(Uri uri) {
        if (TextUtils.equals(uri.getScheme(), "file")
                && uri.getPath().startsWith("/sdcard")) {
            return Uri.parse(uri.toString().replace("/sdcard", Environment.getExternalStorageDirectory().getPath()));
        } else
            return uri;
    }

    public static Boolean deletePlayPosition (Activity activity, final String path, final String listPath) {
        return PlayerPreference.deletePlayPosition(activity, path, listPath);
    }

    public static String encodeVLCMrl(final String mrl) {
        final String encodedPath = mrl.startsWith("/") ? "file://" + mrl
                : mrl;
        return Uri.encode(Uri.decode(encodedPath), ".-_~/()&!$*+,;='@:");
    }

    public static String getIpAddr(Context context) {
        WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        int ip = wm.getConnectionInfo().getIpAddress();
        return String.format("%d.%d.%d.%d", (ip & 0xff), (ip >> 8 & 0xff), (ip >> 16 & 0xff),(ip >> 24 & 0xff));
    }


    /**
     * Saves contentData under "Content" in the same preferences file that Intro reads on its next
     * start, then opens the store page for pkgName. It tries the web URL first and falls back to
     * the market scheme only if no activity handles it.
     */
    public static void gotoMarket(Activity activity, String pkgName, String contentData) {
        LogUtils.d("gotoMarket", pkgName);
        final SharedPreferences settings = activity.getSharedPreferences("belratorShared",
                Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("Content", contentData);
        // commit writes synchronously, so the value is stored before another activity takes over.
        editor.commit();
        LogUtils.i("JSM", "Shared Content1: " + settings.getString("Content", null));
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + pkgName)));
        } catch (ActivityNotFoundException ae) {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + pkgName)));
        }

    }

    /**
     * Returns true when any of mobile, Wi-Fi or WiMAX reports connected; one connected network is
     * enough. A network type the device lacks yields null and counts as not connected.
     */
    public static boolean is3GAndWifi(Context context) {
        boolean is3GAndWifi = false;
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo niMobile = manager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        NetworkInfo niWifi = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        NetworkInfo niWimax = manager.getNetworkInfo(ConnectivityManager.TYPE_WIMAX);

        boolean isWimax = false;
        if (niWimax != null)
            isWimax = niWimax.isConnected();

        // Both branches reduce to the same test of whether any of the three is connected.
        if (niMobile != null) {

            if (niMobile.isConnected() || (niWifi != null && niWifi.isConnected()) || isWimax)
                is3GAndWifi = true;
        } else {
            if ((niWifi != null && niWifi.isConnected()) || isWimax)
                is3GAndWifi = true;
        }
        return is3GAndWifi;
    }

    public static boolean isArrayEmpty(Object[] array) {
        return array == null || array.length == 0;
    }

    /**
     * The top level of the JSON must be an object; a top-level array or malformed text makes
     * readValue throw JsonProcessingException.
     */
    public static ParamBox jsonToBoxUsingJackson(String jsonString) throws JsonProcessingException {
        ObjectMapper mapper = new ObjectMapper();
        Map<String, Object> map = mapper.readValue(jsonString, Map.class);
        return mapToBox(map);
    }
    /**
     * Copies a map into a ParamBox, turning nested maps into boxes at any depth and rebuilding
     * lists so their map elements also become boxes; other values are stored as they are. For
     * example, {"a":{"b":1},"c":[{"d":2},3]} yields a box whose "a" is a box and whose "c" is a
     * list holding a box and 3. Lists directly inside lists are copied without converting their
     * inner maps. A null map returns null.
     */
    public static ParamBox mapToBox(Map map) {
        if (map == null)
            return null;

        ParamBox params = new ParamBox();
        for (Object key : map.keySet()) {
            Object val = map.get(key);
            if (val instanceof Map)
                val = mapToBox((Map)val);
            else if (val instanceof List) {
                List<Object> list = (List<Object>)val;
                List<Object> listVal = new ArrayList<Object>();
                for (Object o : list) {
                    if (o instanceof Map)
                        listVal.add(mapToBox((Map) o));
                    else
                        listVal.add(o);
                }
                val = listVal;
            }
            params.put(key, val);
        }

        return params;
    }

    /**
     * Hashes the text's bytes in the platform default charset and returns 32 lowercase hex digits,
     * or an empty string if MD5 is unavailable.
     */
    public static String md5(final String text) {
        MessageDigest digest;
        String md5 = "";

        try {
            digest = MessageDigest.getInstance("MD5");
            digest.update(text.getBytes());
            byte messageDigest[] = digest.digest();

            // Create Hex String
            StringBuffer hexString = new StringBuffer();
            for (int i = 0; i < messageDigest.length; i++)
                hexString.append(Integer.toString((messageDigest[i] & 0xFF)
                        + 0x100, 16).substring(1));
            md5 = hexString.toString();

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return md5;
    }

}
