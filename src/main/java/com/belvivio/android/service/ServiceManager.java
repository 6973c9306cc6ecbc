package com.belvivio.android.service;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.IBinder;

import com.belvivio.android.api.Preauthorization;
import com.belvivio.android.api.Transaction;
import com.belvivio.android.factory.PMPaymentParams;

import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Entry point of the SDK. Each request starts and binds {@link PMService} and
 * runs the matching task on it once the service is connected. Results are
 * delivered to the registered listeners.
 */
public class ServiceManager {

    /**
     * The callback holder.
     */
    private static CallbackHolder callbackHolder = null;

    /**
     * The ready callback.
     */
    private ServiceReadyCallback readyCallback;

    /**
     * The service.
     */
    private PMService service;

    /**
     * The connection.
     */
    private ServiceConnectionHandler connection;

    /**
     * The context.
     */
    private Context context;

    /** A set to hold listeners which will get called once results are available */
    private static CopyOnWriteArraySet<Object> listeners = new CopyOnWriteArraySet<Object>();

    /**
     * The Interface ServiceReadyCallback.
     */
    interface ServiceReadyCallback {

        /**
         * On service ready.
         * 
         * @param service
         *            the bound payment service
         */
        void onServiceReady(PMService service);
    }

    /**
     * The Class ServiceConnectionHandler.
     */
    private final class ServiceConnectionHandler implements ServiceConnection {

        /**
         * On service connected.
         * 
         * @param className
         *            the class name
         * @param localBinder
         *            the local binder
         */
        @Override
        public void onServiceConnected(final ComponentName className, final IBinder localBinder) {
            // The binder is cast to PMService.ServiceBinder, so this only works with PMService's
            // own in-process binder.
            service = ((PMService.ServiceBinder) localBinder).service;
            // The ready callback runs on a new thread, so the task it starts does not run on the
            // main thread, where Android delivers connection callbacks.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // onServiceDisconnected may already have cleared the service. In that case the
                    // callback is skipped, but the unbind below still happens.
                    if (service != null) {
                        readyCallback.onServiceReady(service);
                    }
                    // Unbinds once the callback returns, so each manager holds its binding for a
                    // single request. This uses the application context because the bind was made
                    // on it, and an unbind must use the same context.
                    context.getApplicationContext().unbindService(connection);
                }
            }).start();
        }

        /**
         * On service disconnected.
         * 
         * @param className
         *            the class name
         */
        @Override
        public void onServiceDisconnected(final ComponentName className) {
            // Only clears the field; a pending callback thread checks it before using it.
            service = null;
        }

    }

    /**
     * Creates a manager which runs the given callback once the service is
     * bound.
     * 
     * @param context
     *            the context, its application context is used
     * @param readyCallback
     *            the callback which needs to be executed once the service is
     *            ready
     * @throws IllegalArgumentException
     *             if the context or its application context is null
     */
    private ServiceManager(final Context context, final ServiceReadyCallback readyCallback) {
        // Both the context and its application context are checked, because only the application
        // context is kept.
        if (context == null || context.getApplicationContext() == null) {
            throw new IllegalArgumentException("Context cannot be null"); //$NON-NLS-1$
        }
        // Keeping the application context means the manager, its binding and the callback thread
        // do not hold on to an Activity.
        this.context = context.getApplicationContext();
        this.readyCallback = readyCallback;
    }

    /**
     * Consumes a transaction.
     * 
     * @param context
     *            the context
     * @param transaction
     *            the transaction
     * @throws IllegalArgumentException
     *             if the transaction is null.
     */
    public static void consumeTransaction(Context context, Transaction transaction) {
        // Null is rejected here because its id is read on the next line. An empty id is only
        // rejected later, inside ConsumeTransactionTask.
        if (transaction == null) {
            throw new IllegalArgumentException("Transaction cannot be null");
        }

        ServiceManager.consumeTransactionById(context, transaction.getId());
    }

    /**
     * Consumes a transaction by its id.
     * 
     * @param context
     *            the context
     * @param transactionId
     *            the transaction id
     */
    public static void consumeTransactionById(final Context context, final String transactionId) {
        // Each call creates its own manager and binding, and hands the task to the service once it
        // is connected. Nothing is returned to the caller.
        new ServiceManager(context, new ServiceReadyCallback() {

            @Override
            public void onServiceReady(final PMService service) {
                service.runTask(new ConsumeTransactionTask(context, transactionId));
            }

        }).bindPaymentService();
    }

    /**
     * Cancels a preauthorization.
     * 
     * @param context
     *            the context
     * @param preauthorization
     *            the preauthorization
     * @throws IllegalArgumentException
     *             if the preauthorization is null.
     */
    public static void cancelPreauthorization(Context context, Preauthorization preauthorization) {
        // Same null rule as consumeTransaction: the id is read on the next line.
        if (preauthorization == null) {
            throw new IllegalArgumentException("Preauthorization cannot be null");
        }

        ServiceManager.cancelPreauthorizationById(context, preauthorization.getId());
    }

    /**
     * Cancels a preauthorization by its id.
     * 
     * @param context
     *            the context
     * @param preauthorizationId
     *            the preauthorization id
     */
    public static void cancelPreauthorizationById(final Context context, final String preauthorizationId) {
        new ServiceManager(context, new ServiceReadyCallback() {

            @Override
            public void onServiceReady(final PMService service) {
                service.runTask(new CancelPreauthorizationTask(context, preauthorizationId));
            }

        }).bindPaymentService();
    }

    /**
     * Creates a new payment without payment params.
     * 
     * @param context
     *            the context
     * @param cardInfo
     *            the card info
     */
    public static void createPayment(final Context context, final PaymentData.CardInfo cardInfo) {
        // Runs the same task as createPaymentWithParams, with params set to null.
        new ServiceManager(context, new ServiceReadyCallback() {

            @Override
            public void onServiceReady(final PMService service) {
                service.runTask(new PaymentTokenTask(context, cardInfo, null));
            }

        }).bindPaymentService();
    }

    /**
     * Creates a new transaction from a token.
     *
     * @param context the context
     * @param token the token
     * @param params the payment params
     * @param authorize the authorize flag passed to the task
     */
    public static void createTransaction(final Context context, final String token, final PMPaymentParams params, final boolean authorize) {
        // The token and card-info variants differ only in which TransactionTask constructor is
        // used. The authorize flag is passed through unchanged.
        new ServiceManager(context, new ServiceReadyCallback() {
            @Override
            public void onServiceReady(final PMService service) {
                service.runTask(new TransactionTask(context, token, params, authorize));
            }
        }).bindPaymentService();
    }

    /**
     * Creates a new transaction from card info.
     *
     * @param context the context
     * @param cardInfo the card info
     * @param params the payment params
     * @param authorize the authorize flag passed to the task
     */
    public static void createTransactionWithCallback(final Context context, final PaymentData.CardInfo cardInfo, final PMPaymentParams params,
                                                     final boolean authorize) {
        new ServiceManager(context, new ServiceReadyCallback() {
            @Override
            public void onServiceReady(final PMService service) {
                service.runTask(new TransactionTask(context, cardInfo, params, authorize));
            }
        }).bindPaymentService();
    }

    /**
     * Creates a new payment.
     * 
     * @param context
     *            the context
     * @param cardInfo
     *            the card info
     * @param params
     *            the payment params
     */
    public static void createPaymentWithParams(final Context context, final PaymentData.CardInfo cardInfo, final PMPaymentParams params) {
        new ServiceManager(context, new ServiceReadyCallback() {

            @Override
            public void onServiceReady(final PMService service) {
                service.runTask(new PaymentTokenTask(context, cardInfo, params));
            }

        }).bindPaymentService();
    }

    /**
     * Creates a new payment with the given merchant key and callback.
     * 
     * @param context
     *            the context
     * @param cardInfo
     *            the card info
     * @param params
     *            the payment params
     * @param callback
     *            the service callback
     * @param merchantKey
     *            the merchant key
     */
    public static void createPaymentWithCallback(final Context context, final PaymentData.CardInfo cardInfo, final PMPaymentParams params,
                                                 final PMService.ServiceCallback callback, final String merchantKey) {
        // The key and callback given here go to PaymentTaskWithKey, which uses them instead of the
        // ones stored by initialize.
        new ServiceManager(context, new ServiceReadyCallback() {

            @Override
            public void onServiceReady(final PMService service) {
                service.runTask(new PaymentTaskWithKey(context, cardInfo, params, merchantKey, callback));
            }

        }).bindPaymentService();
    }

    /**
     * Creates a new payment with the given merchant key and callback, without
     * payment params.
     * 
     * @param context
     *            the context
     * @param cardInfo
     *            the card info
     * @param callback
     *            the service callback
     * @param merchantKey
     *            the merchant key
     */
    public static void createPaymentWithDescription(final Context context, final PaymentData.CardInfo cardInfo, final PMService.ServiceCallback callback,
                                                    final String merchantKey) {
        // Same as createPaymentWithCallback, with params set to null.
        new ServiceManager(context, new ServiceReadyCallback() {

            @Override
            public void onServiceReady(final PMService service) {
                service.runTask(new PaymentTaskWithKey(context, cardInfo, null, merchantKey, callback));
            }

        }).bindPaymentService();
    }

    /**
     * Creates a new subscription from a token.
     *
     * @param context
     *            the context
     * @param token
     *            the token
     * @param params
     *            the payment params
     * @param createClient
     *            the flag passed to the task
     */
    public static void createSubscription(final Context context, final String token, final PMPaymentParams params, final boolean createClient) {
        // createClient is passed unchanged to CreateSubscriptionTask.
        new ServiceManager(context, new ServiceReadyCallback() {

            @Override
            public void onServiceReady(final PMService service) {
                service.runTask(new CreateSubscriptionTask(context, token, params, createClient));
            }

        }).bindPaymentService();
    }

    /**
     * Creates a new subscription from card info.
     *
     * @param context
     *            the context
     * @param cardInfo
     *            the card info
     * @param params
     *            the payment params
     * @param createClient
     *            the flag passed to the task
     */
    public static void createSubscriptionWithCallback(final Context context, final PaymentData.CardInfo cardInfo, final PMPaymentParams params,
                                                      final boolean createClient) {
        new ServiceManager(context, new ServiceReadyCallback() {

            @Override
            public void onServiceReady(final PMService service) {
                service.runTask(new CreateSubscriptionTask(context, cardInfo, params, createClient));
            }

        }).bindPaymentService();
    }

    /**
     * Deletes a card.
     * 
     * @param context
     *            the context
     * @param cardId
     *            the card id
     */
    public static void deleteCard(final Context context, final String cardId) {
        new ServiceManager(context, new ServiceReadyCallback() {

            @Override
            public void onServiceReady(final PMService service) {
                // The id is not checked here; it reaches the task exactly as given.
                service.runTask(new DeleteCardTask(context, cardId));
            }

        }).bindPaymentService();
    }

    /**
     * Deletes a token.
     * 
     * @param context
     *            the context
     * @param tokenId
     *            the token id
     */
    public static void deleteToken(final Context context, final String tokenId) {
        new ServiceManager(context, new ServiceReadyCallback() {

            @Override
            public void onServiceReady(final PMService service) {
                service.runTask(new DeleteTokenTask(context, tokenId));
            }

        }).bindPaymentService();
    }

    /**
     * Runs the device registry task.
     * 
     * @param context
     *            the context
     */
    public static void fetchAccount(final Context context) {
        // Runs DeviceRegistry as a task, with no arguments other than the context.
        new ServiceManager(context, new ServiceReadyCallback() {

            @Override
            public void onServiceReady(final PMService service) {
                service.runTask(new DeviceRegistry(context));
            }

        }).bindPaymentService();
    }

    /**
     * Gets all clients.
     * 
     * @param context
     *            the context
     */
    public static void fetchClients(final Context context) {
        new ServiceManager(context, new ServiceReadyCallback() {

            @Override
            public void onServiceReady(final PMService service) {
                // InitializeTask also calls this when a setup listener was given.
                service.runTask(new ClientsTask(context));
            }

        }).bindPaymentService();
    }

    /**
     * Fetches the offers.
     * 
     * @param context
     *            the context
     */
    public static void fetchOffers(final Context context) {
        new ServiceManager(context, new ServiceReadyCallback() {

            @Override
            public void onServiceReady(final PMService service) {
                // InitializeTask also calls this when a setup listener was given.
                service.runTask(new OffersTask(context));
            }

        }).bindPaymentService();
    }

    /**
     * Fetches transactions
     * 
     * @param context
     *            the context
     */
    public static void fetchTransactions(final Context context) {
        new ServiceManager(context, new ServiceReadyCallback() {

            @Override
            public void onServiceReady(final PMService service) {
                service.runTask(new FetchTransactionsTask(context));
            }

        }).bindPaymentService();
    }

    /**
     * Fetches the subscriptions.
     * 
     * @param context
     *            the context
     */
    public static void fetchSubscriptions(final Context context) {
        new ServiceManager(context, new ServiceReadyCallback() {

            @Override
            public void onServiceReady(final PMService service) {
                service.runTask(new SubscriptionsTask(context));
            }

        }).bindPaymentService();
    }

    /**
     * Gets the setup listener.
     * 
     * @return the setup listener
     */
    public static Listeners.SetupListener getSetupListener() {
        // callbackHolder starts null and is only set by setSetupListener, which InitializeTask
        // calls. Before that there is no listener.
        return callbackHolder == null ? null : callbackHolder.getSetupListener();
    }

    /**
     * Gets the version number of the payment SDK.
     * 
     * @return the version
     */
    public static String getVersion() {
        return "1.1.1";
    }

    /**
     * Initializes the SDK with the merchant's public key. Without a device id
     * the stored one is reused if possible, otherwise a new one is generated.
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
    public static void initialize(final Context context, final PMService.ServiceCallback serviceCallback,
                                  final String merchantKey, final Listeners.SetupListener setupListener,
                                  final String deviceId) {
        // isInitialized only turns true once InitializeTask has registered the device and stored
        // the key.
        new ServiceManager(context, new ServiceReadyCallback() {
            @Override
            public void onServiceReady(final PMService service) {
                service.runTask(new InitializeTask(context, serviceCallback, merchantKey, setupListener, deviceId));
            }
        }).bindPaymentService();
    }

    /**
     * Checks for initialization.
     * 
     * @return true, if is initialized
     */
    public static boolean isInitialized() {
        // Reads the flag InitializeTask sets last, after the key, device id and callback are
        // stored. A new initialize first resets it to false.
        return PMService.initialized;
    }

    /**
     * Add the consume listener.
     * 
     * @param listener
     *            the consume listener
     */
    public static void addConsumeListener(final Listeners.ConsumeListener listener) {
        // All listener kinds share one set. Adding the same instance twice keeps a single entry,
        // and removing an absent one does nothing.
        listeners.add(listener);
    }

    /**
     * Removes the consume listener.
     * 
     * @param listener
     *            the consume listener
     */
    public static void removeConsumeListener(final Listeners.ConsumeListener listener) {
        listeners.remove(listener);
    }

    /**
     * Setter for the setup listener.
     * 
     * @param setupListener
     *            the setup listener
     */
    public static synchronized void setSetupListener(final Listeners.SetupListener setupListener) {
        // Replaces the holder rather than updating it, so code that already fetched the old holder
        // keeps the old listener.
        callbackHolder = new CallbackHolder(setupListener);
    }

    /**
     * Add the payment listener.
     * 
     * @param listener
     *            the payment listener
     */
    public static void addPaymentListener(final Listeners.PaymentListener listener) {
        listeners.add(listener);
    }

    /**
     * Removes the payment listener.
     * 
     * @param listener
     *            the payment listener
     */
    public static void removePaymentListener(final Listeners.PaymentListener listener) {
        listeners.remove(listener);
    }

    /**
     * Add the preauthorization listener.
     * 
     * @param listener
     *            the preauthorization listener
     */
    public static void addPreauthorizationListener(final Listeners.PreauthorizationListener listener) {
        listeners.add(listener);
    }

    /**
     * Removes the preauthorization listener.
     * 
     * @param listener
     *            the preauthorization listener
     */
    public static void removePreauthorizationListener(final Listeners.PreauthorizationListener listener) {
        listeners.remove(listener);
    }

    /**
     * Add the refund listener.
     * 
     * @param listener
     *            the refund listener
     */
    public static void addRefundListener(final Listeners.RefundListener listener) {
        listeners.add(listener);
    }

    /**
     * Removes the refund listener.
     * 
     * @param listener
     *            the refund listener
     */
    public static void removeRefundListener(final Listeners.RefundListener listener) {
        listeners.remove(listener);
    }

    /**
     * Add the account listener.
     * 
     * @param listener
     *            the account listener
     */
    public static void addAccountListener(final Listeners.AccountListener listener) {
        listeners.add(listener);
    }

    /**
     * Removes the account listener.
     * 
     * @param listener
     *            the account listener
     */
    public static void removeAccountListener(final Listeners.AccountListener listener) {
        listeners.remove(listener);
    }

    /**
     * Add the card listener.
     * 
     * @param listener
     *            the card listener
     */
    public static void addCardListener(final Listeners.CardListener listener) {
        listeners.add(listener);
    }

    /**
     * Removes the card listener.
     * 
     * @param listener
     *            the card listener
     */
    public static void removeCardListener(final Listeners.CardListener listener) {
        listeners.remove(listener);
    }

    /**
     * Add the subscription listener.
     * 
     * @param listener
     *            the subscription listener
     */
    public static void addSubscriptionListener(final Listeners.SubscriptionListener listener) {
        listeners.add(listener);
    }

    /**
     * Removes the subscription listener.
     * 
     * @param listener
     *            the subscription listener
     */
    public static void removeSubscriptionListener(final Listeners.SubscriptionListener listener) {
        listeners.remove(listener);
    }

    /**
     * Add the client listener.
     * 
     * @param listener
     *            the client listener
     */
    public static void addClientListener(final Listeners.ClientListener listener) {
        listeners.add(listener);
    }

    /**
     * Removes the client listener.
     * 
     * @param listener
     *            the client listener
     */
    public static void removeClientListener(final Listeners.ClientListener listener) {
        listeners.remove(listener);
    }

    /**
     * Add the transactions listener
     * 
     * @param listener
     *            the transactions listener
     */
    public static void addTransactionsListener(final Listeners.TransactionsListener listener) {
        listeners.add(listener);
    }

    /**
     * Removes the transactions listener
     * 
     * @param listener
     *            the transactions listener
     */
    public static void removeTransactionsListener(final Listeners.TransactionsListener listener) {
        listeners.remove(listener);
    }

    /**
     * Add the offer listener
     * 
     * @param listener
     *            the offer listener
     */
    public static void addOfferListener(final Listeners.OfferListener listener) {
        listeners.add(listener);
    }

    /**
     * Remove the offer listener
     * 
     * @param listener
     *            the offer listener
     */
    public static void removeOfferListener(final Listeners.OfferListener listener) {
        listeners.remove(listener);
    }

    /**
     * Add a offer list listener
     * 
     * @param listener
     *            the offer list listener
     */
    public static void addOfferListListener(final Listeners.OfferListListener listener) {
        listeners.add(listener);
    }

    /**
     * Removes a offer list listener
     * 
     * @param listener
     *            the offer list listener
     */
    public static void removeOfferListListener(final Listeners.OfferListListener listener) {
        listeners.remove(listener);
    }

    /**
     * Add the device listener.
     * 
     * @param listener
     *            the device listener
     */
    public static void addDeviceListener(final Listeners.DeviceListener listener) {
        listeners.add(listener);
    }

    /**
     * Removes the device listener.
     * 
     * @param listener
     *            the device listener
     */
    public static void removeDeviceListener(final Listeners.DeviceListener listener) {
        listeners.remove(listener);
    }

    /**
     * Add the token listener.
     * 
     * @param listener
     *            the token listener
     */
    public static void addTokenListener(final Listeners.TokenListener listener) {
        listeners.add(listener);
    }

    /**
     * Removes the token listener.
     * 
     * @param listener
     *            the token listener
     */
    public static void removeTokenListener(final Listeners.TokenListener listener) {
        listeners.remove(listener);
    }

    /**
     * Gets the device id.
     * 
     * @return the device id
     */
    public static String getDeviceId() {
        // Returns whatever InitializeTask last stored in PMService.
        return PMService.deviceId;
    }

    /**
     * Returns an iterator over the registered listeners.
     * 
     * @return the iterator
     */
    static Iterator<Object> listenerIterator() {
        // The iterator is a snapshot. Listeners added or removed during iteration are not seen,
        // and it never throws ConcurrentModificationException.
        return listeners.iterator();
    }

    /**
     * Gets the callback holder.
     * 
     * @return the callback holder
     */
    static CallbackHolder getCallbackHolder() {
        // Package access lets tasks reach the setup listener. Returns null until setSetupListener
        // has run.
        return callbackHolder;
    }

    /**
     * Checks that the INTERNET permission is declared.
     * 
     * @param context
     *            the context
     * @throws RuntimeException
     *             if the permission is not declared
     */
    private static void checkInternetPermission(final Context context) {
        if (!hasPermission(context, "android.permission.INTERNET")) { //$NON-NLS-1$
            throw new RuntimeException("You have not declared  <uses-permission android:name=\"android.permission.INTERNET\" /> in your manifest file!"); //$NON-NLS-1$
        }
    }

    /**
     * Checks that {@link PMService} is declared as a service.
     * 
     * @param context
     *            the context
     * @param serviceIntent
     *            the intent for the service
     * @throws RuntimeException
     *             if the service is not declared
     */
    private static void checkServiceDeclared(final Context context, final Intent serviceIntent) {
        if (context.getPackageManager().queryIntentServices(serviceIntent, 0).isEmpty()) {
            throw new RuntimeException("You have not declared " + PMService.class.getName() //$NON-NLS-1$
                    + " as service in your manifest file!"); //$NON-NLS-1$
        }
    }

    /**
     * Starts {@link PMService} and binds to it. The service must be declared
     * and the INTERNET permission granted in the manifest of the application.
     * 
     * @throws RuntimeException
     *             if the service or the required permissions are not declared
     *             in the manifest of the application
     */
    private void bindPaymentService() {
        // Both manifest checks run before the service is started. A misconfigured app therefore
        // fails here, on the caller's thread, instead of never connecting.
        Intent serviceIntent = new Intent(context, PMService.class);
        if (context.getPackageManager().queryIntentServices(serviceIntent, 0).isEmpty()) {
            throw new RuntimeException("You have not declared " + PMService.class.getName() //$NON-NLS-1$
                    + " as service in your manifest file!"); //$NON-NLS-1$
        }
        if (!hasPermission(context, "android.permission.INTERNET")) { //$NON-NLS-1$
            throw new RuntimeException("You have not declared  <uses-permission android:name=\"android.permission.INTERNET\" /> in your manifest file!"); //$NON-NLS-1$
        }

        // The service is started as well as bound, so it keeps running when the connection handler
        // unbinds after each request.
        context.startService(serviceIntent);
        // A fresh intent for the same PMService class is used for the bind.
        serviceIntent = new Intent(context, PMService.class);
        // A new handler is created per call; onServiceConnected unbinds it again.
        connection = new ServiceConnectionHandler();
        // BIND_AUTO_CREATE creates the service if it is not running. The bind is made on the
        // application context to match the unbind.
        context.getApplicationContext().bindService(serviceIntent, connection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Checks for permission.
     * 
     * @param context
     *            the context
     * @param permission
     *            the permission
     * @return true, if successful
     */
    private static boolean hasPermission(final Context context, final String permission) {
        // Only PERMISSION_GRANTED counts; any other result is treated as not declared.
        return context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }
}
