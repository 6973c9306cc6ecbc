/*
 * Sends a card tokenization request as an HTTP GET and parses a reply whose JSON sits inside
 * parentheses. requestToken builds the query from the keys and the card fields, which
 * encodeCardParams writes as _card[key] entries, and sendRequest enqueues the GET on HttpManager
 * with a RegistrationResponseHandler. That handler's handleResponse reads the body and records
 * either jsonResponse or an errorCode. onFinished then calls the JsonCallback's onResult or, after
 * notifying errorListener, its onError.
 */
package com.cyridor.app.payment.gateway.payulatam;

import android.util.Log;

import com.cyridor.web.HttpErrorListener;
import com.cyridor.web.HttpManager;
import com.cyridor.web.JsonCallback;
import com.cyridor.web.RestClient;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.json.JSONException;
import org.json.JSONObject;

public class PayuLatamTokenRequest extends RestClient {
    /**
     * The endpoint can be replaced through the system property payulatam.token.url and otherwise
     * defaults to the literal shown.
     */
    public final static String TOKEN_URL = System.getProperty("payulatam.token.url", "https://api.payulatam.com/payments-api/4.0/service.token");
    private static final String LOG_TAG = "PayuLatamService";
    private HttpErrorListener errorListener;

    public PayuLatamTokenRequest(HttpErrorListener errorListener) {
        super(PayuLatamTokenRequest.TOKEN_URL, errorListener);
        this.errorListener = errorListener;
    }

    /**
     * Each entry becomes "&" + encoded "_card[key]" + "=" + encoded value, so key "number" turns
     * into "_card%5Bnumber%5D". Order follows HashMap iteration. An exception stops the loop, and
     * the entries built so far are returned.
     */
    private String encodeCardParams(HashMap<String, String> params) {
        String query = "";
        try {
            for (Map.Entry<String, String> cp : params.entrySet()) {
                String key = URLEncoder.encode("_card[" + cp.getKey() + "]",
                        "UTF-8");
                String value = URLEncoder.encode(cp.getValue(), "UTF-8");
                query += "&" + key + "=" + value;
            }
        } catch (Exception ex) {
            Log.d(LOG_TAG, "Exception: " + ex);
        }
        return query;
    }

    protected void sendRequest(String queryString, JsonCallback callback,
                               Object requestContext) {
        // queryString already begins with "callback=1", so the URL reads
        // base?callback=1&public_key=...
        String url = baseUrl + "?" + queryString;
        HttpGet httpGet = new HttpGet(url);
        HttpManager.getInstance().enqueue(httpGet,
                new RegistrationResponseHandler(requestContext, callback));
    }

    public void requestToken(String publicKey, String accountId,
                             HashMap<String, String> params, JsonCallback callback, Object requestContext) {
        String parameters = "";
        try {
            // The keys are appended as given, and the card fields follow with their own leading
            // "&".
            parameters = "callback=1&public_key=" + publicKey + "&account_id="
                    + accountId;
            parameters += encodeCardParams(params);
            parameters += "&" + "list_id=NOTUSEDBUTNEEDED";
            Log.d(LOG_TAG, "URL: " + baseUrl);
        } catch (Exception ex) {
            Log.d(LOG_TAG, "Exception");
        }
        sendRequest(parameters, callback, requestContext);
    }

    private class RegistrationResponseHandler implements HttpManager.ResponseHandler {
        Object requestData;
        JsonCallback resultCallback;
        JSONObject jsonResponse;
        int errorCode = 0;
        String requestUrl;

        public RegistrationResponseHandler(Object requestData,
                                           JsonCallback resultCallback) {
            this.requestData = requestData;
            this.resultCallback = resultCallback;
        }

        @Override
        public void onFinished() {
            // jsonResponse is set only when handleResponse parsed the body, so any network, read
            // or parse failure takes the error path.
            if (jsonResponse != null) {
                resultCallback.onResult(requestUrl, requestData, jsonResponse);
            } else {
                errorListener.onError(errorCode);
                resultCallback.onError(requestUrl, requestData, errorCode);
            }
        }

        @Override
        public int handleResponse(HttpResponse response, int sysError) {
            if (sysError != 0 || response == null) {
                // 32768 is recorded when the transport reports an error or no response arrives.
                errorCode = 32768;
            } else {
                Log.d(LOG_TAG,
                        Integer.toString(response.getStatusLine()
                                .getStatusCode()));
                try {
                    ByteArrayOutputStream os = new ByteArrayOutputStream();
                    HttpEntity entity = response.getEntity();
                    entity.writeTo(os);
                    String result = os.toString();
                    os.close();
                    // Keep only the text inside the last pair of parentheses
                    Matcher m = Pattern.compile("\\(([^)]+)\\)").matcher(
                            result);
                    // Each match overwrites result, so the last parenthesized group wins: a body
                    // "cb({"token":"t"})" becomes {"token":"t"}. A body without parentheses is
                    // parsed as it is.
                    while (m.find()) {
                        result = m.group().replaceAll("[()]", "");
                    }
                    jsonResponse = new JSONObject(result);
                    // 0 signals success; the errorCode values below are returned otherwise.
                    return 0;
                } catch (IOException ix) {
                    errorCode = 32768;
                    ix.printStackTrace();
                } catch (JSONException jx) {
                    // 16384 is recorded when the extracted text is not valid JSON.
                    errorCode = 16384;
                }
            }
            return errorCode;
        }
    }
}
