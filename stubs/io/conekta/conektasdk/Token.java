// Replacement for Conekta's Android SDK (io.conekta.conektasdk.Token): sends a card to Conekta's
// token API (POST {Conekta.getBaseUri()}/tokens, authorised by the public key) on a background
// thread and hands the JSON answer, a token or an error object, to the listener on the main thread.
package io.conekta.conektasdk;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

public class Token {

    public interface CreateToken {
        void onCreateTokenReady(JSONObject token);
    }

    private CreateToken listener;

    public Token() {
    }

    public Token(Activity activity) {
    }

    public void onCreateTokenListener(CreateToken listener) {
        this.listener = listener;
    }

    public void create(final Card card) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                final JSONObject answer = send(card);
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null) {
                            listener.onCreateTokenReady(answer);
                        }
                    }
                });
            }
        }).start();
    }

    private static JSONObject send(Card card) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(Conekta.getBaseUri() + "/tokens").openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setRequestProperty("Accept", "application/vnd.conekta-v" + Conekta.getApiVersion() + "+json");
            String auth = Base64.getEncoder().encodeToString((Conekta.getPublicKey() + ":").getBytes(StandardCharsets.UTF_8));
            connection.setRequestProperty("Authorization", "Basic " + auth);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(card.toJson().toString().getBytes(StandardCharsets.UTF_8));
            }
            InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            if (in != null) {
                in.transferTo(body);
                in.close();
            }
            return new JSONObject(body.toString("UTF-8"));
        } catch (Exception e) {
            return error(e.toString());
        }
    }

    private static JSONObject error(String message) {
        try {
            return new JSONObject().put("object", "error").put("message", message);
        } catch (JSONException e) {
            return new JSONObject();
        }
    }
}
