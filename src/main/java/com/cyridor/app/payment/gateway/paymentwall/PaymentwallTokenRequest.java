/*
 * Posts a form to the Paymentwall token endpoint through the shared HttpManager queue and turns
 * the reply into a JsonCallback result or error. requestToken builds the request in postForm. A
 * TokenResponseHandler collects the status code and JSON body in handleResponse, then decides in
 * onFinished which callback to call. The endpoint can be overridden with a system property.
 */
package com.cyridor.app.payment.gateway.paymentwall;

import com.cyridor.web.HttpErrorListener;
import com.cyridor.web.HttpManager;
import com.cyridor.web.JsonCallback;
import com.cyridor.web.RestClient;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class PaymentwallTokenRequest extends RestClient {

    public final static String tokenUrl = System.getProperty("paymentwall.token.url", "https://pwgateway.com/api/token");
    private HttpErrorListener errorListener;
    private final String logTag = this.getClass().getName();

    public PaymentwallTokenRequest(HttpErrorListener errorListener) {
        super(tokenUrl, errorListener);
        this.errorListener = errorListener;
    }

    private void postForm(HashMap<String, String> params, JsonCallback callback, Object callbackData)
    {
        try {
            // The timestamp query parameter makes each URL unique, which together with the
            // no-cache header keeps caches from answering the request.
            HttpPost req = new HttpPost(this.baseUrl + "?tcs_=" + Long.toString(System.currentTimeMillis()));
            req.setHeader("Cache-Control", "no-cache");
            req.setHeader("Content-Type", "application/x-www-form-urlencoded");
            List<NameValuePair> urlParams = new ArrayList<NameValuePair>();
            // Each map entry becomes one form field; HashMap iteration order is unspecified, so
            // field order in the body is too.
            for (String k : params.keySet())
                urlParams.add(new BasicNameValuePair(k, params.get(k)));
            req.setEntity(new UrlEncodedFormEntity(urlParams));
            HttpManager.getInstance().enqueue(req, new TokenResponseHandler("", callbackData, callback));
        }
        catch (UnsupportedEncodingException e) {
            // If encoding the form fails, the exception is only printed and neither callback runs.
            e.printStackTrace();
        }
    }

    @Override
    protected void get(String code, String url, JsonCallback callback, Object callback_data)
    {
        super.get(code, url, callback, callback_data);
    }

    public void requestToken(HashMap<String, String> params, JsonCallback callback, Object callback_data) {
        postForm(params, callback, callback_data);
    }

    private class TokenResponseHandler implements HttpManager.ResponseHandler {
        int httpStatus = 0;
        /**
         * Stays 0 unless handleResponse sets a failure, so a non-201 reply whose body did parse
         * reaches onError with code 0.
         */
        int errorCode = 0;
        JSONObject responseJson;
        String tag;
        Object callbackData;
        JsonCallback callback;

        public TokenResponseHandler(String tag, Object callbackData, JsonCallback cb)
        {
            this.tag = tag;
            this.callbackData = callbackData;
            this.callback = cb;
        }

        @Override
        public void onFinished()
        {
            // Only 201 Created with a parsed body counts as a successful tokenization
            if (httpStatus == HttpStatus.SC_CREATED && this.responseJson != null)
                this.callback.onResult(this.tag, this.callbackData, this.responseJson);
            else
            {
                // The listener hears of the failure before the JsonCallback does.
                if (errorListener != null)
                    errorListener.onError(errorCode);
                this.callback.onError(tag, this.callbackData, errorCode);
            }
        }

        @Override
        public int handleResponse(HttpResponse response, int phase) {
            // Only phase 0 with a response is read; any other call is recorded as 0x8000.
            if (phase == 0 && response != null) {
                StatusLine statusLine = response.getStatusLine();
                if (statusLine != null) {
                    this.httpStatus = statusLine.getStatusCode();
                }

                try {
                    ByteArrayOutputStream body = new ByteArrayOutputStream();
                    response.getEntity().writeTo(body);
                    // Decoded with the platform default charset; error statuses are parsed too,
                    // which is why onFinished still checks the status.
                    String content = body.toString();
                    body.close();
                    this.responseJson = new JSONObject(content);
                    return 0;
                }
                catch (IOException e) {
                    // An unreadable body gets 0x8000, the same code as a missing response, while a
                    // body that is not JSON gets 0x4000.
                    errorCode = 0x8000;
                    e.printStackTrace();
                } catch (JSONException e) {
                    errorCode = 0x4000;
                }
            }
            else
                errorCode = 0x8000;
            return errorCode;
        }
    }
}
