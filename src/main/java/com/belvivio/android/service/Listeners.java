package com.belvivio.android.service;

import com.belvivio.android.api.Account;
import com.belvivio.android.api.Client;
import com.belvivio.android.api.Offer;
import com.belvivio.android.api.Preauthorization;
import com.belvivio.android.api.Subscription;
import com.belvivio.android.api.Transaction;

import java.util.Collection;

/**
 * The listeners {@link ServiceManager} reports results to, on the main thread. Each kind hears the
 * results of its own requests only.
 */
public final class Listeners {

    /**
     * Holds only the listener interfaces and is never instantiated.
     */
    private Listeners() {
    }

    /** Hears the clients and offers fetched (first by the prefetch) once an initialize was given this listener. */
    public interface SetupListener {
        /**
         * This listener never hears errors: a failed fetch posts nothing to it.
         */
        void onClientsFetched(Collection<Client> clients);

        void onOffersFetched(Collection<Offer> offers);
    }

    /** Hears initialize: the registered device id. */
    public interface CardListener {
        void onSuccess(String deviceId);

        void onError(PMError error);
    }

    /** Hears the payment id (the token) of a created payment. */
    public interface TokenListener {
        /**
         * The id passed here is what CreateSubscriptionTask takes as its token.
         */
        void onSuccess(String paymentId);

        void onError(PMError error);
    }

    /** Hears a transaction created without the authorize flag. */
    public interface PaymentListener {
        void onSuccess(Transaction transaction);

        void onError(PMError error);
    }

    /** Hears a transaction created with the authorize flag. */
    public interface PreauthorizationListener {
        void onSuccess(Preauthorization preauthorization);

        void onError(PMError error);
    }

    /** Hears a cancelled preauthorization, whose amount is given back. */
    public interface RefundListener {
        /**
         * The payload type matches PreauthorizationListener; the two are separate so each hears
         * only its own task.
         */
        void onSuccess(Preauthorization preauthorization);

        void onError(PMError error);
    }

    /** Hears a consumed transaction. */
    public interface ConsumeListener {
        void onSuccess(Transaction transaction);

        void onError(PMError error);
    }

    /** Hears the transactions of this device. */
    public interface TransactionsListener {
        void onSuccess(Collection<Transaction> transactions);

        void onError(PMError error);
    }

    /** Hears a created subscription and the subscriptions of this device. */
    public interface SubscriptionListener {
        /**
         * Both overloads share the name; a created subscription uses the single-object one.
         */
        void onSuccess(Subscription subscription);

        void onSuccess(Collection<Subscription> subscriptions);

        void onError(PMError error);
    }

    /** Hears the offer a created subscription is for. */
    public interface OfferListener {
        /**
         * Any callback that reaches CreateSubscriptionTask and is not a subscription listener is
         * treated as this kind.
         */
        void onSuccess(Offer offer);

        void onError(PMError error);
    }

    /** Hears the offers of this device. */
    public interface OfferListListener {
        void onSuccess(Collection<Offer> offers);

        void onError(PMError error);
    }

    /** Hears the clients of this device. */
    public interface ClientListener {
        void onSuccess(Collection<Client> clients);

        void onError(PMError error);
    }

    /** Hears the account this device is registered as. */
    public interface AccountListener {
        void onSuccess(Account account);

        void onError(PMError error);
    }

    /** Hears the id of a card or token deleted from this device's data. */
    public interface DeviceListener {
        /**
         * One id type covers both cards and tokens; callers track which delete they started.
         */
        void onSuccess(String deletedId);

        void onError(PMError error);
    }
}
