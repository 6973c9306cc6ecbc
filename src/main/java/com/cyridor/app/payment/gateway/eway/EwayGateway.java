/*
 * Encrypts card data on the device with an RSA public key and passes the result on as the app's
 * card request, with no network call here. init configures the RsaEncryptor from the given key and
 * fills the supported card set. registerCard needs that encryptor, so init or configure must run
 * first. Both methods call back synchronously before returning.
 */
package com.cyridor.app.payment.gateway.eway;

import android.app.Activity;
import android.content.Context;

import com.cyridor.app.payment.gateway.CardResultCallback;
import com.cyridor.app.payment.gateway.GatewayInitCallback;
import com.cyridor.app.payment.gateway.PaymentGateway;
import com.cyridor.app.payment.gateway.PaymentGatewayType;
import com.cyridor.app.payment.gateway.PaymentRequests;
import com.cyridor.app.payment.util.CardTypes;
import com.cyridor.common.cardpay.IdCard;
import com.cyridor.devicetracker.datatypes.PayerRecord;

import java.util.ArrayList;
import java.util.HashSet;

import org.json.JSONException;
import org.json.JSONObject;

public class EwayGateway implements PaymentGateway {

    public static final boolean requiresIdentification = PaymentGatewayType.EWAY.getRequiresIdentification();
    public static final int gatewayCode = PaymentGatewayType.EWAY.getId();
    public static final boolean requiresCsc = PaymentGatewayType.EWAY.getRequiresCSC();
    HashSet<CardTypes.CardType> cardTypes = new HashSet<CardTypes.CardType>();

    Context context;
    private RsaEncryptor encryptor;
    private String publicKey = "pubkey";
    private String testMode = "";

    public EwayGateway(Context context){
        super();
        this.context = context;
    }

    /**
     * Replaces the key and builds a new encryptor on every call; the sandbox flag is stored as
     * text in testMode.
     */
    public void configure(String key, boolean sandbox) {
        this.publicKey = key;
        this.testMode = sandbox ? "true": "false";
        encryptor = new RsaEncryptor(key);
    }

    @Override
    public HashSet<CardTypes.CardType> getCardTypes() {
        return cardTypes;
    }

    @Override
    public void init(Activity activity, String publicKey, GatewayInitCallback callback){
        // init always configures with sandbox off; a later configure call can change that.
        this.configure(publicKey, false);
        cardTypes.add(CardTypes.CardType.Visa);
        cardTypes.add(CardTypes.CardType.MasterCard);
        cardTypes.add(CardTypes.CardType.AmericanExpress);
        cardTypes.add(CardTypes.CardType.Discover);
        cardTypes.add(CardTypes.CardType.JCB);
        cardTypes.add(CardTypes.CardType.DinersClub);
        callback.onSuccess(this);
    }

    @Override
    public void registerCard(final PayerRecord payer, final int companyId, String name, final String cardNumber, String expiry, String cvc, ArrayList<IdCard> idCards, final CardResultCallback cardResultCallback) {
        try {
            // The card number and security code are each encrypted and tagged with the "eCrypted:"
            // prefix, while the card type is derived from the plain number before it leaves this
            // method. Only a JSONException from the request builder becomes onFailure.
            JSONObject json = PaymentRequests.buildCardRequest(payer, companyId, name, "eCrypted:" + encryptor.encrypt(cardNumber), expiry, "eCrypted:" + encryptor.encrypt(cvc), CardTypes.CardType.fromNumber(cardNumber, cardTypes).name(), gatewayCode);
            cardResultCallback.onSuccess(json);
        }
        catch (JSONException e){
            cardResultCallback.onFailure(e);
        }
    }

    @Override
    public boolean requiresCSC() {
        return requiresCsc;
    }

    @Override
    public void setCardTypes(HashSet<CardTypes.CardType> cardTypes){
        this.cardTypes = cardTypes;
    }

}
