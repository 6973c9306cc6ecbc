package com.belvivio.android.service;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

/**
 * The Class InitializeTask.
 */
final class InitializeTask extends ServiceTask {

    /** The service callback. */
    private PMService.ServiceCallback serviceCallback;

    /** The merchant public key. */
    private String merchantKey;

    /** The setup listener. */
    private Listeners.SetupListener setupListener;

    /** The device id. */
    private String deviceId;

    /**
     * Instantiates a new initialize task.
     *
     * @param context
     *            the context
     * @param serviceCallback
     *            the service callback
     * @param merchantKey
     *            the merchant public key
     * @param setupListener
     *            the setup listener
     * @param deviceId
     *            the device id, may be empty
     */
    public InitializeTask(final Context context, final PMService.ServiceCallback serviceCallback, final String merchantKey,
                          final Listeners.SetupListener setupListener, final String deviceId) {
        super(context);
        this.serviceCallback = serviceCallback;
        this.merchantKey = merchantKey;
        this.setupListener = setupListener;
        this.deviceId = deviceId;
    }

    @Override
    protected void execute() throws PMError {
        // Runs first, so the listener is stored and initialized is reset even if the key check
        // fails. A failed run therefore leaves the SDK marked uninitialized.
        checkInputParams();
        // Without a caller-supplied id, a stored or newly generated one is used. A supplied id is
        // registered as given.
        if (TextUtils.isEmpty(deviceId)) {
            deviceId = findDeviceId(context);
        } else {
            DeviceRegistry.registerDevice(merchantKey, deviceId);
        }
        // findDeviceId can still return empty when generateDeviceId does. Nothing is stored or
        // marked initialized in that case.
        if (TextUtils.isEmpty(deviceId)) {
            throw new PMError(PMError.ErrorCode.INTERNAL, "Internal error #2"); //$NON-NLS-1$
        }
        // registerDevice may throw PMError. If it does, none of the PMService fields below change
        // and initialized stays false.
        DeviceRegistry.registerDevice(merchantKey, deviceId);
        DeviceRegistry.saveDeviceId(context, deviceId);
        // Save the current service settings
        PMService.merchantKey = merchantKey;
        // initialized is set last, so it is true only once the key, device id and callback are all
        // in place.
        PMService.deviceId = deviceId;
        PMService.serviceCallback = serviceCallback;
        PMService.initialized = true;

        // Prefetch various data
        if (setupListener != null) {
            // Prefetching only happens when a setup listener was given. Each call binds the
            // service again and runs as its own task.
            ServiceManager.fetchClients(context);
            ServiceManager.fetchOffers(context);
        }
    }

    /**
     * Stores the setup listener, resets the initialized state and checks the
     * merchant key.
     *
     * @throws PMError
     *             if the merchant key is empty
     */
    private void checkInputParams() throws PMError {
        // Runs before the key check, so a previous setup listener is replaced even when the key is
        // empty.
        ServiceManager.setSetupListener(setupListener);
        PMService.initialized = false;
        checkNotEmpty(merchantKey, "merchantPublicKey"); //$NON-NLS-1$
    }

    /**
     * Find device id. Reuses the stored id if it can be registered, otherwise
     * generates a new one.
     *
     * @param context
     *            the context
     * @return the string
     */
    private String findDeviceId(Context context) {
        // A missing preference gives null, which is treated the same as empty below.
        final SharedPreferences p = context.getSharedPreferences("PAYMILLSDK", Context.MODE_PRIVATE);
        String id = p.getString("PAYMILLDEVICEID", null);
        if (!TextUtils.isEmpty(id)) {
            // A stored id rejected with PMError is dropped and a new one is generated. Other
            // exceptions propagate.
            try {
                DeviceRegistry.registerDevice(merchantKey, id);
            } catch (PMError e) {
                id = null;
            }
        }
        // Generate a device id on protocol error or for new devices without
        // registered id
        if (TextUtils.isEmpty(id)) {
            id = DeviceRegistry.generateDeviceId(merchantKey);
        }
        return id;
    }

    @Override
    protected boolean requiresNetwork() {
        return false;
    }

    @Override
    protected Runnable createResultRunnable(final Object callback) {
        // The callback must be a CardListener. The result comes from the global initialized flag.
        final Listeners.CardListener cardListener = (Listeners.CardListener) callback;
        return new InitializeResultRunnable(this, cardListener);
    }
}
