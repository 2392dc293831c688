/*
 * Holds the settings for one grid download and its live status. The settings are filled from
 * either plain JSON (setJson) or a base64, optionally keyed payload (setParseEncodeJson), and
 * makeGridJson serializes them back for the streaming engine. The engine's replies come back
 * through parseStartDown, which stores the error code and local playback URLs. They also come
 * through parseDownInfo, which the polling thread calls repeatedly to refresh progress, and both
 * write into the shared mGridState. Local file names are confined to the context cache directory.
 */
package kr.co.belrator.lib.grid;

import android.content.Context;

import com.fasterxml.jackson.core.JsonProcessingException;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import kr.co.belrator.lib.player.LogUtils;
import kr.co.belrator.lib.player.PlayerUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * GridFileInfo
 * <p> 그리드 정보를 가지고 있는 클레스</p>
 */
public class GridFileInfo implements Serializable {

    private static final String TAG = "GridFileInfo";
    // 서버 셋팅정보
    private String Site = "", ServerIP = "", ServerFilename = "";

    // 그리드 다운로드 HASH
    private String FileHash = "";

    // 그리드 다운로드 미디어 INDEX COUNT
    private String FileIndex = "";

    private long FileSize = 0;

    /**
     * Holds a full path under mCacheDir once setLocalFilename accepts a name; empty until then.
     */
    private String LocalFilename = "";

    // HTTP Header
    private String UserID = "", UserPassword = "", UserParams = "";

    // 자막 정보
    private String CaptionURL = "", CaptionFilename = "";

    // 컨텐츠 타이틀
    private String Title = "";

    // WiFi에서 LTE로 변경시 LTE 재생이 끝난 재생 시간 기록
    private long PlayStartTime = 0;

    /**
     * Stored URL-decoded when set through setParseEncodeJson.
     */
    private String MobileURL = "";

    private String CastURI = "";

    private int Version = 0;

    private Boolean IsForceUpdate = false;

    /**
     * Public and also exposed through getIs_Preview, which boxes it.
     */
    public boolean Is_Preview = false;

    /**
     * Captured once from the Context; setLocalFilename only accepts names that resolve inside it.
     */
    private final File mCacheDir;

    /**
     * Shared status: parseStartDown writes err, url and subtitle, and parseDownInfo overwrites the
     * progress fields on each poll. DownloadThread reads state, and GridPlayHelper reads url and
     * subtitle.
     */
    public GridState mGridState = new GridState();

    /**
     * Needs a Context for its cache directory, against which local file names are checked.
     */
    public GridFileInfo(Context context) {
        this.mCacheDir = context.getCacheDir();
        LogUtils.i(TAG, "post:: cache_dir" + mCacheDir);
    }

    public String getCaptionFilename() {
        return this.CaptionFilename;
    }

    public String getCaptionURL() {
        return CaptionURL;
    }

    public String getCastServerURI() {
        return this.CastURI;
    }

    public String getFileHash() {
        return this.FileHash;
    }

    public String getFileIndex() {
        return this.FileIndex;
    }

    public long getFileSize() {
        return this.FileSize;
    }

    public Boolean getForceUpdate() {
        return this.IsForceUpdate;
    }

    public Boolean getIs_Preview() {
        return this.Is_Preview;
    }

    public String getLocalFilename() {
        return this.LocalFilename;
    }

    public String getMobileURL() {
        return this.MobileURL;
    }

    public long getPlayStartTime() {
        return PlayStartTime;
    }

    public String getServerFilename() {
        return this.ServerFilename;
    }

    public String getServerIP() {
        return this.ServerIP;
    }

    public String getServerURI() {
        String streaminguri = "";

        if (UserID.isEmpty()) {
            streaminguri = "http://" + this.ServerIP + "/" + this.ServerFilename + "?" + this.UserParams;
        } else {
            streaminguri = "http://" + this.UserID + ":" + this.UserPassword + "@" + this.ServerIP + "/" + this.ServerFilename + "?" + this.UserParams;
        }

        // 비밀번호는 로그에 남기지 않음
        LogUtils.i(TAG, "server uri", UserID.isEmpty() ? streaminguri : streaminguri.replace(":" + this.UserPassword + "@", ":****@"));

        // The returned string still carries the password; only the logged copy is masked as
        // ":****@".
        return streaminguri;
    }

    public String getSite() {
        return this.Site;
    }

    public String getTitle() {
        return this.Title;
    }

    public String getUserID() {
        return this.UserID;
    }

    public String getUserParams() {
        return this.UserParams;
    }

    public String getUserPassword() {
        return this.UserPassword;
    }

    public int getVersion() {
        return this.Version;
    }


    /**
     * Serializes the settings with the key names setJson reads, except that title is not written
     * and localfilename, which setJson ignores, is. GridPlayHelper passes this string to
     * startStreaming, so it carries the user password. A failed put is printed, and the keys added
     * so far are still returned.
     */
    public String makeGridJson() {
        JSONObject jsonObject = new JSONObject();

        try {
            jsonObject.put("site", getSite());
            jsonObject.put("hash", getFileHash());

            jsonObject.put("index", getFileIndex());
            jsonObject.put("filesize", getFileSize());
            jsonObject.put("server", getServerIP());
            jsonObject.put("serverfilename", getServerFilename());
            jsonObject.put("localfilename", getLocalFilename());
            jsonObject.put("user_name", getUserID());
            jsonObject.put("user_pwd", getUserPassword());
            jsonObject.put("user_params", getUserParams());

            jsonObject.put("track", getCaptionURL());
            jsonObject.put("tracklocalfilename", getCaptionFilename());

        } catch (Exception e) {
            e.printStackTrace();
        }

        return jsonObject.toString();
    }

    /**
     * Writes the same keys, in the same order, as makeGridJson.
     */
    public String makeGridJsonToStreaming() {
        JSONObject jsonObject = new JSONObject();

        try {
            jsonObject.put("site", getSite());
            jsonObject.put("hash", getFileHash());

            jsonObject.put("index", getFileIndex());
            jsonObject.put("filesize", getFileSize());
            jsonObject.put("server", getServerIP());
            jsonObject.put("serverfilename", getServerFilename());
            jsonObject.put("localfilename", getLocalFilename());

            jsonObject.put("user_name", (getUserID()));
            jsonObject.put("user_pwd", (getUserPassword()));
            jsonObject.put("user_params", (getUserParams()));

            jsonObject.put("track", (getCaptionURL()));
            jsonObject.put("tracklocalfilename", (getCaptionFilename()));
        } catch (Exception e) {
            e.printStackTrace();
        }

        return jsonObject.toString();
    }

    /**
     * Refreshes mGridState from one engine status JSON. Keys are read in order, and each getter
     * throws JSONException when its key is missing or cannot be converted. A partial reply
     * therefore updates the fields before the failing key and leaves the rest at their previous
     * values. Because state comes first, the poller's stop check still sees it. current_file_size
     * and remain_time are only read, not stored, but a missing one still stops the parse. A
     * malformed string changes nothing.
     */
    public void parseDownInfo(String downinfoStr){
        JSONObject json_down_info = null;
        try {
            json_down_info = new JSONObject(downinfoStr);

            // 1.	state (다운로드 상태)
            mGridState.state = json_down_info.getInt("state");
            switch(mGridState.state)
            {
                case 0:
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                    break;
            }

            // 2.	current_file_size (LTE 네트워트 변경시 전송된 사이즈)
            json_down_info.getLong("current_file_size");

            // 3.	speed (다운로드 최종 속도)
            mGridState.speed = json_down_info.getInt("speed");
            // 4.	remain_time (다운로드 남은 시간)
            json_down_info.getInt("remain_time");

            // 5.	server_count (서버에 접속한 갯수)
            mGridState.serverCount = json_down_info.getInt("server_count");
            // 6.	server_speed (서버 다운로드 속도)
            mGridState.serverSpeed = json_down_info.getInt("server_speed");
            // 7.	server_receivesize (서버에서 다운로드 된 사이즈)
            mGridState.serverReceiveSize = json_down_info.getLong("server_receive_size");

            // 8.	peer_count (Mesh망에 접속한 client 갯수)
            mGridState.peerCount = json_down_info.getInt("peer_count");
            // 9.	peer_speed (Mesh망 다운로드 속도)
            mGridState.peerSpeed = json_down_info.getInt("peer_speed");
            // 10.	peer_receivesize (Mesh망에서 다운로드 된 사이즈)
            mGridState.peerReceiveSize = json_down_info.getLong("peer_receive_size");

            // 11.	current_play_position (다운로드 중 내L.PA서버로 연결된 상태에서 재생중인 시간)
            mGridState.currentPlayPosition = json_down_info.getLong("current_play_position");

            // 12.	current_rev_position (다운로드 된 위치를 서버 및 Client로 제공하는 위치)
            mGridState.currentRevPosition = json_down_info.getLong("current_rev_position");

            // 13.	gethash (I.PA서버로 부터 HASH 값을 받아올 수 있는 상태 플래그 값)
            mGridState.getHash = json_down_info.getBoolean("gethash");
            // 14.	getpeers (Streaming Engine으로 부터 다른 그리드 Client 리스트를 받아 왔는지 여부)
            mGridState.getPeers = json_down_info.getBoolean("getpeers");
            // 15.	getcrc (I.PA ServerURL 로 부터 CRC 리스트를 받아왔는지 여부)
            mGridState.getCrc = json_down_info.getBoolean("getcrc");
            // 16.	getplcount (현재까지의 Peer List 받기 실행 횟수)
            mGridState.getPlCount = json_down_info.getInt("getplcount");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the engine's reply to startStreaming and returns its err code, which is also kept in
     * mGridState.err. An empty reply returns -100 without touching mGridState, and unparseable
     * JSON or a missing err key gives -99. url and subtitle are copied only when present, so
     * otherwise they keep earlier values.
     */
    public int parseStartDown(String startStr){
        // 결과 값이 없음 에러값 리턴.
        if(startStr.isEmpty()) {
            return -100;
        }

        JSONObject json_start_result = null;

        try {
            json_start_result = new JSONObject(startStr);

            // 1.	err (다운로드 상태)
            mGridState.err = json_start_result.getInt("err");
            switch(mGridState.err)
            {
                case -6:
                case -5:
                case -4:
                case -3:
                case -2:
                case -1:
                case 0:
                    break;
            }

            // 2.	streaming url (스트리밍 재생을 위한 로컬서버 URL)
            if (json_start_result.has("url")) {
                mGridState.url = json_start_result.getString("url");
            }
            // 3.	subtitle url (스트리밍 자막을 위한 로컬서버 URL)
            if (json_start_result.has("subtitle")) {
                mGridState.subtitle = json_start_result.getString("subtitle");
            }
        } catch (JSONException e) {
            e.printStackTrace();
            mGridState.err = -99;
        }

        return mGridState.err;
    }

    public void setCaptionFilename(String captionFilename) {
        this.CaptionFilename = captionFilename;
    }

    public void setCaptionURL(String captionURL) {
        this.CaptionURL = captionURL;
    }

    public void setCastServerURI(String castserverURI) {
        this.CastURI = castserverURI;
    }

    public void setFileHash(String fileHash) {
        this.FileHash = fileHash;
    }

    public void setFileIndex(String file_index) {
        this.FileIndex = file_index;
    }

    public void setFileSize(long fileSize) {
        this.FileSize = fileSize;
    }

    public void setForceUpdate(Boolean isForceUpdate) {
        this.IsForceUpdate = isForceUpdate;
    }

    public void setIs_Preview(Boolean isPreview) {
        this.Is_Preview = isPreview;
    }


    /**
     * Fills the settings from plain JSON in which every listed key must be present. The first
     * missing key stops parsing, leaves the setters already run in effect and returns false.
     * localfilename, mobile_url, cast_url, preview, version and isupdate are not read here, so
     * those fields keep their values.
     */
    public boolean setJson(String json){
        // 비밀번호가 포함되어 있으므로 내용은 로그에 남기지 않음
        LogUtils.i(TAG, "setJson");

        boolean is_parse_complete = false;

        try {
            JSONObject jsonObject = new JSONObject(json);

            setSite(jsonObject.getString("site"));
            setFileIndex(jsonObject.getString("index"));
            setServerIP(jsonObject.getString("server"));
            setServerFilename(jsonObject.getString("serverfilename"));

            setFileHash(jsonObject.getString("hash"));
            setFileSize(jsonObject.getLong("filesize"));
            setUserID(jsonObject.getString("user_name"));
            setUserPassword(jsonObject.getString("user_pwd"));
            setUserParams(jsonObject.getString("user_params"));
            setCaptionURL(jsonObject.getString("track"));
            setCaptionFilename(jsonObject.getString("tracklocalfilename"));
            setTitle(jsonObject.getString("title"));


            // Reached only after every key above was read.
            is_parse_complete = true;
        }catch(JSONException e){
            e.printStackTrace();
        }

        return is_parse_complete;
    }


    /**
     * Joins the name to the cache directory and stores it only when the result stays inside it;
     * otherwise it logs and keeps the previous value. With a cache dir of /c, "v/a.mp4" is stored
     * as "/c/v/a.mp4", while "../a.mp4" resolves to "/a.mp4" and is rejected. The stored path is
     * the plain join, not the canonical form.
     */
    public void setLocalFilename(String localFilename) {
        if (!isInsideCacheDir(new File(this.mCacheDir, localFilename))) {
            LogUtils.e(TAG, "setLocalFilename outside cache dir: " + localFilename);
            return;
        }
        this.LocalFilename = this.mCacheDir + File.separator + localFilename;
    }

    /**
     * Compares canonical paths, which resolve "..", "." and symbolic links. The separator suffix
     * keeps a sibling such as /c2 from matching base /c, and an IOException counts as outside.
     */
    private boolean isInsideCacheDir(File target) {
        try {
            String base = this.mCacheDir.getCanonicalPath();
            String path = target.getCanonicalPath();
            return path.equals(base) || path.startsWith(base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    public void setMobileURL(String mobileURL) {
        this.MobileURL = mobileURL;
    }

    /**
     * Fills the settings from a base64 payload: the decoded text is parsed with Jackson and its
     * "data" entry taken as a ParamBox. For a non-empty key, that box is replaced by the one from
     * cloneBoxForAes256Key. Failures in those steps propagate as the declared exceptions. Failures
     * while copying fields are logged and return false, keeping the fields already set.
     */
    public boolean setParseEncodeJson(String encodeJson, String encodeKey
    ) throws JsonProcessingException, UnsupportedEncodingException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {

        String base64Json = PlayerUtils.base64Decode(encodeJson);
        // 비밀번호가 포함되어 있으므로 내용은 로그에 남기지 않음
        LogUtils.i(TAG, "setParseEncodeJson 1");

        ParamBox params = (ParamBox) PlayerUtils.jsonToBoxUsingJackson(base64Json).get("data");
        LogUtils.i(TAG, "setParseEncodeJson 2");
        if (!encodeKey.isEmpty()) {
            params = PlayerUtils.cloneBoxForAes256Key(params, encodeKey);
        }

        LogUtils.i(TAG, "setParseEncodeJson 3");
        try {
            // Required fields are set unconditionally. The optional ones below overwrite only when
            // non-empty, so an empty value keeps the current or default field.
            setSite(params.getString("site"));
            setFileIndex(params.getString("index"));
            setServerIP(params.getString("server"));
            setServerFilename(params.getString("serverfilename"));
            setFileHash(params.getString("hash"));
            // A non-numeric filesize throws NumberFormatException, caught below as a false result.
            setFileSize(Long.parseLong(params.getString("filesize")));
            if (!params.getString("user_name").isEmpty())
                setUserID(params.getString("user_name"));
            if (!params.getString("user_pwd").isEmpty())
                setUserPassword(params.getString("user_pwd"));
            if (!params.getString("user_params").isEmpty()) setUserParams(params.getString("user_params"));
            if (!params.getString("track").isEmpty())
                setCaptionURL(params.getString("track"));
            if (!params.getString("tracklocalfilename").isEmpty())
                setCaptionFilename(params.getString("tracklocalfilename"));
            setTitle(params.getString("title"));
            // A name that escapes the cache directory is dropped by setLocalFilename without
            // failing this method.
            setLocalFilename(params.getString("localfilename"));

            if (!params.getString("mobile_url").isEmpty()) setMobileURL(params.getString("mobile_url"));
            if (!params.getString("cast_url").isEmpty()) setCastServerURI(params.getString("cast_url"));

            if (!params.getString("preview").isEmpty()){
                // Logs the value held before the update, not the new one.
                LogUtils.i("setParseEncodeJson preview =", getIs_Preview().toString());
                setIs_Preview(Boolean.parseBoolean( params.getString("preview")));
            }

            if (!params.getString("version").isEmpty())
                setVersion(Integer.parseInt(params.getString("version")));
            if (!params.getString("isupdate").isEmpty()) setForceUpdate(Boolean.parseBoolean( params.getString("isupdate")));

            if(!getMobileURL().isEmpty())
            {
                LogUtils.i("setParseEncodeJson MobileURL 0=", MobileURL);
                LogUtils.i("setParseEncodeJson MobileURL 1=", MobileURL);
                // Stores the URL-decoded form, which also turns + into spaces, with backslashes
                // removed; for example "a%2Fb\c" becomes "a/bc". The re-encoded copy below is only
                // logged.
                MobileURL = URLDecoder.decode(MobileURL);
                MobileURL = MobileURL.replace("\\", "");
                LogUtils.i("setParseEncodeJson MobileURL 2=", MobileURL);

                String encodedMobileURL = URLEncoder.encode(MobileURL);
                LogUtils.i("setParseEncodeJson MobileURL 3=", encodedMobileURL);
            }

        } catch (Exception ex){
            LogUtils.e("setParseEncodeJson error", ex.getMessage());
            return false;
        }
        // toString omits the credentials, so this log line shows only site, server, hash and size.
        LogUtils.i("setParseEncodeJson server =", toString());

        return true;
    }

    public void setPlayStartTime(long playStartTime) {
        this.PlayStartTime = playStartTime;
    }

    public void setServerFilename(String serverFilename) {
        this.ServerFilename = serverFilename;
    }

    public void setServerIP(String serverIP) {
        this.ServerIP = serverIP;
    }

    public void setSite(String site) {
        this.Site = site;
    }

    public void setTitle(String title) {
        this.Title = title;
    }

    public void setUserID(String userID) {
        this.UserID = userID;
    }

    public void setUserParams(String userParams) {
        this.UserParams = userParams;
    }

    public void setUserPassword(String userPassword) {
        this.UserPassword = userPassword;
    }

    public void setVersion(int version) {
        this.Version = version;
    }

    @Override
    public String toString() {
        // Formats as "site, server, hash_size", for example "s1, host, abc_1024".
        return String.format("%s, %s, %s_%d", getSite(), getServerIP(), getFileHash(), getFileSize());
    }

}
