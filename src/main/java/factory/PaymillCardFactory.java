package factory;

import com.belvivio.android.factory.PMPaymentParams;
import com.belvivio.android.service.CardDetails;
import com.belvivio.android.service.PaymentData;
import com.belvivio.android.service.PaymentParams;

/**
 * Builds what the payment SDK creates a payment from: the card and the payment params.
 */
public class PaymillCardFactory {

    /** The card, with the expiry as the SDK takes it, month/year (e.g. "07/2027"). */
    public static PaymentData.CardInfo createCard(String cardHolder, String cardNumber, String month, String year, String securityCode) {
        // Month and year are joined as given, without padding: "7" and "2027" give "7/2027". The
        // card number comes before the holder here.
        return new CardDetails(cardNumber, cardHolder, month + "/" + year, securityCode);
    }

    public static PMPaymentParams createPaymentParams(String currency, int amount, String description) {
        return new PaymentParams(currency, amount, description);
    }
}
