/*
 * Reports whether a gateway finished init and is ready to use.
 */
package com.cyridor.app.payment.gateway;

public interface GatewayInitCallback {

    void onSuccess(PaymentGateway paymentGateway);

    void onFailure();
}
