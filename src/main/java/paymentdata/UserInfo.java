package paymentdata;

import com.cyridor.devicetracker.datatypes.PayerRecord;

import java.util.HashMap;

/**
 * The passenger from JavaScript: "userId", "id" (the payer record), "email" and "country".
 */
public class UserInfo extends PayerRecord {

    public UserInfo(HashMap<String, Object> map) {
        // userId is narrowed to int, so values past the int range wrap; id keeps the full long.
        userId = (int) MapValues.number(map, "userId");
        id = MapValues.number(map, "id");
        email = MapValues.text(map, "email");
        country = MapValues.text(map, "country");
    }

    /** Every request carries the user id, so it must be set. */
    public boolean isValid() {
        // A missing userId reads as 0 and so fails here.
        return userId > 0;
    }
}
