package com.cyridor.app.payment.gateway.util;

import com.cyridor.app.managers.GatewayManager;
import com.cyridor.app.payment.gateway.GatewayInitCallback;
import com.cyridor.app.payment.gateway.PaymentGateway;
import com.cyridor.common.cardpay.IdCard;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import paymentdata.CardInfo;

/**
 * Registers a card with the gateway of one type id for one account: it has the GatewayManager
 * create and initialise the gateway, then register the card with it.
 */
public class PaymentGatewayClient {

    private final int gatewayId;
    private final int accountId;
    private final GatewayManager gatewayManager;

    public PaymentGatewayClient(int gatewayId, int accountId, GatewayManager gatewayManager) {
        this.gatewayId = gatewayId;
        this.accountId = accountId;
        this.gatewayManager = gatewayManager;
    }

    /**
     * groupInfo is JSON text whose "id_cards" lists the cardholder's identification cards
     * ({"type", "number"}); it may be null or empty. Every failure, an id without a gateway
     * included, reaches the callback as "0xffffffff".
     */
    public void register(final CardInfo card, final GatewayManager.RegisterCallback callback, String apiKey, String groupInfo) {
        try {
            // This is parsed first, so malformed groupInfo fails before any gateway is created.
            final ArrayList<IdCard> idCards = readIdCards(groupInfo);
            gatewayManager.getGateway(gatewayId, apiKey, new GatewayInitCallback() {
                @Override
                public void onSuccess(PaymentGateway paymentGateway) {
                    // This catch only sees what registerCard throws before it returns.
                    try {
                        gatewayManager.registerCard(paymentGateway, accountId, card.cardholder, card.number, card.expiry, card.csc, idCards, callback);
                    } catch (Exception e) {
                        callback.onError("0xffffffff");
                    }
                }

                @Override
                public void onFailure() {
                    callback.onError("0xffffffff");
                }
            });
        } catch (Exception e) {
            // This also catches anything getGateway throws before it returns.
            callback.onError("0xffffffff");
        }
    }

    private static ArrayList<IdCard> readIdCards(String groupInfo) throws JSONException {
        if (groupInfo == null || groupInfo.length() == 0) {
            // This returns null, not an empty list, when there is nothing, so gateways then get
            // null idCards.
            return null;
        }
        JSONArray jIdCards = new JSONObject(groupInfo).optJSONArray("id_cards");
        if (jIdCards == null) {
            return null;
        }
        ArrayList<IdCard> idCards = new ArrayList<>();
        for (int i = 0; i < jIdCards.length(); i++) {
            JSONObject jIdCard = jIdCards.getJSONObject(i);
            // getString throws on a missing field, so one bad entry fails the whole registration.
            idCards.add(new IdCard(jIdCard.getString("type"), jIdCard.getString("number")));
        }
        return idCards;
    }
}
