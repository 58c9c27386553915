/*
 * Looks up the carrier and region of a Russian mobile number on a background thread by calling a
 * remote lookup service and parsing its JSON reply. The constructor takes a map holding NUMBER and
 * CONTEXT, trims the country prefix and opens the preferences. run then checks the enable flag,
 * builds a signed URL from stored credentials, fetches it with a shared OkHttp client and fills a
 * ContactState with brand-mapped carrier names. Callers read getResult once the thread has
 * finished; before run it is null.
 */
package com.lorbetix.mobilecarriers;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import com.lorbetix.mobilecarrierspro.R;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import java.io.IOException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class Media24Thread extends Thread {
    private String androidId;
    private CarrierUtils.ContactState carrierResult;
    /**
     * One client is shared by every instance, so all lookup threads reuse its connection pool.
     */
    private static OkHttpClient httpClient = new OkHttpClient();
    private String number;
    private SharedPreferences preferences;
    private Context context;

    public Media24Thread(Object params) {
        HashMap<String, Object> parameters = (HashMap) params;
        number = (String) parameters.get("NUMBER");
        this.context = (Context) parameters.get("CONTEXT");
        androidId = Settings.Secure.getString(this.context.getContentResolver(), Settings.Secure.ANDROID_ID);
        // Reduces the number to the digits after the country code: "+79161234567" drops two
        // characters to "9161234567", and "79161234567" drops the leading 7 to the same value; the
        // request and the summary add the country code back.
        if (number.startsWith("+79")) {
            number = number.substring(2);
        }
        if (number.startsWith("7")) {
            number = number.substring(1);
        }
        preferences = this.context.getSharedPreferences("PREFERENCE", Context.MODE_PRIVATE);
    }

    private String buildRequestUrl() {
        String result = "";
        // If any of the three credentials is empty, the method returns an empty string, which
        // requestMedia24 treats as no lookup.
        String sla = preferences.getString(this.context.getString(R.string.SLA), "");
        String uid = preferences.getString(this.context.getString(R.string.UID), "");
        String secret;
        // From API 23 on, the secret comes from the encrypted preferences, and is empty if they
        // cannot be opened; older versions read it from the plain preferences file.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            SharedPreferences encryptedPrefs = CarrierUtils.getEncryptedPrefs(this.context);
            secret = encryptedPrefs != null ? encryptedPrefs.getString(this.context.getString(R.string.SECRET2), "") : "";
        } else {
            secret = preferences.getString(this.context.getString(R.string.SECRET2), "");
        }
        if (!TextUtils.isEmpty(sla) && !TextUtils.isEmpty(uid) && !TextUtils.isEmpty(secret)) {
            long timestamp = System.currentTimeMillis() / 1000;
            String requestBody = "LOOKUP_BY_NUMBER=number:+7" + number + "=v:0=loc:ru_RU=did:" + androidId + "=format:no=source:all=ts:";
            String request = "v3-sla" + sla + "-uid" + uid + "-sign" + secret + "-req" + requestBody + String.valueOf(timestamp);
            result = request;
            // The request is signed with its own hash, then the signed request is hashed again
            String hash = CarrierUtils.md5(request);
            if (hash != null) {
                // Every occurrence of the secret in the request is replaced by the hash of the
                // whole request, so the signed request carries that hash where the secret stood.
                String signedRequest = request.replace(secret, hash);
                result = signedRequest;
                String hashedRequest = CarrierUtils.md5(signedRequest + "earth");
                if (hashedRequest != null) {
                    // The URL is the lookup host, then /s/, then the second hash, then the signed
                    // request.
                    result = CarrierUtils.lookupHost() + "/s/" + hashedRequest + "/" + signedRequest;
                }
            }
        }
        return result;
    }

    public CarrierUtils.ContactState getResult() {
        return carrierResult;
    }

    @Override
    public void run() {
        // A fresh state is created before the request, so a failed run still leaves a non-null
        // result.
        carrierResult = new CarrierUtils.ContactState();
        try {
            requestMedia24(preferences.getBoolean(this.context.getString(R.string.ENABLED_MEDIA24), true));
        } catch (Exception e) {
        }
    }

    // Maps the registered company name of a carrier to its brand name
    private String normalizeCarrier(String carrier) {
        // Strips legal-form prefixes, quotes and backslashes; for example ПАО "МегаФон" becomes
        // МегаФон. АО is removed only as a standalone word at the start or end.
        String result = carrier.replace("ЗАО", "").replace("ОАО", "").replace("ООО", "").replace("ПАО", "").replace("\"", "").trim().replace("\\", "");
        if (result.startsWith("АО ")) {
            result = result.substring(3);
        }
        if (result.endsWith(" АО")) {
            result = result.substring(0, result.length() - 3);
        }
        // The checks run in order and each match overwrites the one before, so a later match wins;
        // the exact-name checks use equals, and the Tele2 check returns at once. A name that
        // matches nothing is returned in its cleaned form.
        String lowerCase = result.toLowerCase(Locale.getDefault());
        if (lowerCase.contains("тривон нетворкс")) {
            result = "Virgin Connect";
        }
        if (lowerCase.contains("межрегиональный транзиттелеком")) {
            result = "МТТ";
        }
        if (lowerCase.contains("мегафон")) {
            result = "МегаФон";
        }
        if (lowerCase.contains("ярославль-gsm")) {
            result = "МегаФон";
        }
        if (lowerCase.contains("скартел")) {
            result = "Yota";
        }
        if (lowerCase.contains("вымпелком") || lowerCase.contains("вымпел-коммуникации")) {
            result = "Билайн";
        }
        if (lowerCase.contains("мобильные телесистемы")) {
            result = "МТС";
        }
        if (lowerCase.contains("ктк телеком")) {
            result = "Волна мобайл";
        }
        if (lowerCase.contains("севастополь телеком")) {
            result = "Севмобайл";
        }
        if (lowerCase.contains("севтелекомсвязь")) {
            result = "Севмобайл";
        }
        if (lowerCase.contains("крымтелеком")) {
            result = "Крымтелеком";
        }
        if (lowerCase.contains("интернациональные телеком")) {
            result = "ИНТЕРТЕЛЕКОМ";
        }
        if (lowerCase.contains("екатеринбург-2000")) {
            result = "Мотив";
        }
        if (lowerCase.contains("т2 мобайл")) {
            result = "Tele2";
        }
        if (lowerCase.equals("к-телеком")) {
            result = "Win-mobile";
        }
        if (lowerCase.equals("тмт")) {
            result = "Твои мобильные технологии";
        }
        if (lowerCase.equals("акос")) {
            result = "Tele2";
        }
        if (lowerCase.contains("теле2") || lowerCase.contains("tele2")) {
            return "Tele2";
        }
        return result;
    }

    private void requestMedia24(boolean enabled) {
        String responseString;
        if (enabled) {
            String url = buildRequestUrl();
            if (!url.equals("") && !(responseString = fetch(url, httpClient)).equals(CarrierUtils.FAILED_STATUS)) {
                // The title is set to the unknown label before parsing, so a reply that fails to
                // parse or names no carrier still shows as unknown.
                carrierResult.setTitle(this.context.getString(R.string.unknown));
                try {
                    JsonObject jsonResponse = new JsonParser().parse(responseString).getAsJsonObject();
                    String routeKey = "default";
                    // If active_route is a plain string equal to default, the state is disabled.
                    // If it is an object whose type is mnp, the state is enabled and the mnp route
                    // is read instead of default.
                    if (!jsonResponse.get("response").getAsJsonObject().get("data").getAsJsonObject().get("active_route").isJsonObject()) {
                        if (jsonResponse.get("response").getAsJsonObject().get("data").getAsJsonObject().get("active_route").toString().replace("\"", "").equals(routeKey)) {
                            carrierResult.setEnabled(false);
                        }
                    } else {
                        String type = jsonResponse.get("response").getAsJsonObject().get("data").getAsJsonObject().get("active_route").getAsJsonObject().get("type").toString().replace("\"", "");
                        if (type.equals("mnp")) {
                            carrierResult.setEnabled(true);
                            routeKey = "mnp";
                        }
                    }
                    JsonObject route = jsonResponse.get("response").getAsJsonObject().get("data").getAsJsonObject().get("route").getAsJsonObject().get(routeKey).getAsJsonObject();
                    // Gson's toString keeps the JSON quotes around a string value, so they are
                    // removed here.
                    String carrier = route.get("ServiceProvider_name").toString().replace("\"", "");
                    String region = route.get("ServiceProvider_region").toString().replace("\"", "");
                    if (!carrier.equals("")) {
                        carrierResult.setTitle(normalizeCarrier(carrier));
                        carrierResult.setSubtitle(region);
                        // Puts back the country digit removed in the constructor, giving
                        // 79161234567 for the earlier example.
                        carrierResult.setSummary("7" + number);
                        carrierResult.setDescription("media24");
                    }
                } catch (Exception e) {
                }
            }
        }
    }

    private String fetch(String url, OkHttpClient client) {
        // Returns the body text only for HTTP 200 with a body; any other status, a missing body or
        // an IOException yields FAILED_STATUS. A null client is replaced by a new one.
        OkHttpClient activeClient = client;
        String responseString = CarrierUtils.FAILED_STATUS;
        try {
            if (activeClient == null) {
                activeClient = new OkHttpClient();
            }
            Request.Builder builder = new Request.Builder();
            builder.url(url);
            Response response = activeClient.newCall(builder.build()).execute();
            if (response.code() == 200) {
                ResponseBody body = response.body();
                if (body != null) {
                    responseString = body.string();
                }
            }
            response.close();
            return responseString;
        } catch (IOException e) {
            return CarrierUtils.FAILED_STATUS;
        }
    }
}
