package com.belvivio.android.service;

import android.content.Context;

import com.belvivio.android.api.Account;
import com.belvivio.android.net.RequestBuilder;

import java.util.Collections;

/**
 * Registers devices with the mobile API and keeps the device id; as a task, fetches the account
 * this device is registered as.
 */
final class DeviceRegistry extends ServiceTask {

    Account account;

    DeviceRegistry(final Context context) {
        super(context);
    }

    /**
     * Registers the device id for the merchant key. A device registers again under the key it
     * was first registered with; the mobile API refuses it under another key.
     *
     * @throws PMError
     *             if the mobile API refuses it or cannot be reached
     */
    static void registerDevice(final String merchantKey, final String deviceId) throws PMError {
        // The device id is passed as null, so no device header is sent; the id travels in the form
        // body instead.
        new RequestBuilder().request(RequestBuilder.apiUrl("/devices"), merchantKey, null, Collections.singletonMap("id", deviceId), //$NON-NLS-1$
                RequestBuilder.HttpMethod.POST, Account.class, true, false);
    }

    /**
     * Has the mobile API register a new device id for the merchant key.
     *
     * @return the new id, or null if the mobile API gave none
     */
    static String generateDeviceId(final String merchantKey) {
        try {
            // Without an id param the body is empty and the mobile API picks the id.
            return new RequestBuilder().request(RequestBuilder.apiUrl("/devices"), merchantKey, null, null, //$NON-NLS-1$
                    RequestBuilder.HttpMethod.POST, Account.class, true, false).id;
        } catch (PMError e) {
            return null;
        }
    }

    /**
     * Stores the device id where initialize looks for it next time.
     */
    static void saveDeviceId(final Context context, final String deviceId) {
        // apply writes to disk asynchronously, but this process sees the value at once.
        context.getSharedPreferences("PAYMILLSDK", Context.MODE_PRIVATE).edit().putString("PAYMILLDEVICEID", deviceId).apply(); //$NON-NLS-1$ //$NON-NLS-2$
    }

    @Override
    protected void execute() throws PMError {
        // Needs the stored device id twice, in the path and in the header.
        account = new RequestBuilder().request(RequestBuilder.apiUrl("/devices/" + PMService.deviceId), PMService.merchantKey, //$NON-NLS-1$
                PMService.deviceId, null, RequestBuilder.HttpMethod.GET, Account.class, true, true);
    }

    @Override
    protected boolean requiresNetwork() {
        return true;
    }

    @Override
    protected Runnable createResultRunnable(final Object callback) {
        final Listeners.AccountListener listener = (Listeners.AccountListener) callback;
        return error == null ? () -> listener.onSuccess(account) : () -> listener.onError(error);
    }
}
