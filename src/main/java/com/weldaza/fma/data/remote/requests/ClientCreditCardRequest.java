package com.weldaza.fma.data.remote.requests;

import com.android.volley.Response;
import com.mindbodyonline.android.api.sales.model.payments.PaymentMethod;
import com.weldaza.fma.model.Client;
import com.weldaza.fma.model.ClientCreditCard;

import java.util.Map;

import sdk.common.api.sales.SalesServer;

/**
 * Uploads the client's card to the client's record (params name the parts of the record sent). The answer says whether the upload was a
 * success; once cancelled, no answer is delivered.
 */
public class ClientCreditCardRequest {
    private final Client client;
    private final Response.ErrorListener errorListener;
    private final Response.Listener<Response<PaymentMethod>> listener;
    private boolean cancelled;

    public ClientCreditCardRequest(Client client, Map<String, String> params, Response.ErrorListener errorListener,
                                   Response.Listener<Response<PaymentMethod>> listener) {
        this.client = client;
        this.errorListener = errorListener;
        this.listener = listener;
    }

    public void execute() {
        ClientCreditCard card = client.getClientCreditCard();
        SalesServer.get().addClientCard(client.getId(), card.getLastFour(), card.getExpMonth(), card.getExpYear(),
                response -> {
                    if (!cancelled) {
                        listener.onResponse(response);
                    }
                },
                error -> {
                    if (!cancelled) {
                        errorListener.onErrorResponse(error);
                    }
                });
    }

    public void cancel() {
        cancelled = true;
    }
}
