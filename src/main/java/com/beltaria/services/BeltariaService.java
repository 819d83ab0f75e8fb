/*
 * Sends the app's HTTP requests to one backend and converts locally stored sensor rows into the
 * JSON shapes that backend expects. Every request method first calls getServer, which builds a
 * single shared client on first use and returns it afterwards. The device methods add form
 * parameters and an accessToken header, post to BASE_URL plus an endpoint path, and hand the
 * status code and UTF-8 body text to a ServiceCallback, with null text on failure. The knowledge
 * center and notification syncs keep their progress in shared preferences, so repeated calls ask
 * only for newer content or skip the upload. The to...JSON helpers rename fields, format numbers
 * with Locale.US, turn epoch-second timestamps into text through Utils.ISO8601Format, and return
 * null when the MAC address is missing or a field can't be read.
 */
package com.beltaria.services;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.beltaria.airmentorx.R;
import com.beltaria.data.KnowledgeCategory;
import com.beltaria.util.Utils;
import com.loopj.android.http.PersistentCookieStore;

import java.math.BigInteger;
import java.nio.charset.Charset;
import java.security.SecureRandom;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Every member is static, so all callers share the one HTTP client and random source held here.
 */
public class BeltariaService {

    /**
     * TAG is used for Android's Log and LOG for slf4j; logHelper writes each message to both.
     */
    private static final String TAG = "BeltariaService";
    private static final Logger LOG = LoggerFactory
            .getLogger(BeltariaService.class);

    /**
     * BASE_URL ends with a slash and no endpoint path starts with one, so plain concatenation such
     * as BASE_URL + END_POINT_QUERY_DEVICE gives the full request URL.
     */
    public static final String BASE_URL = "https://www.sensorhub.example/iotService/beltariaA2/service/";
    public static final String END_POINT_QUERY_DEVICE = "beltaria/query.php";
    public static final String END_POINT_SAVE_DEVICE = "beltaria/device.php";
    public static final String END_POINT_QUERY_DEVICE_HISTORY = "beltaria/history.php";
    public static final String END_POINT_GET_DEVICE_TOKEN = "beltaria/getToken.php";
    public static final String END_POINT_QUERY_OUTDOOR = "outdoor/query.php";
    public static final String END_POINT_GET_OUTDOOR = "outdoor/get.php";
    public static final String END_POINT_SEARCH_OUTDOOR = "outdoor/search.php";
    public static final String END_POINT_GET_OUTDOOR_HISTORY = "outdoor/history.php";
    public static final String END_POINT_GET_MESSAGES = "services/queryMessages.php";
    public static final String END_POINT_GET_KNOWLEDGE_CENTER = "knowledgeCenter/queryKnowledgeCenter.php";
    public static final String END_POINT_PING_LINK = "services/tick.php";
    public static final String END_POINT_FIRMWARE_VERSION = "firmware/version.php";
    public static final String END_POINT_SET_NOTIFICATION_TOKEN = "pushNotification/setToken.php";

    /**
     * Used to decode the knowledge center response; the other handlers decode by the charset name
     * "UTF-8", which gives the same text.
     */
    public static final Charset UTF8_CHARSET = Charset.forName("UTF-8");

    /**
     * Stays null until the first getServer call and is then reused for the rest of the process.
     */
    private static com.loopj.android.http.AsyncHttpClient mAsyncHttpClient = null;

    /**
     * Used only by nextSessionId.
     */
    private static SecureRandom random = new SecureRandom();

    /**
     * Lazily builds the client on the first call and returns that same instance on every later
     * call. Only the first caller's context is used, for the cookie store and the version lookup;
     * contexts passed later are ignored.
     */
    public static com.loopj.android.http.AsyncHttpClient getServer(
            android.content.Context context) {
        if (mAsyncHttpClient == null) {
            mAsyncHttpClient = new com.loopj.android.http.AsyncHttpClient();

            // Use Persistent cookie store
            PersistentCookieStore myCookieStore = new PersistentCookieStore(
                    context);
            // The persistent store keeps cookies between app launches, so a server session set by
            // an earlier run is sent again on later requests.
            mAsyncHttpClient.setCookieStore(myCookieStore);

            mAsyncHttpClient.setUserAgent("AirPlan android APP");
            mAsyncHttpClient.addHeader("mobile_agent", "R2 android APP");
            mAsyncHttpClient.addHeader(
                    "client_secret",
                    context.getString(R.string.client_secret));
            // 180000 ms is three minutes.
            mAsyncHttpClient.setTimeout(180000);

            mAsyncHttpClient.setLoggingEnabled(false);

            // If the package lookup fails, the mobile_agent_version header is left out, but the
            // client is still returned and usable.
            try {
                PackageInfo pInfo = context.getPackageManager().getPackageInfo(
                        context.getPackageName(), 0);
                mAsyncHttpClient.addHeader("mobile_agent_version",
                        pInfo.versionName);
            } catch (PackageManager.NameNotFoundException e) {
                LOG.error("Cannot retrvie app version." + e.toString());
            }
        }
        return mAsyncHttpClient;
    }

    /**
     * Codes the server puts in the "ret" field of its JSON reply; callers compare them with
     * equalsIgnoreCase, so "ret_ok" also counts as OK.
     */
    public static class ServerRet {
        public static String OK = "RET_OK";
        public static String INTERNAL_ERROR = "RET_INTERNAL_ERROR";
        public static String INVALID_PARAM = "RET_INVALID_PARAM";
    }

    /**
     * statusCode is the HTTP status, or 500 when the reply body couldn't be decoded;
     * responseString is null whenever the request failed or decoding failed.
     */
    public interface ServiceCallback {
        public abstract void onCommandDone(int statusCode, String responseString);
    }

    /**
     * Copies a stored connection-status row into the upload format, renaming macAddress to MAC and
     * copying only the optional fields that are present. Returns null when the MAC is missing or
     * empty, or when any present field can't be read as the type asked for.
     */
    public static JSONObject toConnectStatusJSON(JSONObject connectStatus) {
        JSONObject dataJSON = new JSONObject();

        try {
            // The MAC check comes first, so a row without one produces null before any field is
            // copied.
            if (!connectStatus.has("macAddress")
                    || connectStatus.getString("macAddress").length() == 0)
                return null;

            dataJSON.put("MAC", connectStatus.getString("macAddress"));

            if (connectStatus.has("latitude")) {
                // Locale.US keeps the decimal separator a dot whatever the device's locale. Six
                // decimals keep a coordinate to about a tenth of a metre.
                dataJSON.put("latitude",
                        String.format(Locale.US, "%.6f", connectStatus.getDouble("latitude")));
            }

            if (connectStatus.has("longitude")) {
                dataJSON.put("longitude",
                        String.format(Locale.US, "%.6f", connectStatus.getDouble("longitude")));
            }

            if (connectStatus.has("connectStatus")) {
                dataJSON.put("connectStatus", connectStatus.getString("connectStatus"));
            }

            // The stored value is in epoch seconds and Date wants milliseconds; a stored 60
            // becomes 60000 ms, one minute after the epoch.
            if (connectStatus.has("createDatetime")) {
                Date createDatetime = new Date();
                createDatetime.setTime(connectStatus.getLong("createDatetime") * 1000);
                dataJSON.put("createDatetime", Utils.ISO8601Format.format(createDatetime));
            }

            return dataJSON;
        } catch (JSONException e) {
            LOG.error("toObject:ConnectStatusJSON -- error:" + e.toString());
        }
        return null;
    }

    /**
     * Converts a stored user-event row into upload form, keeping the input's lower-case keys and
     * copying each reading and its matching _n reading only when present. Returns null for a
     * missing or empty MAC or any field that can't be read.
     */
    public static JSONObject toUserEventJSON(JSONObject record) {
        JSONObject dataJSON = new JSONObject();

        try {
            if (!record.has("macAddress")
                    || record.getString("macAddress").length() == 0)
                return null;

            // Unlike the other fields, _id is read without a has check, so a row lacking it throws
            // JSONException and the whole result becomes null.
            dataJSON.put("id", record.getLong("_id"));
            dataJSON.put("MAC", record.getString("macAddress"));

            if (record.has("type")) {
                // type is read as a whole number and sent as its decimal text, so a stored 3 is
                // sent as "3".
                dataJSON.put("type", String.format(Locale.US, "%d", record.getLong("type")));
            }

            if (record.has("issueDatetime")) {
                Date issueDatetime = new Date();
                issueDatetime.setTime(record.getLong("issueDatetime") * 1000);
                dataJSON.put("issueDatetime", Utils.ISO8601Format.format(issueDatetime));
            }

            if (record.has("description")) {
                dataJSON.put("description", record.getString("description"));
            }

            if (record.has("psi")) {
                // Zero decimals round to the nearest whole number, so a psi of 57.6 is sent as
                // "58".
                dataJSON.put("psi", String.format(Locale.US, "%.0f", record.getDouble("psi")));
            }

            if (record.has("so2")) {
                // Two decimals round the reading, so 21.4567 is sent as "21.46".
                dataJSON.put("so2",
                        String.format(Locale.US, "%.2f", record.getDouble("so2")));
            }

            if (record.has("co")) {
                dataJSON.put("co",
                        String.format(Locale.US, "%.2f", record.getDouble("co")));
            }
            if (record.has("o3")) {
                dataJSON.put("o3",
                        String.format(Locale.US, "%.2f", record.getDouble("o3")));
            }

            if (record.has("pm100")) {
                dataJSON.put("pm100",
                        String.format(Locale.US, "%.2f", record.getDouble("pm100")));
            }

            if (record.has("pm25")) {
                dataJSON.put("pm25",
                        String.format(Locale.US, "%.2f", record.getDouble("pm25")));
            }

            if (record.has("no2")) {
                dataJSON.put("no2",
                        String.format(Locale.US, "%.2f", record.getDouble("no2")));
            }
            if (record.has("co2")) {
                dataJSON.put("co2",
                        String.format(Locale.US, "%.2f", record.getDouble("co2")));
            }
            if (record.has("voc")) {
                dataJSON.put("voc",
                        String.format(Locale.US, "%.2f", record.getDouble("voc")));
            }

            if (record.has("temperature")) {
                dataJSON.put("temperature",
                        String.format(Locale.US, "%.2f", record.getDouble("temperature")));
            }

            if (record.has("humidity")) {
                dataJSON.put("humidity",
                        String.format(Locale.US, "%.2f", record.getDouble("humidity")));
            }

            // Each _n field is formatted exactly like the field without the suffix: psi_n with no
            // decimals, the rest with two.
            if (record.has("psi_n")) {
                dataJSON.put("psi_n", String.format(Locale.US, "%.0f", record.getDouble("psi_n")));
            }

            if (record.has("so2_n")) {
                dataJSON.put("so2_n",
                        String.format(Locale.US, "%.2f", record.getDouble("so2_n")));
            }

            if (record.has("co_n")) {
                dataJSON.put("co_n",
                        String.format(Locale.US, "%.2f", record.getDouble("co_n")));
            }
            if (record.has("o3_n")) {
                dataJSON.put("o3_n",
                        String.format(Locale.US, "%.2f", record.getDouble("o3_n")));
            }

            if (record.has("pm100_n")) {
                dataJSON.put("pm100_n",
                        String.format(Locale.US, "%.2f", record.getDouble("pm100_n")));
            }

            if (record.has("pm25_n")) {
                dataJSON.put("pm25_n",
                        String.format(Locale.US, "%.2f", record.getDouble("pm25_n")));
            }

            if (record.has("no2_n")) {
                dataJSON.put("no2_n",
                        String.format(Locale.US, "%.2f", record.getDouble("no2_n")));
            }
            if (record.has("co2_n")) {
                dataJSON.put("co2_n",
                        String.format(Locale.US, "%.2f", record.getDouble("co2_n")));
            }
            if (record.has("voc_n")) {
                dataJSON.put("voc_n",
                        String.format(Locale.US, "%.2f", record.getDouble("voc_n")));
            }

            if (record.has("temperature_n")) {
                dataJSON.put("temperature_n",
                        String.format(Locale.US, "%.2f", record.getDouble("temperature_n")));
            }

            if (record.has("humidity_n")) {
                dataJSON.put("humidity_n",
                        String.format(Locale.US, "%.2f", record.getDouble("humidity_n")));
            }


            if (record.has("updateDatetime")) {
                Date updateDatetime = new Date();
                updateDatetime.setTime(record.getLong("updateDatetime") * 1000);
                dataJSON.put("updateDatetime", Utils.ISO8601Format.format(updateDatetime));
            }

            return dataJSON;
        } catch (JSONException e) {
            LOG.error("toObject:RecordJSON -- error:" + e.toString());
        }
        return null;
    }

    /**
     * Builds a measurement upload from a stored record, turning each lower-case key into the
     * server's capitalised name, for example pm25 to PM25 and battery to BatteryLevel. Returns
     * null when the MAC is missing or empty or any present field can't be read.
     */
    public static JSONObject toRecordJSON(JSONObject record) {
        JSONObject dataJSON = new JSONObject();

        try {
            if (!record.has("macAddress")
                    || record.getString("macAddress").length() == 0)
                return null;

            dataJSON.put("MAC", record.getString("macAddress"));

            if (record.has("psi")) {
                dataJSON.put("PSI", String.format(Locale.US, "%.0f", record.getDouble("psi")));
            }

            if (record.has("battery")) {
                // Battery is rounded to a whole number, so 87.5 is sent as "88".
                dataJSON.put("BatteryLevel", String.format(Locale.US, "%.0f", record.getDouble("battery")));
            }

            if (record.has("so2")) {
                dataJSON.put("SO2",
                        String.format(Locale.US, "%.2f", record.getDouble("so2")));
            }

            if (record.has("co")) {
                dataJSON.put("CO",
                        String.format(Locale.US, "%.2f", record.getDouble("co")));
            }
            if (record.has("o3")) {
                dataJSON.put("O3",
                        String.format(Locale.US, "%.2f", record.getDouble("o3")));
            }

            if (record.has("pm100")) {
                dataJSON.put("PM100",
                        String.format(Locale.US, "%.2f", record.getDouble("pm100")));
            }

            if (record.has("pm25")) {
                dataJSON.put("PM25",
                        String.format(Locale.US, "%.2f", record.getDouble("pm25")));
            }

            if (record.has("no2")) {
                dataJSON.put("NO2",
                        String.format(Locale.US, "%.2f", record.getDouble("no2")));
            }
            if (record.has("co2")) {
                dataJSON.put("CO2",
                        String.format(Locale.US, "%.2f", record.getDouble("co2")));
            }
            if (record.has("voc")) {
                dataJSON.put("VOC",
                        String.format(Locale.US, "%.2f", record.getDouble("voc")));
            }

            if (record.has("temperature")) {
                dataJSON.put("Temperature",
                        String.format(Locale.US, "%.2f", record.getDouble("temperature")));
            }

            if (record.has("humidity")) {
                dataJSON.put("Humidity",
                        String.format(Locale.US, "%.2f", record.getDouble("humidity")));
            }

            if (record.has("latitude")) {
                dataJSON.put("Latitude",
                        String.format(Locale.US, "%.6f", record.getDouble("latitude")));
            }

            if (record.has("longitude")) {
                dataJSON.put("Longitude",
                        String.format(Locale.US, "%.6f", record.getDouble("longitude")));
            }
            // The input key is read as meatureDatetime and sent as PublishTime, converted from
            // epoch seconds to milliseconds like the other timestamps.
            if (record.has("meatureDatetime")) {
                Date publishTime = new Date();
                publishTime.setTime(record.getLong("meatureDatetime") * 1000);
                dataJSON.put("PublishTime", Utils.ISO8601Format.format(publishTime));
            }

            return dataJSON;
        } catch (JSONException e) {
            LOG.error("toObject:RecordJSON -- error:" + e.toString());
        }
        return null;
    }

    /**
     * A random 130-bit number written in base 32, where each digit carries 5 bits, so the id has
     * at most 26 characters; leading zero digits are dropped, so it can be shorter.
     */
    public static String nextSessionId() {
        return new BigInteger(130, random).toString(32);
    }

    /**
     * Fetches knowledge center content for the current language and stores it through
     * KnowledgeCategory. Parsing and persisting run off the main thread. Success is broadcast as
     * com.beltaria.server.syncknowledge. Any HTTP failure is broadcast as
     * com.beltaria.server.networkunavailable.
     */
    public static void syncKnowledgeCenterFromServer(final Context context) {
        // The request, the timestamp check and the background parse all happen only after the
        // client is obtained here.
        com.loopj.android.http.AsyncHttpClient client = getServer(context);
        if (client != null) {
            com.loopj.android.http.RequestParams params = new com.loopj.android.http.RequestParams();

            String lang = context.getResources().getString(
                    R.string.language_code);

            // When the resource is empty, the device locale is used instead: en_US becomes
            // "en-us".
            if (lang == null || lang.length() == 0) {
                lang = context.getResources().getConfiguration().locale
                        .toString().toLowerCase().replace("_", "-");
            }

            params.add("language_code", lang);

            // The same GLOBAL file is written in onPostExecute, which is where the stamp read here
            // comes from.
            android.content.SharedPreferences preferences = context
                    .getSharedPreferences("GLOBAL",
                            android.content.Context.MODE_MULTI_PROCESS);

            String updatedDatetime = preferences.getString("knowledgeCenter",
                    "");

            String oldLang = preferences.getString("knowledgeCenterLanguage",
                    "");
            // The stored stamp is sent only if it was saved for the same language, so after a
            // language change the server is asked for everything rather than for changes since a
            // stamp from another language.
            if (oldLang.equalsIgnoreCase(lang) && updatedDatetime.length() != 0) {
                params.add("updatedDatetime", updatedDatetime);
            }

            // Asks the server to compress the reply.
            client.addHeader("Accept-Encoding", "gzip,deflate");

            // lang is reassigned above, so a final copy is needed for the anonymous classes below
            // to capture it.
            final String finalLangCode = lang;

            client.post(
                    BASE_URL + END_POINT_GET_KNOWLEDGE_CENTER,
                    params,
                    new com.loopj.android.http.AsyncHttpResponseHandler() {
                        @Override
                        public void onSuccess(int statusCode,
                                              cz.msebera.android.httpclient.Header[] headers, byte[] responseBody) {
                            try {
                                // A body that isn't JSON, or lacks "ret", "data" or "datetime",
                                // throws into the empty catch at the end, so nothing is saved and
                                // no broadcast is sent.
                                JSONObject ret = new JSONObject(new String(
                                        responseBody, UTF8_CHARSET));
                                // A reply whose ret is not OK is dropped without saving or
                                // broadcasting.
                                if (ret.getString("ret").equalsIgnoreCase(
                                        ServerRet.OK)) {
                                    final JSONObject data = ret
                                            .getJSONObject("data");
                                    final String datetime = ret
                                            .getString("datetime");
                                    // Parsing and saving happen in doInBackground; onPostExecute
                                    // then runs on the main thread with its result.
                                    new android.os.AsyncTask<Object, Void, Boolean>() {
                                        @Override
                                        protected void onPostExecute(
                                                Boolean result) {
                                            // The timestamp and language are stored only when
                                            // categories were saved and none failed to parse.
                                            // Otherwise the next sync asks again from the old point.
                                            if (result) {
                                                if (datetime.length() != 0) {
                                                    android.content.SharedPreferences preferences = context
                                                            .getSharedPreferences(
                                                                    "GLOBAL",
                                                                    android.content.Context.MODE_MULTI_PROCESS);
                                                    android.content.SharedPreferences.Editor editor = preferences
                                                            .edit();
                                                    editor.putString(
                                                            "knowledgeCenter",
                                                            datetime);
                                                    editor.putString(
                                                            "knowledgeCenterLanguage",
                                                            finalLangCode);
                                                    editor.apply();
                                                }
                                                android.content.Intent intent = new android.content.Intent(
                                                        "com.beltaria.server.syncknowledge");
                                                context.sendBroadcast(intent);
                                            }
                                        }

                                        // Returns true only if at least one category was saved and
                                        // no JSONException was thrown; the data object arrives as
                                        // params[0] from execute(data).
                                        @Override
                                        protected Boolean doInBackground(
                                                Object... params) {
                                            // execute is always given one argument here, so this
                                            // only guards against an empty call.
                                            if (params.length < 1)
                                                return false;

                                            boolean updated = false;
                                            try {
                                                JSONObject data = (JSONObject) params[0];

                                                // A data object without id saves nothing and returns
                                                // false, so neither the stamp nor the broadcast
                                                // happen.
                                                if (data.has("id")) {
                                                    int id = data.getInt("id");
                                                    // Any id other than -1 means data is itself one
                                                    // category and is saved as it stands.
                                                    if (id != -1) {
                                                        KnowledgeCategory
                                                                .loadFromServer(
                                                                        data)
                                                                .persistance(
                                                                        context);
                                                        updated = true;
                                                    } else if (data
                                                            .has("category")) {
                                                        // id -1 carries the full category list
                                                        JSONArray categorys = data
                                                                .getJSONArray("category");
                                                        int length = categorys
                                                                .length();

                                                        // An empty category array leaves updated false, so
                                                        // the stamp is not advanced and no broadcast is
                                                        // sent.
                                                        for (int i = 0; i < length; i++) {
                                                            KnowledgeCategory
                                                                    .loadFromServer(
                                                                            categorys
                                                                                    .getJSONObject(i))
                                                                    .persistance(
                                                                            context);
                                                            updated = true;
                                                        }
                                                    }
                                                }

                                            } catch (JSONException e) {
                                                // Categories saved before the failure stay saved,
                                                // but returning false keeps the old stamp, so the
                                                // next sync asks for them again.
                                                e.printStackTrace();
                                                updated = false;
                                            }
                                            return updated;
                                        }
                                    }.execute(data);
                                }
                            } catch (JSONException e) {
                            }
                        }

                        // Any HTTP failure, including an error status from the server, ends here.
                        @Override
                        public void onFailure(int statusCode,
                                              cz.msebera.android.httpclient.Header[] headers, byte[] responseBody, Throwable error) {
                            android.content.Intent intent = new android.content.Intent(
                                    "com.beltaria.server.networkunavailable");
                            context.sendBroadcast(intent);
                        }
                    });
        }
    }

    /**
     * Sends mac plus every entry of args as form fields to the save endpoint. args must not be
     * null, since its entries are walked unconditionally; callback may be null, in which case the
     * reply is only logged.
     */
    public static void saveDeviceParam(Context context, String token,
                                       String mac, Map<String, String> args, final ServiceCallback callback) {
        com.loopj.android.http.RequestParams params = new com.loopj.android.http.RequestParams();
        params.add("mac", mac);

        // Entries are added in the map's iteration order, after mac.
        for (Map.Entry<String, String> entry : args.entrySet()) {
            params.add(entry.getKey(), entry.getValue());
        }

        LOG.info("saveDeviceParam -- " + params.toString());
        Log.i(TAG, "saveDeviceParam -- " + params.toString());

        com.loopj.android.http.AsyncHttpClient client = getServer(context);
        if (client != null) {
            // The token is sent as a header rather than a form field.
            client.addHeader("accessToken", token);
            LOG.info("saveDeviceParam -- " + BASE_URL
                    + BeltariaService.END_POINT_SAVE_DEVICE);
            client.post(BASE_URL + BeltariaService.END_POINT_SAVE_DEVICE,
                    params,
                    new com.loopj.android.http.AsyncHttpResponseHandler() {
                        @Override
                        public void onSuccess(int statusCode,
                                              cz.msebera.android.httpclient.Header[] headers, byte[] responseBody) {
                            LOG.info("saveDeviceParam -- onSuccess");
                            Log.i(TAG, "saveDeviceParam -- onSuccess");
                            if (callback != null) {
                                try {
                                    // A null body throws inside this try, so the callback gets 500
                                    // and null instead of text.
                                    String result = new String(responseBody,
                                            "UTF-8");
                                    callback.onCommandDone(statusCode, result);
                                } catch (Exception e) {
                                    LOG.error("Save Device Exception."
                                            + e.toString());
                                    callback.onCommandDone(500, null);
                                }
                            }
                        }

                        // statusCode is passed on as the server or library reported it, and the
                        // text is always null here.
                        @Override
                        public void onFailure(int statusCode,
                                              cz.msebera.android.httpclient.Header[] headers, byte[] responseBody,
                                              Throwable error) {
                            LOG.error("saveDeviceParam -- onFailure"
                                    + String.valueOf(statusCode));
                            Log.e(TAG, "saveDeviceParam -- onFailure"
                                    + String.valueOf(statusCode));
                            if (callback != null) {
                                callback.onCommandDone(statusCode, null);
                            }
                        }
                    });
        }
    }

    /**
     * A null token reaches the callback with status 401 and an empty string. An empty or null mac
     * sends no mac parameter at all.
     */
    public static void queryDevice(Context context, String token, String mac,
                                   final ServiceCallback callback) {
        // The check runs before any request is built, so no network call happens without a token.
        if (token == null) {
            logHelper(Log.ERROR, "queryDevice -- no accessToken");
            if (callback != null) {
                callback.onCommandDone(401, "");
            }
            return;
        }

        com.loopj.android.http.RequestParams params = new com.loopj.android.http.RequestParams();
        if (mac != null && mac.length() > 0)
            params.add("mac", mac);

        logHelper(Log.INFO, "queryDevice -- " + params.toString());

        com.loopj.android.http.AsyncHttpClient client = getServer(context);
        if (client != null) {
            client.addHeader("accessToken", token);

            logHelper(Log.INFO, "queryDevice -- " + BASE_URL
                    + BeltariaService.END_POINT_QUERY_DEVICE);

            // Taken just before posting so the success log shows how long the round trip took in
            // milliseconds.
            final long start = System.currentTimeMillis();

            client.post(BASE_URL + BeltariaService.END_POINT_QUERY_DEVICE,
                    params,
                    new com.loopj.android.http.AsyncHttpResponseHandler() {
                        @Override
                        public void onSuccess(int statusCode,
                                              cz.msebera.android.httpclient.Header[] headers, byte[] responseBody) {
                            logHelper(
                                    Log.INFO,
                                    "queryDevice -- onSuccess."
                                            + String.valueOf(System
                                            .currentTimeMillis() - start));

                            if (callback != null) {
                                try {
                                    // Decoding failures, including a null body, give the callback
                                    // 500 and null.
                                    String result = new String(responseBody,
                                            "UTF-8");
                                    callback.onCommandDone(statusCode, result);
                                } catch (Exception e) {
                                    logHelper(Log.ERROR, "queryDevice Exception."
                                            + e.toString());
                                    callback.onCommandDone(500, null);
                                }
                            }
                        }

                        @Override
                        public void onFailure(int statusCode,
                                              cz.msebera.android.httpclient.Header[] headers, byte[] responseBody,
                                              Throwable error) {
                            logHelper(Log.ERROR, "queryDevice -- onFailure"
                                    + String.valueOf(statusCode));
                            if (callback != null) {
                                callback.onCommandDone(statusCode, null);
                            }
                        }
                    });
        }
    }

    /**
     * Posts mac to the device-token endpoint with a 30-second timeout and reports the reply to
     * callback in the same way as queryDevice.
     */
    public static void getDeviceToken(Context context, String token,
                                      String mac, final ServiceCallback callback) {
        com.loopj.android.http.RequestParams params = new com.loopj.android.http.RequestParams();
        params.add("mac", mac);

        logHelper(Log.INFO, "getDeviceToken -- " + params.toString());

        com.loopj.android.http.AsyncHttpClient client = getServer(context);
        if (client != null) {
            client.addHeader("accessToken", token);
            // 30000 ms is thirty seconds.
            client.setTimeout(30000);
            logHelper(Log.INFO, "getDeviceToken -- " + BASE_URL
                    + BeltariaService.END_POINT_GET_DEVICE_TOKEN);

            final long start = System.currentTimeMillis();

            client.post(
                    BASE_URL + BeltariaService.END_POINT_GET_DEVICE_TOKEN,
                    params,
                    new com.loopj.android.http.AsyncHttpResponseHandler() {
                        @Override
                        public void onSuccess(int statusCode,
                                              cz.msebera.android.httpclient.Header[] headers, byte[] responseBody) {
                            logHelper(
                                    Log.INFO,
                                    "getDeviceToken -- onSuccess."
                                            + String.valueOf(System
                                            .currentTimeMillis() - start));

                            if (callback != null) {
                                try {
                                    // A null body or a decoding failure gives the callback 500 and
                                    // null.
                                    String result = new String(responseBody,
                                            "UTF-8");
                                    callback.onCommandDone(statusCode, result);
                                } catch (Exception e) {
                                    LOG.error("Save Device Exception."
                                            + e.toString());
                                    callback.onCommandDone(500, null);
                                }
                            }
                        }

                        @Override
                        public void onFailure(int statusCode,
                                              cz.msebera.android.httpclient.Header[] headers, byte[] responseBody,
                                              Throwable error) {
                            logHelper(Log.INFO, "getDeviceToken -- onFailure"
                                    + String.valueOf(statusCode));
                            if (callback != null) {
                                callback.onCommandDone(statusCode, null);
                            }
                        }
                    });
        }
    }

    /**
     * As in queryDevice, a null token still reaches the callback, with status 401 and an empty
     * string. start and end are sent only when they are positive, so 0 leaves that bound open.
     */
    public static void queryHistory(Context context, String token, String mac,
                                    long start, long end, final ServiceCallback callback) {
        if (token == null) {
            logHelper(Log.ERROR, "Not login");
            if (callback != null) {
                callback.onCommandDone(401, "");
            }
            return;
        }

        // With start 0 and end 500, only mac and end are sent, leaving the lower bound open.
        com.loopj.android.http.RequestParams params = new com.loopj.android.http.RequestParams();
        if (mac != null && mac.length() > 0)
            params.add("mac", mac);
        if (start > 0)
            params.add("start", String.valueOf(start));
        if (end > 0)
            params.add("end", String.valueOf(end));
        logHelper(Log.INFO, "queryHistory -- " + params.toString());

        com.loopj.android.http.AsyncHttpClient client = getServer(context);
        if (client != null) {
            client.addHeader("accessToken", token);

            // Named postStart because start is already the range parameter.
            final long postStart = System.currentTimeMillis();

            client.post(
                    BASE_URL + BeltariaService.END_POINT_QUERY_DEVICE_HISTORY,
                    params,
                    new com.loopj.android.http.AsyncHttpResponseHandler() {
                        @Override
                        public void onSuccess(int statusCode,
                                              cz.msebera.android.httpclient.Header[] headers, byte[] responseBody) {
                            logHelper(
                                    Log.INFO,
                                    "queryHistory -- onSuccess."
                                            + String.valueOf(System
                                            .currentTimeMillis() - postStart));

                            if (callback != null) {
                                try {
                                    // A null body or a decoding failure gives the callback 500 and
                                    // null.
                                    String result = new String(responseBody,
                                            "UTF-8");
                                    callback.onCommandDone(statusCode, result);
                                } catch (Exception e) {
                                    LOG.error("queryHistory Exception."
                                            + e.toString());
                                    callback.onCommandDone(500, null);
                                }
                            }

                        }

                        @Override
                        public void onFailure(int statusCode,
                                              cz.msebera.android.httpclient.Header[] headers, byte[] responseBody,
                                              Throwable error) {
                            logHelper(Log.ERROR, "queryHistory -- onFailure"
                                    + String.valueOf(statusCode));
                            if (callback != null) {
                                callback.onCommandDone(statusCode, null);
                            }
                        }
                    });
        }
    }

    /**
     * Maps an android.util.Log level to both loggers: VERBOSE goes to slf4j trace and the others
     * to the matching slf4j level. Any other level, such as Log.ASSERT, writes nothing.
     */
    public static void logHelper(int level, String s) {
        switch (level) {
            case Log.VERBOSE:
                Log.v(TAG, s);
                LOG.trace(s);
                break;
            case Log.DEBUG:
                Log.d(TAG, s);
                LOG.debug(s);
                break;
            case Log.INFO:
                Log.i(TAG, s);
                LOG.info(s);
                break;
            case Log.WARN:
                Log.w(TAG, s);
                LOG.warn(s);
                break;
            case Log.ERROR:
                Log.e(TAG, s);
                LOG.error(s);
                break;
        }
    }

    /**
     * Uploads the notification token, criteria and language only when a resend is flagged or the
     * language differs from the last one uploaded. Results are only logged; on success the flag is
     * cleared and the language recorded, so the next call returns early until something changes.
     */
    public static void syncSettings(final Context context, String token) {
        logHelper(Log.INFO, "syncSettings -- ");

        if (token == null) {
            logHelper(Log.ERROR, "Not login");
            return;
        }

        String lang = context.getResources().getString(
                R.string.language_code);

        if (lang == null || lang.length() == 0) {
            lang = context.getResources().getConfiguration().locale
                    .toString().toLowerCase().replace("_", "-");
        }

        Log.d(TAG, "langCode:" + lang);

        final String langCode = lang;

        // These settings come from the default preferences file, not the GLOBAL file that the
        // knowledge center sync uses.
        android.content.SharedPreferences preferences = android.preference.PreferenceManager.getDefaultSharedPreferences(context);

        boolean SyncPushNotification = preferences
                .getBoolean("SyncPushNotification", false);

        // A stored "en-us" with a current "zh-tw" gives false here, so the upload goes ahead even
        // when the flag is off.
        boolean uploaded = preferences.getString("PushNotificationLang", "").equalsIgnoreCase(langCode);

        // Return early only when the language already matches and no resend is flagged.
        if (uploaded && !SyncPushNotification) {
            logHelper(Log.INFO, "syncSettings -- already sync");
            return;
        }

        String FirebaseToken = preferences.getString("FirebaseToken", null);

        // Without a token nothing is sent and the preferences are left as they are, so the next
        // call tries again.
        if (FirebaseToken == null) {
            logHelper(Log.ERROR, "syncSettings -- firebaseToken null");
            return;
        }

        // criteria defaults to "0" when the setting has never been saved.
        String pushNotification = preferences.getString("PushNotification", "0");

        com.loopj.android.http.RequestParams params = new com.loopj.android.http.RequestParams();
        params.add("notification_token", FirebaseToken);
        params.add("criteria", pushNotification);
        params.add("language_code", lang);
        logHelper(Log.INFO, "syncSettings -- " + params.toString());

        com.loopj.android.http.AsyncHttpClient client = getServer(context);
        if (client != null) {
            client.addHeader("accessToken", token);

            logHelper(
                    Log.INFO,
                    "syncSettings -- "
                            + BeltariaService.BASE_URL
                            + BeltariaService.END_POINT_SET_NOTIFICATION_TOKEN);
            final long postStart = System.currentTimeMillis();
            client.post(BASE_URL
                            + BeltariaService.END_POINT_SET_NOTIFICATION_TOKEN, params,
                    new com.loopj.android.http.AsyncHttpResponseHandler() {
                        @Override
                        public void onSuccess(int statusCode,
                                              cz.msebera.android.httpclient.Header[] headers, byte[] responseBody) {
                            logHelper(Log.INFO, "syncSettings -- onSuccess."
                                    + String.valueOf(System.currentTimeMillis() - postStart));

                            try {
                                String result = new String(responseBody,
                                        "UTF-8");

                                JSONObject resultJSON = new JSONObject(result);
                                // The flag and language are updated only for an OK reply, so any
                                // other reply or failure leaves them unchanged and the next call
                                // uploads again.
                                if (resultJSON.getString("ret")
                                        .equalsIgnoreCase(ServerRet.OK)) {
                                    android.content.SharedPreferences.Editor editor = preferences
                                            .edit();
                                    editor.putBoolean("SyncPushNotification", false);
                                    editor.putString("PushNotificationLang", langCode);
                                    editor.apply();
                                    logHelper(Log.INFO,
                                            "syncSettings -- SyncPushNotification -> false");
                                }

                            } catch (Exception e) {
                                // A null body, non-JSON text or a missing "ret" ends here and
                                // leaves the preferences unchanged.
                                logHelper(Log.INFO,
                                        "syncSettings -- response error."
                                                + e.toString());
                            }
                        }

                        // Failures are only logged; the stored flag is untouched, so a later call
                        // retries.
                        @Override
                        public void onFailure(int statusCode,
                                              cz.msebera.android.httpclient.Header[] headers, byte[] responseBody,
                                              Throwable error) {
                            logHelper(Log.ERROR, "syncSettings -- onFailure"
                                    + String.valueOf(statusCode));
                        }
                    });
        }
    }

    /**
     * True while the active network is connected or still connecting; false when there is no
     * active network.
     */
    public static boolean isConnectingToInternet(Context context) {
        ConnectivityManager connectivity = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivity.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting();
    }
}
