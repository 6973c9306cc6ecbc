/*
 * Turns card details into a processor request through the Belvivio SDK. init starts the SDK's
 * ServiceManager once, registers sdkCallback for set-up results and tokenCallback for token
 * results, and fills the accepted card types. registerCard builds the card and payment params,
 * stores the caller's callback, payer and company id in fields, and calls
 * createPaymentWithCallback. tokenCallback later reads those fields, builds the request with
 * PaymentRequests.buildProcessorRequest and clears them. Results therefore reach callers through
 * the SDK listeners, not from registerCard's return, and registerCard fails unless the SDK was
 * initialized first.
 */
package com.cyridor.app.payment.gateway.belvivio;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.belvivio.android.factory.PMPaymentParams;
import com.belvivio.android.service.PMError;
import com.belvivio.android.service.PMService;
import com.belvivio.android.service.PaymentData;
import com.belvivio.android.service.ServiceManager;
import com.cyridor.app.payment.gateway.CardResultCallback;
import com.cyridor.app.payment.gateway.GatewayInitCallback;
import com.cyridor.app.payment.gateway.PaymentGateway;
import com.cyridor.app.payment.gateway.PaymentGatewayType;
import com.cyridor.app.payment.gateway.PaymentRequests;
import com.cyridor.app.payment.util.CardTypes;
import com.cyridor.common.cardpay.IdCard;
import com.cyridor.devicetracker.datatypes.PayerRecord;

import factory.PaymillCardFactory;
import listener.PaymillSdkCallback;
import listener.PaymillTokenCallback;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Card gateway backed by the Belvivio SDK; only one token request can be pending at a time, tracked
 * by pendingTokenCallback and pendingPayer.
 */
public class BelvivioGateway implements PaymentGateway {

    /**
     * Gateway id, CSC flag and identification flag are read once from the BELVIVIO entry of
     * PaymentGatewayType; gatewayCode is passed into every processor request built on token
     * success.
     */
    public final static int gatewayCode = PaymentGatewayType.BELVIVIO.getId();
    public static final boolean cscRequired = PaymentGatewayType.BELVIVIO.getRequiresCSC();
    public static final boolean requiresIdentification = PaymentGatewayType.BELVIVIO.getRequiresIdentification();
    /**
     * Stays empty until init takes the SDK set-up branch or setCardTypes replaces it; init adds to
     * whatever set is held, and the HashSet drops repeated types.
     */
    HashSet<CardTypes.CardType> cardTypes = new HashSet<CardTypes.CardType>();
    /**
     * The same fixed environment is handed to ServiceManager.initialize and to every
     * createPaymentWithCallback call.
     */
    private static PMService.ServiceCallback environment = PMService.ServiceCallback.TEST;

    /**
     * Set only when this instance starts the SDK; a later init compares the caller's key against
     * it.
     */
    private String publicKey;
    Context context;
    /**
     * Held only until sdkCallback reports success or error, then cleared so one init gets one
     * answer.
     */
    GatewayInitCallback initCallback;

    CardResultCallback pendingTokenCallback = null;
    PayerRecord pendingPayer = null;
    /**
     * Unlike the other two pending fields, this one is not cleared after a result; the next
     * registerCard overwrites it.
     */
    int pendingCompanyId;


    public BelvivioGateway(Context context) {
        this.context = context;
    }

    @Override
    public HashSet<CardTypes.CardType> getCardTypes() {
        return cardTypes;
    }

    PaymillSdkCallback sdkCallback = new PaymillSdkCallback() {
        @Override
        public void onSdkInitialized(String deviceId) {
            Log.d("Belvivio","Succesfully initialized sdk");
            if (initCallback != null) {
                initCallback.onSuccess(BelvivioGateway.this);
                // The SDK reports every later set-up to this listener too; this init is answered.
                initCallback = null;
            }
        }

        @Override
        public void onSdkError(PMError error) {
            // An SDK error fails a pending init; once initCallback is null it is only logged.
            Log.d("Belvivio",error.getMessage());
            if (initCallback != null) {
                initCallback.onFailure();
                initCallback = null;
            }
        }
    };

    @Override
    public void init(Activity activity, String publicKey, GatewayInitCallback callback) {
        if (!ServiceManager.isInitialized()) {
            if (context != null) {
                //Initialize the Belvivio sdk
                this.publicKey = publicKey;
                initCallback = callback;
                // initCallback is stored before initialize so sdkCallback finds it whenever the
                // SDK reports the outcome.
                ServiceManager.initialize(context, environment, publicKey, null, null);
                ServiceManager.addCardListener(sdkCallback);
                ServiceManager.addTokenListener(tokenCallback);
                cardTypes.add(CardTypes.CardType.Visa);
                cardTypes.add(CardTypes.CardType.MasterCard);
                cardTypes.add(CardTypes.CardType.AmericanExpress);
                cardTypes.add(CardTypes.CardType.Discover);
                cardTypes.add(CardTypes.CardType.JCB);
                cardTypes.add(CardTypes.CardType.DinersClub);
            } else {
                // Without a context the SDK is left untouched and the caller fails at once.
                callback.onFailure();
            }
        } else {
            // it's already initlized, so see if it's already initilaized with the same public key
            if (publicKey.equals(this.publicKey)) {
                callback.onSuccess(this);
            } else {
                callback.onFailure();
            }
        }
    }

    @Override
    public boolean requiresCSC() {
        return cscRequired;
    }

    PaymillTokenCallback tokenCallback = new PaymillTokenCallback() {
        @Override
        public void onTokenCreated(String token) {
            // Ignores tokens that arrive when no registerCard is waiting, for example after the
            // pending request was already answered.
            if (pendingTokenCallback == null)
                return;
            try {
                JSONObject jpayment = PaymentRequests.buildProcessorRequest(pendingPayer, token, gatewayCode, pendingCompanyId);
                pendingTokenCallback.onSuccess(jpayment);
            } catch (JSONException jx) {
               pendingTokenCallback.onFailure(jx);
            } finally {
                // The finally block frees the pending slot after success or JSON failure, so
                // another registerCard can start.
                pendingTokenCallback = null;
                pendingPayer = null;
            }
        }

        @Override
        public void onTokenError(PMError error) {
            // As in onTokenCreated, an error with no pending request is dropped.
            if (pendingTokenCallback == null)
                return;

            Log.d("Belvivio", "http: " + error.getHttpStatusCode() + " bridge: "
                    + error.getBridgeError());            pendingTokenCallback.onFailure(new Exception(""));
            pendingTokenCallback = null;
            pendingPayer = null;
        }
    };

    @Override
    public void registerCard(PayerRecord payer, int companyId, String cardHolderName, String ccNumber, String exp, String csc, ArrayList<IdCard> idCards, CardResultCallback callback) {
        try {
            if (!ServiceManager.isInitialized())
                throw new Exception("Gateway not initailized");

            Calendar c = Calendar.getInstance();
            // exp is read as MM/YY: characters 0–1 are the month, characters 3–4 the year,
            // prefixed with the first two digits of the current year. An exp shorter than five
            // characters or null throws here, and the catch reports it to callback.onFailure.
            String century = Integer.toString(c.get(Calendar.YEAR)).substring(0, 2);
            String year = century + exp.substring(3, 5);
            String mon = exp.substring(0, 2);
            PaymentData.CardInfo card = PaymillCardFactory.createCard(
                    cardHolderName, ccNumber, mon,
                    year, csc);
            // Every token request carries the same payment params: currency EUR and amount 100.
            String currencyCode = "EUR";
            int amount = 100;
            PMPaymentParams billParams = PaymillCardFactory.createPaymentParams(currencyCode, amount, null);
            // The busy check comes after the card is built, so a rejected call leaves the pending
            // callback, payer and company id of the running request untouched.
            if (pendingTokenCallback!=null)
                throw new Exception("Token generate already in progress");
            // These fields must be set before createPaymentWithCallback, because tokenCallback
            // reads them when the SDK answers.
            pendingTokenCallback = callback;
            pendingPayer = payer;
            pendingCompanyId = companyId;
            ServiceManager.createPaymentWithCallback(context, card, billParams, environment, publicKey);
        } catch (Exception ex) {
            callback.onFailure(ex);
        }
    }

    @Override
    public void setCardTypes(HashSet<CardTypes.CardType> cardTypes) {
        // Replaces the whole set; a later successful init adds the default types into this new
        // set.
        this.cardTypes = cardTypes;
    }
}
