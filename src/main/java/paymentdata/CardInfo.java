package paymentdata;

import java.util.HashMap;

/**
 * The card entered in JavaScript: "cardholder", "number", "expiry" (MM/YY) and "csc".
 */
public class CardInfo {
    public final String cardholder;
    public final String number;
    public final String expiry;
    public final String csc;

    public CardInfo(HashMap<String, Object> map) {
        cardholder = MapValues.text(map, "cardholder");
        number = MapValues.text(map, "number");
        expiry = MapValues.text(map, "expiry");
        csc = MapValues.text(map, "csc");
    }

    /**
     * A cardholder, a number of 12 to 19 digits and an expiry are needed; the CSC is optional
     * because not every gateway asks for it.
     */
    public boolean isValid() {
        // The whole number must be digits, so spaces or dashes fail. Null is tested first because
        // matches would throw. The expiry format is not checked.
        return !MapValues.isEmpty(cardholder) && number != null && number.matches("\\d{12,19}") && !MapValues.isEmpty(expiry);
    }
}
