/*
 * Fetches the device's subscriptions with one GET under the shared merchant key and device id, and
 * keeps the list for the result runnable, which passes a SubscriptionListener either that list or
 * the error.
 */
package com.belvivio.android.service;

import android.content.Context;

import com.belvivio.android.api.Subscription;
import com.belvivio.android.net.RequestBuilder;

import java.util.List;

/**
 * Fetches the subscriptions of this device.
 */
final class SubscriptionsTask extends ServiceTask {

    /**
     * Set only by execute, and stays null when the request throws.
     */
    List<Subscription> subscriptions;

    SubscriptionsTask(final Context context) {
        super(context);
    }

    @Override
    protected void execute() throws PMError {
        subscriptions = new RequestBuilder().requestList(RequestBuilder.apiUrl("/subscriptions"), PMService.merchantKey, PMService.deviceId, null,
                RequestBuilder.HttpMethod.GET, Subscription.class, true, true);
    }

    @Override
    protected boolean requiresNetwork() {
        return true;
    }

    @Override
    protected Runnable createResultRunnable(final Object callback) {
        final Listeners.SubscriptionListener listener = (Listeners.SubscriptionListener) callback;
        // The branch is chosen when the runnable is created, so error must already hold the task's
        // outcome by then.
        return error == null ? () -> listener.onSuccess(subscriptions) : () -> listener.onError(error);
    }
}
