/*
 * The contract every gateway meets, so GatewayManager can create, initialise, cache and register
 * cards through any of them the same way.
 */
package com.cyridor.app.payment.gateway;

import android.app.Activity;

import com.cyridor.app.payment.util.CardTypes.CardType;
import com.cyridor.common.cardpay.IdCard;
import com.cyridor.devicetracker.datatypes.PayerRecord;

import java.util.ArrayList;
import java.util.HashSet;

public interface PaymentGateway {

    /**
     * Must finish through the callback before registerCard is called.
     */
    void init(Activity activity, String publishableKey, GatewayInitCallback callback) throws Exception;

    /**
     * The result comes through the callback as a JSON payload or an exception.
     */
    void registerCard(PayerRecord userInfo, int companyId, String cardHolder, String cardNumber, String cardExpiry, String cvc, ArrayList<IdCard> idCards, CardResultCallback callback);

    HashSet<CardType> getCardTypes();

    void setCardTypes(HashSet<CardType> cardTypes);

    boolean requiresCSC();
}
