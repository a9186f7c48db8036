/*
 * Creates, updates and queries IM user accounts through signed calls to the OpenIM REST gateway,
 * and records register outcomes in analytics. register runs on a worker thread: it sends an
 * update, then, if PreferenceStore has no registerSuccessFlag, adds the user with callUserApi,
 * sets the flag and hands off to ImLoginManager.login. Each request puts its parameters in a map,
 * signs them with HMAC-MD5 over the sorted key/value pairs, and sends them as a POST query string.
 * callUserApi accepts a response through parseRegisterResponse and then updates the IM profile's
 * nick and version; userExists and queryUser read account records back.
 */
package com.talletia.ifun.im;

import android.content.Context;
import android.os.Build;

import com.alibaba.mobileim.YWIMCore;
import com.alibaba.mobileim.channel.cloud.contact.YWProfileInfo;
import com.alibaba.mobileim.channel.event.IWxCallback;
import com.alibaba.mobileim.contact.IYWContactService;
import com.umeng.analytics.MobclickAgent;
import com.talletia.ifun.EventBus.EventMessage;
import com.talletia.ifun.application.App;
import com.talletia.ifun.base.utils.CommonUtils;
import com.talletia.ifun.base.utils.IoUtils;
import com.talletia.ifun.base.utils.Logger2;
import com.talletia.util.PreferenceStore;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.GeneralSecurityException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONObject;

public class ImUserRegister {
    /**
     * The three method names select add, update and get on the same endpoint;
     * parseRegisterResponse reads the response keys of the add and update variants.
     */
    private static final String METHOD_ADD_USER = "taobao.openim.users.add";
    private static final String METHOD_UPDATE_USER = "taobao.openim.users.update";
    private static final String METHOD_QUERY_USER = "taobao.openim.users.get";
    private static final String APP_KEY = "YOUR_APP_KEY";
    private static final String APP_SECRET = "YOUR_APP_SECRET";
    private static final String URL = "http://gw.api.taobao.com/router/rest";
    private static final String SIGN_HMAC = "hmac";
    private static final String SIGN_MD5 = "md5";

    /**
     * Async register self at IM server.
     */
    public static void registerCurrentUser() {
        String imId = com.talletia.util.CommonUtils.getImId();
        register(imId);
    }

    /**
     * Async register user at IM server.
     */
    public static void register(String id) {
        final String uid = id;
        // A fresh cached pool keeps the network calls off the caller's thread; callers learn the
        // result only from LoadingEvent and the stored flag.
        Executors.newCachedThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                PreferenceStore store = PreferenceStore.getInstance();
                // Stays null when the flag is already set, so the error report names a uid only
                // when an add was attempted.
                String registerUid = null;
                try {
                    //
                    // Update user's nick info.
                    //
                    updateUserAsync(uid, com.talletia.util.CommonUtils.getMd5UserId(), SelfContact.getInstance().getShowName());
                    //
                    // Only register when register flag doesn't exist.
                    //
                    Boolean success = (Boolean) store.getValue("registerSuccessFlag", false);
                    // A stored true skips the add entirely, so registering again needs
                    // registerSuccessFlag cleared; a null or empty uid also skips it without
                    // setting the flag.
                    if (!success) {
                        registerUid = uid;
                        if (uid != null && !uid.isEmpty()) {
                            // Get show name of self contact.
                            String name = SelfContact.getInstance().getShowName();
                            // callUserApi throws when the server rejects the uid, which jumps to
                            // the catch below before the flag is set and before login.
                            callUserApi(uid, com.talletia.util.CommonUtils.getMd5UserId(), name, METHOD_ADD_USER);
                            // Set register success after OpenIM register.
                            store.putValue("registerSuccessFlag", true);
                            // LoadingEvent(true) is posted before login starts, so it marks the
                            // account creation, not the IM login.
                            EventBus.getDefault().post(new EventMessage.LoadingEvent(true));

                            // Login follows a successful add directly, so the new account is used
                            // without waiting for autoLogin.
                            ImLoginManager.login(uid);
                        }
                    }
                } catch (Exception exception) {
                    exception.printStackTrace();
                    Logger2.debug("zyf register", " register exception " + exception.getMessage());
                    // Any exception clears the flag so a later register call retries the add, and
                    // LoadingEvent(false) tells the waiting screen the attempt ended.
                    store.putValue("registerSuccessFlag", false);
                    EventBus.getDefault().post(new EventMessage.LoadingEvent(false));
                    MobclickAgent.reportError(App.getApplication(), "register exception:" + exception.getMessage() + "  uid:" + registerUid);
                }
            }
        });
    }

    /**
     * Record register result event.
     */
    private static void recordRegisterEvent(Context context, String email, boolean result) {
        // The map holds the attributes of the user_register analytics event; the first entry's
        // value differs between success and failure, and userId carries the id passed in.
        Map<String, String> map = new HashMap();
        if (result) {
            map.put("regisrerUserNum", "\u6ce8\u518c\u7528\u6237\u6570");
        } else {
            map.put("regisrerUserNum", "\u6ce8\u518c\u5931\u8d25");
        }
        map.put("userId", email);
        map.put("deviceType", Build.MANUFACTURER + "-" + Build.MODEL);
        map.put("osVersion", Build.VERSION.RELEASE);
        // Resolution is written as width*height in pixels, for example 1080*1920.
        map.put("resolution", CommonUtils.getScreenWidth(context)
                + "*" + CommonUtils.getScreenHeight(context));
        MobclickAgent.onEvent(context.getApplicationContext(), "user_register", map);
    }

    /**
     * Calls the OpenIM user API with the given method.
     *
     * @param uid      user id.
     * @param password user's password.
     * @param nick     user's nick.
     * @param method   API method name.
     * @throws Exception if the request fails or the user isn't accepted.
     */
    public static void callUserApi(String uid, String password, String nick, String method) throws Exception {
        // The timestamp uses the gateway's date-time pattern with Locale.CHINA; no time zone is
        // set, so SimpleDateFormat uses the device default.
        SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
        String timestamp = dateFormatter.format(new Date(System.currentTimeMillis()));

        // userinfos travels as one JSON string parameter; nick fills both the nick and the name
        // field.
        JSONObject userInfo = new JSONObject();
        userInfo.put("userid", uid);
        userInfo.put("password", password);
        userInfo.put("nick", nick);
        userInfo.put("name", nick);

        // Every entry here, userinfos included, is covered by the signature, so any new parameter
        // must be added before signParams runs.
        Map<String, String> map = new HashMap<String, String>();
        map.put("method", method);
        map.put("v", "2.0");
        map.put("format", "json");
        map.put("timestamp", timestamp);
        map.put("app_key", APP_KEY);
        map.put("sign_method", SIGN_HMAC);
        map.put("userinfos", userInfo.toString());

        String sign = signParams(map, APP_SECRET, SIGN_HMAC);
        // buildQueryString ends with '&', so appending sign= completes the query; all parameters
        // travel in the URL even though the method is POST.
        String paramUrl = URL + '?' + buildQueryString(map) + "sign=" + sign;
        // The 30000 ms timeout applies to connecting only.
        HttpURLConnection urlConn = (HttpURLConnection) new URL(paramUrl).openConnection();
        urlConn.setConnectTimeout(30000);
        urlConn.setRequestProperty("Accept-Charset", "utf-8");
        urlConn.setRequestMethod("POST");
        urlConn.setRequestProperty("Content-Type", "multipart/form-data");
        //
        // Response.
        //
        StringBuffer retBuffer = new StringBuffer();
        // getInputStream throws IOException on an error status, which passes to the caller; lines
        // are joined without newlines before JSON parsing.
        BufferedReader in = new BufferedReader(new InputStreamReader(urlConn.getInputStream()));
        String inputLine = null;
        try {
            while ((inputLine = in.readLine()) != null) {
                retBuffer.append(inputLine);
            }
        } finally {
            IoUtils.closeQuietly(in);
        }
        // Acceptance means the uid is in the success list, or in the failure list with the message
        // data exist, so adding an existing user still counts as success.
        if (parseRegisterResponse(retBuffer, uid)) {
            YWIMCore imCore = ImCoreHolder.getImCore();
            if (imCore != null) {
                IYWContactService contactService = imCore.getContactService();
                if (contactService != null) {
                    // The profile is written for the device's current IM id, not for the uid
                    // argument, with the nick just sent and the app version as extra.
                    final YWProfileInfo info = new YWProfileInfo(com.talletia.util.CommonUtils.getImId(), "YOUR_APP_KEY");
                    info.nick = nick;
                    info.extra = CommonUtils.getVersionName(App.getApplication());

                    contactService.updateProfileInfoToServer(info, new IWxCallback() {
                        @Override
                        public void onSuccess(Object... message) {
                            Logger2.debug("zyf register", "update profile success " + nick);
                            // Storing the version under extra matches the key ImLoginManager
                            // compares after login, so that login skips its own profile update for
                            // this version.
                            PreferenceStore.getInstance().putValue("extra", info.extra);
                        }

                        @Override
                        public void onError(int code, String error) {
                            Logger2.debug("zyf register", "update profile error " + error);
                        }

                        @Override
                        public void onProgress(int i) {
                        }
                    });
                }
            }

        } else {
            // register relies on this exception to clear its flag; updateUserAsync only prints it.
            throw new Exception("register failed");
        }
    }

    /**
     * Async update IM user's info.
     *
     * @param id       user id.
     * @param password user's password.
     * @param nick     user's nick.
     */
    public static void updateUserAsync(String id, String password, String nick) {
        final String uid = id;
        final String param1 = password;
        final String param2 = nick;
        // Each call makes a new cached pool and returns at once; any failure, a rejected update
        // included, is only printed.
        Executors.newCachedThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    callUserApi(uid, param1, param2, METHOD_UPDATE_USER);
                } catch (Exception exception) {
                    exception.printStackTrace();
                }
            }
        });
    }

    /**
     * Query IM user info.
     *
     * @param uid user's id.
     * @return raw response of the query.
     * @throws IOException if the request fails.
     */
    public static String queryUser(String uid) throws IOException {
        // Builds the same signed get request as userExists but returns the raw body unparsed and
        // lets IOException reach the caller.
        SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
        String timestamp = dateFormatter.format(new Date(System.currentTimeMillis()));

        String[] users = new String[1];
        users[0] = uid;
        Map<String, String> map = new HashMap<String, String>();
        map.put("method", METHOD_QUERY_USER);
        map.put("v", "2.0");
        map.put("format", "json");
        map.put("timestamp", timestamp);
        map.put("app_key", APP_KEY);
        map.put("sign_method", SIGN_HMAC);
        map.put("userids", uid);

        String sign = signParams(map, APP_SECRET, SIGN_HMAC);
        String paramUrl = URL + '?' + buildQueryString(map) + "sign=" + sign;
        HttpURLConnection urlConn = (HttpURLConnection) new URL(paramUrl).openConnection();
        urlConn.setConnectTimeout(30000);
        urlConn.setRequestProperty("Accept-Charset", "utf-8");
        urlConn.setRequestMethod("POST");
        urlConn.setRequestProperty("Content-Type", "multipart/form-data");
        //
        // Response.
        //
        StringBuffer retBuffer = new StringBuffer();
        // Same reading loop as callUserApi; lines are joined without newlines.
        BufferedReader in = new BufferedReader(new InputStreamReader(urlConn.getInputStream()));
        String inputLine = null;
        try {
            while ((inputLine = in.readLine()) != null) {
                retBuffer.append(inputLine);
            }
        } finally {
            IoUtils.closeQuietly(in);
        }

        return retBuffer.toString();
    }

    /**
     * Returns true only when the get response lists a record whose userid equals uid; any network,
     * parse or cast failure ends in false, so false does not tell a missing user from an
     * unreachable server.
     */
    public static boolean userExists(String uid) {
        boolean registered = false;

        SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
        String timestamp = dateFormatter.format(new Date(System.currentTimeMillis()));

        Map<String, String> map = new HashMap<String, String>();
        map.put("method", METHOD_QUERY_USER);
        map.put("v", "2.0");
        map.put("format", "json");
        map.put("timestamp", timestamp);
        map.put("app_key", APP_KEY);
        map.put("sign_method", SIGN_HMAC);
        map.put("userids", uid);

        BufferedReader in = null;
        try {
            String sign = signParams(map, APP_SECRET, SIGN_HMAC);
            String paramUrl = URL + '?' + buildQueryString(map) + "sign=" + sign;
            HttpURLConnection urlConn = (HttpURLConnection) new URL(paramUrl).openConnection();
            urlConn.setConnectTimeout(30000);
            urlConn.setRequestProperty("Accept-Charset", "utf-8");
            urlConn.setRequestMethod("POST");
            urlConn.setRequestProperty("Content-Type", "multipart/form-data");
            //
            // Response.
            //
            StringBuffer retBuffer = new StringBuffer();
            in = new BufferedReader(new InputStreamReader(urlConn.getInputStream()));
            String inputLine = null;
            while ((inputLine = in.readLine()) != null) {
                retBuffer.append(inputLine);
            }

            // Expected shape: openim_users_get_response.userinfos.userinfos, an array of objects
            // with userid; the userinfos key is nested twice.
            JSONObject response = new JSONObject(retBuffer.toString());
            String key = "openim_users_get_response";
            if (response.has(key)) {
                JSONObject getResponse = response.getJSONObject(key);
                key = "userinfos";
                if (getResponse.has(key)) {
                    JSONObject userInfos = getResponse.getJSONObject(key);
                    key = "userinfos";
                    if (userInfos.has(key)) {
                        JSONArray userInfosArray = userInfos.getJSONArray(key);
                        // Scanning continues after a match; once registered is true it stays true.
                        for (int i = 0; i < userInfosArray.length(); ++i) {
                            JSONObject userinfo = (JSONObject) userInfosArray.get(i);
                            key = "userid";
                            if (userinfo.has(key)) {
                                String userid = (String) userinfo.get(key);
                                if (uid.equals(userid)) {
                                    registered = true;
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            IoUtils.closeQuietly(in);
        }

        return registered;
    }

    //
    // Helper functions.
    //
    private static boolean parseRegisterResponse(StringBuffer buffer, String id) {
        // Returns true if the response accepts id: found in uid_succ.string, or found at index i
        // in uid_fail.string while fail_msg.string[i] is data exist. Null arguments return false
        // without recording an event.
        boolean isOK = false;

        if (buffer != null && id != null) {
            JSONObject response = null;
            try {
                response = new JSONObject(buffer.toString());
                // Add and update responses share one layout, so both go through the same parsing;
                // the add response wins if both keys are present.
                String key = "openim_users_add_response";
                JSONObject addResponse = null;
                if (response.has(key)) {
                    addResponse = response.getJSONObject(key);
                } else {
                    key = "openim_users_update_response";
                    if (response.has(key)) {
                        addResponse = response.getJSONObject(key);
                    }
                }

                // Handle add/update user response.
                if (addResponse != null) {

                    key = "uid_succ";
                    JSONObject success = null;
                    if (addResponse.has(key)) {
                        success = addResponse.getJSONObject(key);
                        key = "string";
                        if (success.has(key)) {
                            JSONArray successIDs = success.getJSONArray(key);
                            if (successIDs != null) {
                                for (int i = 0; i < successIDs.length(); ++i) {
                                    if (!successIDs.isNull(i) &&
                                            successIDs.getString(i).equals(id)) {
                                        isOK = true;
                                        // A success event is recorded only for an id in the
                                        // success list; the data exist case returns true without
                                        // one.
                                        recordRegisterEvent(App.getApplication(), id, isOK);
                                        break;
                                    }
                                }
                            }
                        }
                    }

                    if (!isOK) {
                        // Check failed list.
                        JSONObject fail = null;
                        // failPosition links the failure list to fail_msg by index; it stays -1
                        // when the id is not listed, and then the message list is not read.
                        int failPosition = -1;
                        key = "uid_fail";
                        if (!isOK && addResponse.has(key)) {
                            fail = addResponse.getJSONObject(key);
                            key = "string";
                            if (fail.has(key)) {
                                JSONArray failIDs = fail.getJSONArray(key);
                                if (failIDs != null) {
                                    for (int i = 0; i < failIDs.length(); ++i) {
                                        if (!failIDs.isNull(i) && failIDs.getString(i).equals(id)) {
                                            failPosition = i;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                        // Check failed msg.
                        key = "fail_msg";
                        // Example: uid_fail.string is [a, b], fail_msg.string is [x, data exist]
                        // and id is b, so failPosition is 1, message 1 is data exist and isOK
                        // turns true; every message is logged, not just the matching one.
                        if (!isOK && failPosition != -1 && addResponse.has(key)) {
                            JSONObject msg = addResponse.getJSONObject(key);
                            key = "string";
                            if (msg.has(key)) {
                                JSONArray msgs = msg.getJSONArray(key);
                                if (msgs != null) {
                                    Logger2.debug("zyf", "register failed");
                                    for (int i = 0; i < msgs.length(); ++i) {
                                        Logger2.debug("zyf", msgs.getString(i));
                                        if (i == failPosition) {
                                            if (msgs.getString(i).equals("data exist")) {
                                                isOK = true;
                                            } else {
                                                // A failure event is recorded only when the message
                                                // at failPosition is something other than data
                                                // exist.
                                                recordRegisterEvent(App.getApplication(), id, isOK);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // Handle error response.
                    key = "error_response";
                    // A body with neither an add/update response nor error_response returns false
                    // without recording any event.
                    if (response.has(key)) {
                        recordRegisterEvent(App.getApplication(), id, false);
                        JSONObject error = response.getJSONObject(key);
                        Logger2.debug("zyf", "------register failed-----");
                        Logger2.debug("zyf", error.getString("msg"));
                        Logger2.debug("zyf", "code " + error.getInt("code"));
                        Logger2.debug("zyf", error.getString("sub_code"));
                        Logger2.debug("zyf", error.getString("sub_msg"));
                    }
                }
            } catch (Exception e) {
                // Malformed JSON or a missing nested key counts as a failed registration.
                recordRegisterEvent(App.getApplication(), id, false);
                e.printStackTrace();
            }
        }

        return isOK;
    }

    /**
     * Appends key=value& for each entry in the map's iteration order, so {format=json} gives
     * format=json& and an empty map gives an empty string. Values are UTF-8 URL-encoded and keys
     * are not; if encoding throws, the raw value is used.
     */
    private static String buildQueryString(Map<String, String> paramValues) {
        String query = "";
        if (paramValues == null || paramValues.entrySet() == null) {
            return query;
        }

        StringBuffer queryBuffer = new StringBuffer();
        for (Map.Entry<String, String> entry : paramValues.entrySet()) {
            String val = entry.getValue();
            try {
                val = URLEncoder.encode(val, "utf-8");
            } catch (Exception ex) {
            }
            queryBuffer.append(entry.getKey()).append("=").append(val).append("&");
        }
        query = queryBuffer.toString();
        return query;
    }

    /**
     * Sorts the keys and joins key then value for every pair where both are non-blank, then takes
     * the HMAC-MD5 of that string with secret; the md5 branch puts the secret on both ends
     * instead. Example: {v=2.0, format=json} sorts to format, v and yields formatjsonv2.0.
     */
    private static String signParams(Map<String, String> paramValues, String secret, String signMethod) throws IOException {
        String[] keyArray = paramValues.keySet().toArray(new String[] {});
        Arrays.sort(keyArray);

        StringBuilder paramNameValue = new StringBuilder();
        if (SIGN_MD5.equals(signMethod)) {
            paramNameValue.append(secret);
        }
        for (String key : keyArray) {
            String value = paramValues.get(key);
            // Blank values are left out of the signature, while buildQueryString still sends them.
            if (allNotBlank(key, value)) {
                paramNameValue.append(key).append(value);
            }
        }

        if (SIGN_HMAC.equals(signMethod)) {
            return toHexString(hmacMd5(paramNameValue.toString(), secret));
        } else {
            paramNameValue.append(secret);
            return toHexString(md5(paramNameValue.toString()));
        }
    }

    /**
     * True only if at least one argument is given and none is blank; a null array or no arguments
     * gives false.
     */
    public static boolean allNotBlank(String... params) {
        if (params == null || params.length == 0) {
            return false;
        }
        boolean result = true;
        for (String param : params) {
            result = result && !isBlank(param);
        }

        return result;
    }

    /**
     * Null, empty and whitespace-only strings count as blank, judged by Character.isWhitespace.
     */
    public static boolean isBlank(String cs) {
        int strLen;
        if (cs == null || (strLen = cs.length()) == 0) {
            return true;
        }
        for (int i = 0; i < strLen; i++) {
            if (!Character.isWhitespace(cs.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    // Not implemented; always returns null.
    public static byte[] md5(String s) {
        return null;
    }

    /**
     * Each byte becomes two uppercase hex digits: 0x0A gives 0A, and -1 masked with 0xFF gives FF.
     */
    public static String toHexString(byte[] bytes) {
        StringBuilder hexString = new StringBuilder();
        for (int i = 0; i < bytes.length; i++) {
            String hex = Integer.toHexString(0xFF & bytes[i]);
            // Integer.toHexString drops the leading zero for values below 16, so it is added back
            // to keep two digits per byte.
            if (hex.length() == 1) {
                hexString.append('0');
            }
            hexString.append(hex.toUpperCase());
        }
        return hexString.toString();
    }

    /**
     * The secret's UTF-8 bytes form the HmacMD5 key; JCA errors are rethrown as IOException to
     * match what signParams declares.
     */
    private static byte[] hmacMd5(String value, String key) throws IOException {
        try {
            SecretKey secretKey = new SecretKeySpec(key.getBytes("UTF-8"), "HmacMD5");
            Mac mac = Mac.getInstance(secretKey.getAlgorithm());
            mac.init(secretKey);
            return mac.doFinal(value.getBytes("UTF-8"));
        } catch (GeneralSecurityException gse) {
            throw new IOException(gse.toString());
        }
    }
}
