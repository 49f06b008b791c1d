// Stand-in for the maker's SDK (not served by any registry): the studio's stored payment methods,
// asked of the sales server stand-in.
package sdk.common.api.sales.payments;

import com.android.volley.Response;
import com.mindbodyonline.android.api.sales.model.payments.PaymentMethod;
import com.mindbodyonline.android.api.sales.model.pos.ConnectCreditCardPaymentAddRequest;

import java.util.List;

import sdk.common.api.sales.SalesServer;

public final class PaymentMethodService {
    private PaymentMethodService() {
    }

    public static void getPaymentMethods(int studioId, Response.Listener<List<PaymentMethod>> listener,
                                         Response.ErrorListener errorListener) {
        SalesServer.get().getPaymentMethods(studioId, listener, errorListener);
    }

    public static void addPaymentMethod(int studioId, ConnectCreditCardPaymentAddRequest request,
                                        Response.Listener<PaymentMethod> listener, Response.ErrorListener errorListener) {
        SalesServer.get().addPaymentMethod(studioId, request, listener, errorListener);
    }
}
