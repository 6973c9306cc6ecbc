/*
 * Fetches the device's clients with a GET and reports the list to client listeners, with success
 * or error, and to the setup listener, which hears success only.
 */
package com.belvivio.android.service;

import android.content.Context;

import com.belvivio.android.api.Client;
import com.belvivio.android.net.RequestBuilder;

import java.util.List;

/**
 * Fetches the clients of this device for the client listeners and the setup listener.
 */
final class ClientsTask extends ServiceTask {

    List<Client> clients;

    ClientsTask(final Context context) {
        super(context);
    }

    @Override
    protected void execute() throws PMError {
        // The answer's data must be a JSON array of clients.
        clients = new RequestBuilder().requestList(RequestBuilder.apiUrl("/clients"), PMService.merchantKey, PMService.deviceId, null,
                RequestBuilder.HttpMethod.GET, Client.class, true, true);
    }

    @Override
    protected boolean requiresNetwork() {
        return true;
    }

    @Override
    protected Runnable createResultRunnable(final Object callback) {
        if (callback instanceof Listeners.SetupListener) {
            final Listeners.SetupListener setupListener = (Listeners.SetupListener) callback;
            // On failure the setup listener gets null, which runTask does not post, so it hears
            // nothing while client listeners get the error.
            return error == null ? () -> setupListener.onClientsFetched(clients) : null;
        }
        final Listeners.ClientListener listener = (Listeners.ClientListener) callback;
        return error == null ? () -> listener.onSuccess(clients) : () -> listener.onError(error);
    }
}
