/*
 * Tests, under Robolectric, how the grid player library reads its data. The cases cover Base64
 * JSON links decoded into GridFileInfo, the engine's JSON answers, PlayerUtils time formatting,
 * AES decryption and MD5, and the playback positions that PlayerPreference saves. parse() holds
 * one fixed set of required fields and appends what each case adds, so each case changes only what
 * it checks. Where a password is in play, TestHost.assertNotLogged requires that it reaches no log
 * line.
 */
package kr.co.belrator.lib.player;

import android.app.Application;
import android.content.SharedPreferences;
import android.util.Base64;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import app.player.PlayerPreference;
import kr.co.belrator.lib.grid.GridFileInfo;
import kr.co.belrator.lib.grid.ParamBox;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    /**
     * The Robolectric application is the context for GridFileInfo and gives the cache dir and
     * shared preferences that the expected values are built from.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    private GridFileInfo parse(String data) throws Exception {
        // The data text goes in just before the closing braces, so it must start with a comma. The
        // fixed fields give a filesize of "42" and a server of "h:80", which later assertions
        // depend on.
        String json = "{\"data\":{\"site\":\"s\",\"index\":\"1\",\"server\":\"h:80\",\"serverfilename\":\"v.mp4\",\"hash\":\"x\","
                + "\"filesize\":\"42\",\"title\":\"T\"" + data + "}}";
        GridFileInfo info = new GridFileInfo(app);
        // The payload is Base64-encoded with NO_WRAP, as a link would carry it. If
        // setParseEncodeJson returns false, the test fails here rather than returning a
        // half-filled object.
        assertTrue(info.setParseEncodeJson(Base64.encodeToString(json.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP), ""));
        return info;
    }

    @Test
    public void gridFileInfoReadsLinks() throws Exception {
        // A relative localfilename is expected to resolve under the app cache dir (see the check
        // below). Keys that are left out should read as "", 0 or false.
        GridFileInfo plain = parse(",\"localfilename\":\"sub/v.mp4\"");
        assertEquals(42, plain.getFileSize());
        assertEquals("", plain.getUserParams());
        assertEquals("", plain.getCaptionURL());
        assertEquals("", plain.getMobileURL());
        assertEquals(0, plain.getVersion());
        assertFalse(plain.getForceUpdate());
        assertEquals(new File(app.getCacheDir(), "sub/v.mp4").getPath(), plain.getLocalFilename());
        assertEquals("http://h:80/v.mp4?", plain.getServerURI());

        // mobile_url is percent-encoded and is expected back decoded. A localfilename that climbs
        // out with ../.. is expected to be refused as "".
        GridFileInfo full = parse(",\"localfilename\":\"../../out.mp4\",\"mobile_url\":\"http%3A%2F%2Fm%2Fv.mp4%3Fa%3D1\","
                + "\"user_name\":\"u\",\"user_pwd\":\"pw-secret\",\"user_params\":\"k=1\",\"version\":\"7\",\"isupdate\":\"true\"");
        assertEquals("", full.getLocalFilename());
        assertEquals("http://m/v.mp4?a=1", full.getMobileURL());
        // The user name and password go into the user-info part of the URI, and user_params
        // follows the "?".
        assertEquals("http://u:pw-secret@h:80/v.mp4?k=1", full.getServerURI());
        assertEquals(7, full.getVersion());
        assertTrue(full.getForceUpdate());
        TestHost.assertNotLogged("pw-secret");

        GridFileInfo fromJson = new GridFileInfo(app);
        // The JSON from makeGridJson, with title set on it, must be accepted by setJson and still
        // carry the password.
        assertTrue(fromJson.setJson(new JSONObject(full.makeGridJson()).put("title", "T").toString()));
        assertEquals("pw-secret", fromJson.getUserPassword());
    }

    @Test
    public void gridFileInfoReadsEngineAnswers() {
        GridFileInfo info = new GridFileInfo(app);
        // parseStartDown gives -100 for an empty answer and -99 for one that can't be parsed.
        // Otherwise it gives the answer's err value and fills mGridState.url and subtitle.
        assertEquals(-100, info.parseStartDown(""));
        assertEquals(-99, info.parseStartDown("{broken"));
        assertEquals(0, info.parseStartDown("{\"err\":0,\"url\":\"/c/v.mp4\",\"subtitle\":\"/c/v.vtt\"}"));
        assertEquals("/c/v.mp4", info.mGridState.url);
        assertEquals("/c/v.vtt", info.mGridState.subtitle);

        // A full engine report with every key. Each value should land in the matching mGridState
        // field, e.g. server_receive_size 4 becomes serverReceiveSize 4.
        info.parseDownInfo("{\"state\":1,\"current_file_size\":9,\"speed\":5,\"remain_time\":1,\"server_count\":1,\"server_speed\":5,"
                + "\"server_receive_size\":4,\"peer_count\":0,\"peer_speed\":0,\"peer_receive_size\":0,\"current_play_position\":0,"
                + "\"current_rev_position\":4,\"gethash\":true,\"getpeers\":false,\"getcrc\":false,\"getplcount\":2}");
        assertEquals(1, info.mGridState.state);
        assertEquals(4, info.mGridState.serverReceiveSize);
        assertTrue(info.mGridState.getHash);
        assertEquals(2, info.mGridState.getPlCount);

        GridFileInfo partial = new GridFileInfo(app);
        // This report lacks server_count and others. The test expects state and speed, which come
        // before server_count in the full report, to be taken (3 and 5), but serverSpeed to stay 0
        // even though server_speed is 7.
        partial.parseDownInfo("{\"state\":3,\"current_file_size\":9,\"speed\":5,\"remain_time\":0,\"server_speed\":7}");
        assertEquals(3, partial.mGridState.state);
        assertEquals(5, partial.mGridState.speed);
        assertEquals(0, partial.mGridState.serverSpeed);
    }

    @Test
    public void playerUtilsFormatsDecryptsAndHashes() throws Exception {
        // 3723000 ms is 1 h 2 min 3 s, so the result is "1:02:03". Without hours the form is m:ss,
        // and a negative time gets a leading minus.
        assertEquals("1:02:03", PlayerUtils.millisToString(3723000));
        assertEquals("1:05", PlayerUtils.millisToString(65000));
        assertEquals("-0:05", PlayerUtils.millisToString(-5000));
        // Parts that are zero are left out: 120000 ms is exactly 2 min, giving "2min".
        assertEquals("1h2min3s", PlayerUtils.millisToText(3723000));
        assertEquals("2min", PlayerUtils.millisToText(120000));

        // 32 ASCII characters make a 32-byte key, so AES-256. CBC with PKCS5 padding and an
        // all-zero IV.
        String key = "0123456789abcdef0123456789abcdef";
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES"), new IvParameterSpec(new byte[16]));
        ParamBox box = new ParamBox();
        // Names and values are encrypted and Base64-encoded one by one. Reusing the cipher works
        // because doFinal resets it to its initialized state with the same IV.
        for (String[] pair : new String[][] {{"title", "Movie"}, {"user_pwd", "pw-secret"}})
            box.put(Base64.encodeToString(cipher.doFinal(pair[0].getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP),
                    Base64.encodeToString(cipher.doFinal(pair[1].getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP));
        // The clone should hold each name and value decrypted with the key. A name that isn't
        // present reads back as "".
        ParamBox clear = PlayerUtils.cloneBoxForAes256Key(box, key);
        assertEquals("Movie", clear.getString("title"));
        assertEquals("pw-secret", clear.getString("user_pwd"));
        TestHost.assertNotLogged("pw-secret");
        assertEquals("", clear.getString("server"));

        // md5 is expected to return 32 lowercase hex digits.
        assertEquals("900150983cd24fb0d6963f7d28e17f72", PlayerUtils.md5("abc"));
    }

    @Test
    public void playerPreferenceSavesReadsAndExpiresAfterThreeDays() {
        // The position is read through fresh instances, so it must be saved to storage and not
        // kept in the object. Saving 0 must also read back as 0.
        PlayerPreference preference = new PlayerPreference(app, "Title");
        preference.savePosition(5000);
        assertEquals(5000, new PlayerPreference(app, "Title").getPosition());
        preference.savePosition(0);
        assertEquals(0, new PlayerPreference(app, "Title").getPosition());

        // Entries are written straight into "player_pref" under md5(title) as
        // "position,savedMillis". An entry one minute older than three days (259,200,000 ms) must
        // read 0, and one a minute newer must keep 6000.
        SharedPreferences prefs = app.getSharedPreferences("player_pref", 0);
        long now = System.currentTimeMillis(), threeDays = 3 * 24 * 3600 * 1000L;
        prefs.edit().putString(PlayerUtils.md5("Old"), "5000," + (now - threeDays - 60000))
                .putString(PlayerUtils.md5("Recent"), "6000," + (now - threeDays + 60000)).commit();
        assertEquals(0, new PlayerPreference(app, "Old").getPosition());
        assertEquals(6000, new PlayerPreference(app, "Recent").getPosition());
    }
}
