package com.cyridor.app.payment.gateway.peach2;

import com.cyridor.web.HttpManager;
import com.cyridor.web.JsonCallback;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Posts a card registration form to Peach Payments through the shared HttpManager queue. The URL
 * is the system property "peach.registration.url", by default Peach's registration API.
 */
public class Peach2TokenRequest {

    public final static String registrationUrl = System.getProperty("peach.registration.url", "https://oppwa.com/v1/registrations");

    /**
     * Peach answers with JSON whatever the HTTP status, so any parsed body goes to onResult; only
     * a transport failure (0x8000) or a body that is not JSON (0x4000) goes to onError.
     */
    public void requestToken(String accessToken, HashMap<String, String> params, final JsonCallback callback) {
        try {
            HttpPost req = new HttpPost(registrationUrl);
            // The access token is the public_key that Peach2Gateway read in init.
            req.setHeader("Authorization", "Bearer " + accessToken);
            List<NameValuePair> form = new ArrayList<NameValuePair>();
            // HashMap order is unspecified, so the form fields go out in no fixed order.
            for (String k : params.keySet())
                form.add(new BasicNameValuePair(k, params.get(k)));
            req.setEntity(new UrlEncodedFormEntity(form, "UTF-8"));
            HttpManager.getInstance().enqueue(req, new HttpManager.ResponseHandler() {
                JSONObject responseJson;
                // This starts as a transport failure, so finishing without a parsed body reports
                // 0x8000.
                int errorCode = 0x8000;

                @Override
                public int handleResponse(HttpResponse response, int phase) {
                    // Only phase 0 with a response reads the body; any other call returns the
                    // current errorCode.
                    if (phase == 0 && response != null) {
                        try {
                            ByteArrayOutputStream body = new ByteArrayOutputStream();
                            response.getEntity().writeTo(body);
                            responseJson = new JSONObject(body.toString("UTF-8"));
                            // responseJson is set only here, after the whole body has parsed.
                            return 0;
                        } catch (IOException e) {
                            errorCode = 0x8000;
                        } catch (JSONException e) {
                            errorCode = 0x4000;
                        }
                    }
                    return errorCode;
                }

                @Override
                public void onFinished() {
                    // Exactly one of onResult and onError is called.
                    if (responseJson != null)
                        callback.onResult("", null, responseJson);
                    else
                        callback.onError("", null, errorCode);
                }
            });
        } catch (UnsupportedEncodingException e) {
            // The UrlEncodedFormEntity constructor declares this exception, and it is reported
            // like a body that is not JSON.
            callback.onError("", null, 0x4000);
        }
    }
}
