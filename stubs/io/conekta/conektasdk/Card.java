// Replacement for Conekta's Android SDK (io.conekta.conektasdk.Card): the card that Token sends
// to Conekta's token API.
package io.conekta.conektasdk;

import org.json.JSONException;
import org.json.JSONObject;

public class Card {
    private final String name;
    private final String number;
    private final String cvc;
    private final String expMonth;
    private final String expYear;

    public Card(String name, String number, String cvc, String expMonth, String expYear) {
        this.name = name;
        this.number = number;
        this.cvc = cvc;
        this.expMonth = expMonth;
        this.expYear = expYear;
    }

    /** The body of a token request: {"card": {...}}. */
    JSONObject toJson() throws JSONException {
        JSONObject card = new JSONObject();
        card.put("name", name);
        card.put("number", number);
        card.put("cvc", cvc);
        card.put("exp_month", expMonth);
        card.put("exp_year", expYear);
        card.put("device_fingerprint", Conekta.getDeviceFingerprint());
        return new JSONObject().put("card", card);
    }
}
