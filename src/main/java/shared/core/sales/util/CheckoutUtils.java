/*
 * Static helpers over a Cart and lists of PaymentMethod that screens use to check and finish a
 * checkout. Payment types are matched as the strings "CreditCard", "GiftCard" and "AccountCredit",
 * often through filterByType. getPaymentStatus and hasValidPayments both compare getAppliedTotal
 * with the cart total. applyAccountCredit and applyGiftCards hand balances to a CartSnapshot
 * through applyBalance, and submitCart sends the final payments to SalesServer.
 */
package shared.core.sales.util;

import android.content.Context;
import android.graphics.drawable.Drawable;

import androidx.annotation.PluralsRes;
import androidx.annotation.StringRes;
import androidx.core.content.ContextCompat;

import com.android.volley.ServerError;
import com.mindbodyonline.android.api.sales.model.payments.PaymentConfiguration;
import com.mindbodyonline.android.api.sales.model.payments.PaymentMethod;
import com.mindbodyonline.android.api.sales.model.pos.cart.Cart;
import com.mindbodyonline.android.api.sales.model.pos.cart.CartDiscountItem;
import com.mindbodyonline.android.api.sales.model.pos.cart.CartPayment;
import com.mindbodyonline.android.api.sales.model.pos.packages.CartPackage;
import com.mindbodyonline.domain.pos.util.CartItemUtil;
import com.weldaza.carousel.R;
import com.weldaza.fma.util.CartSnapshot;
import com.weldaza.fma.views.CartCheckoutCallback;

import java.math.BigDecimal;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import sdk.common.api.sales.SalesServer;

/**
 * The checkout's rules: what a cart still needs before it can be bought, what is applied to it,
 * and how balances are applied to a snapshot.
 */
public final class CheckoutUtils {
    private CheckoutUtils() {
    }

    public static NumberFormat getCurrencyFormat() {
        // Returns a new format on each call, in the default locale at that moment.
        return NumberFormat.getCurrencyInstance(Locale.getDefault());
    }

    /** The cart's contract, or null. */
    public static CartPackage getCartPackage(Cart cart) {
        return cart.getCartPackage();
    }

    /** The payments must not add up to more than the total. */
    public static boolean hasValidPayments(Cart cart) {
        // A null type with exclude true counts every payment, so payments of 50 against a total of
        // 50 pass and 50.01 fails.
        return getAppliedTotal(cart, null, true).compareTo(cart.getTotals().getTotal()) <= 0;
    }

    /** The message for a cart request that the server refused, or 0 when there is none. */
    @StringRes
    public static int getErrorMessage(Exception e) {
        // Only a ServerError that carries a response with status 404 maps to the promo code
        // message; network errors and other statuses give 0.
        boolean notFound = e instanceof ServerError && ((ServerError) e).networkResponse != null
                && ((ServerError) e).networkResponse.statusCode == 404;
        return notFound ? R.string.error_invalid_promo_code : 0;
    }

    public static PaymentMethod getAppliedAccountCredit(List<PaymentMethod> appliedPayments) {
        List<PaymentMethod> credit = filterByType(appliedPayments, "AccountCredit");
        // Only the first account credit in list order is returned.
        return credit.isEmpty() ? null : credit.get(0);
    }

    public static List<PaymentMethod> getAppliedGiftCards(List<PaymentMethod> appliedPayments) {
        return filterByType(appliedPayments, "GiftCard");
    }

    /** The sum of the cart's payments of the type, or, with exclude, of every other type. */
    public static BigDecimal getAppliedTotal(Cart cart, String type, boolean exclude) {
        BigDecimal sum = BigDecimal.ZERO;
        for (CartPayment payment : cart.getPayments()) {
            // A payment counts when the type match differs from exclude. With "GiftCard" and
            // exclude false, only gift cards add up; with exclude true, every other type does. A
            // null type never matches, so with exclude true every payment counts.
            if (payment.getPaymentMethod().getType().equals(type) != exclude) {
                sum = sum.add(payment.getAmount());
            }
        }
        return sum;
    }

    public static boolean isNonConsumerGiftCard(PaymentMethod paymentMethod) {
        return "GiftCard".equals(paymentMethod.getType()) && !paymentMethod.isConsumerMode();
    }

    public static boolean needsContractPaymentMethod(Cart cart) {
        // True only for a cart whose contract has no payment method yet; a cart without a contract
        // never needs one.
        return cart.getCartPackage() != null && cart.getCartPackage().getContractPaymentMethod() == null;
    }

    /** The plural message, counted by the cards chosen. */
    public static String getPaymentErrorMessage(Context context, CartSnapshot snapshot, @PluralsRes int pluralsRes) {
        // The card count serves as both the plural quantity and the format argument: two chosen
        // cards pick the plural form and fill in 2.
        int cards = filterByType(snapshot.getSelectedPaymentMethods(), "CreditCard").size();
        return context.getResources().getQuantityString(pluralsRes, cards, cards);
    }

    /** The cart's first discount item, or null. */
    public static CartDiscountItem getPromoCodeItem(Cart cart) {
        return cart.getDiscountItems().length == 0 ? null : cart.getDiscountItems()[0];
    }

    public static BigDecimal getTotalBalance(List<PaymentMethod> paymentMethods, String type) {
        BigDecimal sum = BigDecimal.ZERO;
        // Sums the balances of the matching type only; with no match the result is
        // BigDecimal.ZERO.
        for (PaymentMethod paymentMethod : filterByType(paymentMethods, type)) {
            sum = sum.add(paymentMethod.getBalance());
        }
        return sum;
    }

    public static PaymentMethod findAccountCredit(List<PaymentMethod> paymentMethods) {
        return getAppliedAccountCredit(paymentMethods);
    }

    public static List<PaymentMethod> filterByType(List<PaymentMethod> paymentMethods, String type) {
        List<PaymentMethod> result = new ArrayList<>();
        // Keeps the input order and collects into a new list, leaving the input list as it was.
        for (PaymentMethod paymentMethod : paymentMethods) {
            if (type.equals(paymentMethod.getType())) {
                result.add(paymentMethod);
            }
        }
        return result;
    }

    public static Drawable getCardIcon(String brand, Context context) {
        int icon;
        // Brands match exactly and case-sensitively; anything else, including "", gets the generic
        // icon. A switch on a null string throws, so pass getCardBrand's result rather than a raw
        // card type.
        switch (brand) {
            case "Visa":
                icon = R.drawable.ic_card_visa;
                break;
            case "MasterCard":
                icon = R.drawable.ic_card_mastercard;
                break;
            case "AmericanExpress":
                icon = R.drawable.ic_card_amex;
                break;
            default:
                icon = R.drawable.ic_card_generic;
                break;
        }
        return ContextCompat.getDrawable(context, icon);
    }

    public static String getCardBrand(PaymentMethod paymentMethod) {
        // A null card type becomes "" here.
        return paymentMethod.getCardType() == null ? "" : paymentMethod.getCardType();
    }

    @StringRes
    public static int getTodaysTotalMessage(Cart cart) {
        CartPackage cartPackage = getCartPackage(cart);
        // The contract message is chosen only when the cart has a contract and also one-time
        // items; any other cart gets the plain message.
        return cartPackage != null && CartItemUtil.hasOneTimeItems(cart, cartPackage)
                ? R.string.todays_total_contract_message : R.string.todays_total_message;
    }

    /**
     * 0 when the cart can be bought, 1 when more than one card pays, 6 when the contract has no
     * card, 4 when the payments do not make up the total.
     */
    public static int getPaymentStatus(Cart cart) {
        // Checks run in a fixed order and the first hit wins: two credit card payments give 1 even
        // when a contract also lacks a card. With at most one card and the contract's card set,
        // payments of 40 against a total of 50 give 4, while 50 or 60 give 0, since only a
        // shortfall is reported.
        int cards = 0;
        for (CartPayment payment : cart.getPayments()) {
            cards += payment.getPaymentMethod().isCreditCard() ? 1 : 0;
        }
        if (cards > 1) {
            return 1;
        }
        if (needsContractPaymentMethod(cart)) {
            return 6;
        }
        return getAppliedTotal(cart, null, true).compareTo(cart.getTotals().getTotal()) < 0 ? 4 : 0;
    }

    /** The method with that unique identifier, among the client's or else the configuration's. */
    public static PaymentMethod findPaymentMethod(PaymentConfiguration configuration, List<PaymentMethod> paymentMethods,
                                                  String uniqueIdentifier) {
        // The client's methods come first and the configuration's follow, so on a shared
        // identifier the client's method is returned. With a null configuration only the client's
        // methods are searched.
        List<PaymentMethod> all = new ArrayList<>(paymentMethods);
        if (configuration != null) {
            all.addAll(configuration.getPaymentMethods());
        }
        for (PaymentMethod paymentMethod : all) {
            if (paymentMethod.getUniqueIdentifier().equals(uniqueIdentifier)) {
                return paymentMethod;
            }
        }
        return null;
    }

    public static void applyAccountCredit(List<PaymentMethod> paymentMethods, CartSnapshot snapshot) {
        PaymentMethod accountCredit = findAccountCredit(paymentMethods);
        if (accountCredit != null) {
            applyBalance(accountCredit, snapshot);
        }
    }

    public static void applyGiftCards(List<PaymentMethod> paymentMethods, CartSnapshot snapshot) {
        // Gift cards are applied in list order, so earlier cards take what remains first.
        for (PaymentMethod giftCard : filterByType(paymentMethods, "GiftCard")) {
            applyBalance(giftCard, snapshot);
        }
    }

    /** Sends the payments to the cart; the callback hears the answer. */
    public static void submitCart(Cart cart, List<CartPayment> payments, int siteId, CartCheckoutCallback callback) {
        // The one callback acts as both the success and the error listener, so an accepted cart
        // triggers a reload and a failure goes to onVolleyError.
        SalesServer.get().updatePayments(siteId, cart, payments, callback, callback);
    }

    /** Pays as much of what is left as the balance holds. */
    private static void applyBalance(PaymentMethod paymentMethod, CartSnapshot snapshot) {
        // The method's amount is set to zero before getRemaining is read, then set to its balance
        // capped by what remains and floored at zero. Balance 30 with remaining 50 gives 30,
        // balance 80 with remaining 50 gives 50, and a negative remaining gives 0.
        snapshot.applyPayment(paymentMethod, BigDecimal.ZERO);
        snapshot.applyPayment(paymentMethod, paymentMethod.getBalance().min(snapshot.getRemaining()).max(BigDecimal.ZERO));
    }
}
