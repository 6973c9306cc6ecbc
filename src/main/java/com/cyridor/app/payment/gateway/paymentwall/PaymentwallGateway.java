/*
 * Registers cards with Paymentwall by posting the card fields to its token service and wrapping
 * the returned token in the app's merchant card request. init parses a merchant configuration JSON
 * for the public key and keeps it, because registerCard's success path reads merchant_entity_id
 * from it, so init must succeed before registerCard. The token request runs asynchronously through
 * PaymentwallTokenRequest. The outcome arrives on the CardResultCallback from its onResult or
 * onError.
 */
package com.cyridor.app.payment.gateway.paymentwall;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.cyridor.app.payment.gateway.CardResultCallback;
import com.cyridor.app.payment.gateway.GatewayInitCallback;
import com.cyridor.app.payment.gateway.PaymentGateway;
import com.cyridor.app.payment.gateway.PaymentGatewayType;
import com.cyridor.app.payment.gateway.PaymentRequests;
import com.cyridor.app.payment.util.CardTypes;
import com.cyridor.common.cardpay.IdCard;
import com.cyridor.devicetracker.datatypes.PayerRecord;
import com.cyridor.web.HttpErrorListener;
import com.cyridor.web.JsonCallback;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;

import org.json.JSONException;
import org.json.JSONObject;

public class PaymentwallGateway implements PaymentGateway {

    public static final int gatewayCode = PaymentGatewayType.PAYMENTWALL.getId();
    public static final boolean requiresCsc = PaymentGatewayType.PAYMENTWALL.getRequiresCSC();
    public static final boolean requiresIdentification = PaymentGatewayType.PAYMENTWALL.getRequiresIdentification();

    private JSONObject merchantConfig;
    private String publicKey;
    public HashSet<CardTypes.CardType> cardTypes = new HashSet<CardTypes.CardType>();
    private Context context;
    private PaymentwallTokenRequest tokenRequest;
    private String logTag = this.getClass().getName();

    public PaymentwallGateway(Context context){
    }

    /**
     * Replaces positions 4 through 11 with 'X' and keeps the rest, so "4111111111111111" becomes
     * "4111XXXXXXXX1111"; a number of four or fewer characters comes back unchanged.
     */
    private String maskCardNumber(String cardNumber){
        if(cardNumber == null || cardNumber.length() == 0)
            return "";

        StringBuilder maskedNumber = new StringBuilder(cardNumber);
        int count = 0;
        for(int i = 0; i < maskedNumber.length(); i++){
            if(count > 3 && count < 12)
                maskedNumber.setCharAt(i, 'X');
            count++;
        }
        return maskedNumber.toString();
    }

    @Override
    public HashSet<CardTypes.CardType> getCardTypes() {
        return this.cardTypes;
    }

    @Override
    public void init(Activity activity, String merchantConfigJson, final GatewayInitCallback callback) throws Exception {
        try{
            this.merchantConfig =  new JSONObject(merchantConfigJson);
            // optString does not throw when public_key is absent, so a configuration without it
            // still reaches onSuccess.
            this.publicKey = merchantConfig.optString("public_key");
            this.cardTypes.add(CardTypes.CardType.Visa);
            this.cardTypes.add(CardTypes.CardType.MasterCard);
            this.cardTypes.add(CardTypes.CardType.AmericanExpress);
            callback.onSuccess(this);
        }
        catch(JSONException jsonExp) {
            callback.onFailure();
        }
        // Runs after the callback on both paths, so the context is not yet set while onSuccess or
        // onFailure executes.
        this.context = activity;
    }

    @Override
    public void registerCard(final PayerRecord passenger, final int companyId, String name, final String number, String expiry, String cvc, ArrayList<IdCard> idCards, final CardResultCallback callback) {
        HashMap<String, String> params = new HashMap<String, String>();

        String expMonth = null,
                expYear = null;
        // For "08/27" the month is "08" and the year the current year's first two digits plus
        // "27"; any other length leaves both values null in the posted map.
        if (expiry != null && expiry.length() == 5){
            Calendar calendar = Calendar.getInstance();
            expYear = Integer.toString(calendar.get(Calendar.YEAR)).substring(0, 2) + expiry.substring(3, 5);
            expMonth = expiry.substring(0, 2);
        }

        // These keys, including the bracketed card fields, become the form field names
        // PaymentwallTokenRequest posts.
        params.put("public_key", this.publicKey);
        params.put("card[number]", number);
        params.put("card[exp_month]", expMonth);
        params.put("card[exp_year]", expYear);
        params.put("card[cvv]", cvc);

        // Copies the posted fields but the card number and security code, and adds the masked
        // number and company id. This map travels only as callback data and is not posted.
        HashMap<String, String> extraParams = new HashMap<String, String>(params);
        extraParams.remove("card[number]");
        extraParams.remove("card[cvv]");
        extraParams.put("number", this.maskCardNumber(number));
        extraParams.put("company_id", Integer.toString(companyId));

        // A failed request is reported to the callback by onError below alone.
        new PaymentwallTokenRequest(new HttpErrorListener(){
            @Override
            public void onError(int errorCode){
            }

            @Override
            public void onStatus(int errorCode){}
        }).requestToken(params, new JsonCallback()
        {
            @Override
            public void onResult(String tag, Object callbackData, JSONObject jo)
            {
                JSONObject jsonObj = null;

                try{
                    // Success needs card.type and token in the reply and merchant_entity_id in the
                    // stored configuration; any of them missing ends in onFailure, and the return
                    // keeps onSuccess from also running.
                    JSONObject card = jo.getJSONObject("card");
                    String cardType = card.getString("type");
                    jsonObj = PaymentRequests.buildMerchantCardRequest(passenger, Integer.toString(companyId), jo.getString("token"), merchantConfig.getString("merchant_entity_id"), publicKey, cardType, null, gatewayCode);
                }
                catch(JSONException ex){
                    callback.onFailure(new Exception("Unable to deserialize returned JSON"));
                    return;
                }
                callback.onSuccess(jsonObj);
            }

            @Override
            public int onError(String paramString, Object callbackData, int errorCode)
            {
                // Transport failures, unparsable bodies and non-201 statuses all arrive here; the
                // code returned is the one received.
                Log.e(logTag, "Card registration error: " + Integer.toString(errorCode));
                callback.onFailure(new Exception("Unable to tokenize"));
                return errorCode;
            }
        },
        extraParams
        );
    }

    @Override
    public boolean requiresCSC() {
        return requiresCsc;
    }

    @Override
    public void setCardTypes(HashSet<CardTypes.CardType> cardTypes) {}
}
