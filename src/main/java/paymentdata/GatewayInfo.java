package paymentdata;

import java.util.HashMap;

/**
 * The gateway from JavaScript: "clientId", the gateway type id (PaymentGatewayType), and "apiKey",
 * the key or JSON key set the gateway is initialised with.
 */
public class GatewayInfo {
    public final int clientId;
    public final String apiKey;

    public GatewayInfo(HashMap<String, Object> map) {
        // A missing or non-numeric clientId reads as 0, which isValid then rejects.
        clientId = (int) MapValues.number(map, "clientId");
        apiKey = MapValues.text(map, "apiKey");
    }

    public boolean isValid() {
        // Both the gateway type and the key must be present; an empty key counts as missing.
        return clientId > 0 && !MapValues.isEmpty(apiKey);
    }
}
