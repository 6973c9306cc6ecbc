package listener;

import com.belvivio.android.service.Listeners;
import com.belvivio.android.service.PMError;

/**
 * Receives the payment token (the payment id) the payment SDK creates for a card, or its error.
 */
public abstract class PaymillTokenCallback implements Listeners.TokenListener {

    public abstract void onTokenCreated(String token);

    public abstract void onTokenError(PMError error);

    /**
     * Final; the SDK's payment id reaches onTokenCreated unchanged as the token.
     */
    @Override
    public final void onSuccess(String paymentId) {
        onTokenCreated(paymentId);
    }

    @Override
    public final void onError(PMError error) {
        onTokenError(error);
    }
}
