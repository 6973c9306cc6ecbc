package com.belvivio.android.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The service {@link ServiceManager} binds to run its tasks. It holds the settings initialize
 * stored and hands each task's result to the registered listeners on the main thread.
 */
public class PMService extends Service {

    /**
     * The mode the mobile API runs payments in.
     */
    public enum ServiceCallback {
        /**
         * Sent by its name, TEST or LIVE, in the mode field of the payment request.
         */
        TEST, LIVE
    }

    /** The merchant public key stored by initialize. */
    static volatile String merchantKey;

    /** The device id stored by initialize. */
    static volatile String deviceId;

    /** The mode stored by initialize. */
    static volatile ServiceCallback serviceCallback;

    /** True once initialize has stored the settings above. */
    static volatile boolean initialized;

    /**
     * Bound to the main looper, so every result runs on the UI thread whatever thread ran the
     * task.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * The in-process binder, which hands the service to {@link ServiceManager}.
     */
    final class ServiceBinder extends Binder {
        final PMService service = PMService.this;
    }

    @Override
    public IBinder onBind(final Intent intent) {
        // Each bind gets a new binder, which only carries a reference to this service.
        return new ServiceBinder();
    }

    /**
     * Runs the task on the calling thread and posts its result to each registered listener of
     * its kind, and to the setup listener, on the main thread. A task that needs the network
     * fails with a network error without one.
     *
     * @param task
     *            the task
     */
    void runTask(final ServiceTask task) {
        // The connectivity check comes before execute, so an offline task never starts a request.
        if (task.requiresNetwork() && !isOnline()) {
            task.error = new PMError(PMError.ErrorCode.NETWORK, "No network connection"); //$NON-NLS-1$
        } else {
            try {
                task.execute();
            } catch (PMError e) {
                task.error = e;
            }
        }
        // Listeners are copied first, so the list is fixed before any result is posted.
        final List<Object> callbacks = new ArrayList<Object>();
        for (Iterator<Object> it = ServiceManager.listenerIterator(); it.hasNext();) {
            callbacks.add(it.next());
        }
        final CallbackHolder holder = ServiceManager.getCallbackHolder();
        if (holder != null && holder.getSetupListener() != null) {
            // The setup listener is added last and sees every task; tasks that don't expect it
            // fail the cast.
            callbacks.add(holder.getSetupListener());
        }
        for (Object callback : callbacks) {
            final Runnable result;
            try {
                // Each task casts the callback to its kind of listener; other kinds fail the cast.
                result = task.createResultRunnable(callback);
            } catch (ClassCastException e) {
                continue;
            }
            // A null runnable means this listener gets nothing, e.g. the setup listener on an
            // error.
            if (result != null) {
                mainHandler.post(result);
            }
        }
    }

    private boolean isOnline() {
        final ConnectivityManager manager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing manager counts as offline.
        final NetworkInfo network = manager == null ? null : manager.getActiveNetworkInfo();
        return network != null && network.isConnected();
    }
}
