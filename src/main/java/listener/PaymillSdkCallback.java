package listener;

import com.belvivio.android.service.Listeners;
import com.belvivio.android.service.PMError;

/**
 * Receives the result of the payment SDK's initialisation, which the SDK reports to its card
 * listeners: the device id on success, else the error.
 */
public abstract class PaymillSdkCallback implements Listeners.CardListener {

    public abstract void onSdkInitialized(String deviceId);

    public abstract void onSdkError(PMError error);

    /**
     * Final, so subclasses answer only through onSdkInitialized and onSdkError, not the SDK's own
     * callback names.
     */
    @Override
    public final void onSuccess(String deviceId) {
        onSdkInitialized(deviceId);
    }

    @Override
    public final void onError(PMError error) {
        onSdkError(error);
    }
}
