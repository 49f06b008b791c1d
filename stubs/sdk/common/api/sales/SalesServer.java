// Stand-in for the maker's sales server, which no registry serves and this machine cannot reach.
// It keeps in memory the signed-in client's cart, stored cards, account credit, redeemed gift
// cards, the promo codes, a small catalog and the countries with their provinces, all read from
// sales-server.json beside this file, and computes the cart's subtotal, discount, tax and total
// itself. Like a server it answers later, on the main thread, through Volley's listeners, and
// hands out copies, never its own objects.
package sdk.common.api.sales;

import android.os.Handler;
import android.os.Looper;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.mindbodyonline.android.api.sales.model.payments.PaymentConfiguration;
import com.mindbodyonline.android.api.sales.model.payments.PaymentMethod;
import com.mindbodyonline.android.api.sales.model.pos.ConnectCreditCardPaymentAddRequest;
import com.mindbodyonline.android.api.sales.model.pos.cart.Cart;
import com.mindbodyonline.android.api.sales.model.pos.cart.CartDiscountItem;
import com.mindbodyonline.android.api.sales.model.pos.cart.CartItem;
import com.mindbodyonline.android.api.sales.model.pos.cart.CartItemDiscount;
import com.mindbodyonline.android.api.sales.model.pos.cart.CartPayment;
import com.mindbodyonline.android.api.sales.model.pos.catalog.CatalogItem;
import com.mindbodyonline.android.api.sales.model.pos.packages.CartPackage;
import com.mindbodyonline.android.api.sales.model.pos.packages.CatalogPackage;
import com.mindbodyonline.domain.WorldRegionCountry;
import com.mindbodyonline.domain.WorldRegionProvince;

import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import sdk.common.api.sales.payments.cards.CreditCardValidator;
import sdk.common.data.app.SignIn;
import sdk.common.data.app.services.regions.RegionService;

public final class SalesServer {
    private static final Long PROMO_DISCOUNT_ID = 1L;
    private static final Gson GSON = new Gson();
    private static SalesServer instance;

    public final Data data;
    public final List<Cart> sales = new ArrayList<>();
    private final List<PaymentMethod> redeemedGiftCards = new ArrayList<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private Cart cart;
    private String promoCode;
    private long nextId = 1000;

    /** What sales-server.json holds. */
    public static class Data {
        public SignIn signIn;
        public List<Long> clients;
        public BigDecimal taxRate;
        public String[] acceptedCards;
        public List<PaymentMethod> cards;
        public PaymentMethod accountCredit;
        public Map<String, PaymentMethod> giftCards;
        public Map<String, BigDecimal> promoCodes;
        public Catalog catalog;
        public CatalogItem contractFee;
        public List<WorldRegionCountry> countries;
        public Map<String, List<WorldRegionProvince>> provinces;
    }

    public static class Catalog {
        public List<CatalogItem> products;
        public List<CatalogItem> services;
        public List<CatalogPackage> packages;
    }

    private SalesServer() {
        data = GSON.fromJson(new InputStreamReader(SalesServer.class.getResourceAsStream("sales-server.json"),
                StandardCharsets.UTF_8), Data.class);
    }

    public static synchronized SalesServer get() {
        if (instance == null) {
            instance = new SalesServer();
        }
        return instance;
    }

    /** Starts again from the data file, and drops the SDK's caches, as a new process would. */
    public static synchronized void reset() {
        instance = null;
        RegionService.reset();
    }

    public void getCatalog(Response.Listener<Catalog> listener) {
        reply(listener, copy(data.catalog));
    }

    public void getCountries(Response.Listener<List<WorldRegionCountry>> listener, Response.ErrorListener errorListener) {
        reply(listener, copyList(data.countries, WorldRegionCountry.class));
    }

    public void getProvinces(String countryCode, Response.Listener<List<WorldRegionProvince>> listener,
                             Response.ErrorListener errorListener) {
        List<WorldRegionProvince> provinces = data.provinces.get(countryCode);
        reply(listener, copyList(provinces == null ? Collections.emptyList() : provinces, WorldRegionProvince.class));
    }

    public void getPaymentConfiguration(int studioId, Response.Listener<PaymentConfiguration> listener,
                                        Response.ErrorListener errorListener) {
        if (studioId != data.signIn.getStudioID()) {
            fail(errorListener, 404);
            return;
        }
        List<PaymentMethod> methods = new ArrayList<>(data.cards);
        methods.add(data.accountCredit);
        methods.addAll(redeemedGiftCards);
        reply(listener, new PaymentConfiguration(data.acceptedCards.clone(), copyList(methods, PaymentMethod.class)));
    }

    public void getPaymentMethods(int studioId, Response.Listener<List<PaymentMethod>> listener,
                                  Response.ErrorListener errorListener) {
        if (studioId != data.signIn.getStudioID()) {
            fail(errorListener, 404);
            return;
        }
        reply(listener, copyList(data.cards, PaymentMethod.class));
    }

    /** Stores a card unless it is only kept for this purchase; refuses a number that is not valid. */
    public void addPaymentMethod(int studioId, ConnectCreditCardPaymentAddRequest request,
                                 Response.Listener<PaymentMethod> listener, Response.ErrorListener errorListener) {
        PaymentMethod card = newCard(request.getCardNumber(), request.getExpirationMonth(),
                String.valueOf(request.getExpirationYear()));
        if (studioId != data.signIn.getStudioID() || card == null) {
            fail(errorListener, 400);
            return;
        }
        if (!request.isTemporarilyStore()) {
            data.cards.add(card);
        }
        reply(listener, copy(card));
    }

    /**
     * Adds a card to a client's record. A client that the server does not know gets an answer
     * that is not a success; an invalid number fails.
     */
    public void addClientCard(long clientId, String cardNumber, String expMonth, String expYear,
                              Response.Listener<Response<PaymentMethod>> listener, Response.ErrorListener errorListener) {
        if (!data.clients.contains(clientId)) {
            reply(listener, Response.error(new VolleyError("Unknown client " + clientId)));
            return;
        }
        PaymentMethod card = newCard(cardNumber, Integer.parseInt(expMonth), expYear);
        if (card == null) {
            fail(errorListener, 400);
            return;
        }
        data.cards.add(card);
        reply(listener, Response.success(copy(card), null));
    }

    public void redeemGiftCard(String number, Response.Listener<PaymentMethod> listener,
                               Response.ErrorListener errorListener) {
        PaymentMethod giftCard = data.giftCards.get(number);
        if (giftCard == null) {
            fail(errorListener, 404);
            return;
        }
        if (!redeemedGiftCards.contains(giftCard)) {
            redeemedGiftCards.add(giftCard);
        }
        reply(listener, copy(giftCard));
    }

    /** A new cart with one service, one product or the items of one package (plus the fee of a contract). */
    public void createCart(CatalogItem service, Long productId, CatalogPackage catalogPackage,
                           Response.Listener<Cart> listener, Response.ErrorListener errorListener) {
        List<CartItem> items = new ArrayList<>();
        CartPackage cartPackage = null;
        for (CatalogItem item : data.catalog.services) {
            if (service != null && item.getId() == service.getId()) {
                items.add(new CartItem(item));
            }
        }
        for (CatalogItem item : data.catalog.products) {
            if (service == null && productId != null && item.getId() == productId) {
                items.add(new CartItem(item));
            }
        }
        for (CatalogPackage known : data.catalog.packages) {
            if (service == null && productId == null && catalogPackage != null && known.getId() == catalogPackage.getId()) {
                BigDecimal price = BigDecimal.ZERO;
                for (CatalogItem item : known.getItems()) {
                    items.add(new CartItem(item));
                    price = price.add(item.getPrice());
                }
                if (known.getContractTemplate() != null) {
                    cartPackage = new CartPackage(known, price);
                    items.add(new CartItem(data.contractFee));
                }
            }
        }
        if (items.isEmpty()) {
            fail(errorListener, 404);
            return;
        }
        cart = new Cart();
        cart.setItems(items.toArray(new CartItem[0]));
        cart.setCartPackage(cartPackage);
        promoCode = null;
        computeTotals();
        reply(listener, copy(cart));
    }

    public void getCart(Response.Listener<Cart> listener, Response.ErrorListener errorListener) {
        if (cart == null) {
            fail(errorListener, 404);
            return;
        }
        reply(listener, copy(cart));
    }

    public void applyPromoCode(String code, Response.Listener<Cart> listener, Response.ErrorListener errorListener) {
        if (cart == null || !data.promoCodes.containsKey(code.trim().toUpperCase())) {
            fail(errorListener, 404);
            return;
        }
        promoCode = code.trim().toUpperCase();
        computeTotals();
        reply(listener, copy(cart));
    }

    public void removePromoCode(Long discountItemId, Response.Listener<Cart> listener, Response.ErrorListener errorListener) {
        if (cart == null || promoCode == null || !PROMO_DISCOUNT_ID.equals(discountItemId)) {
            fail(errorListener, 404);
            return;
        }
        promoCode = null;
        computeTotals();
        reply(listener, copy(cart));
    }

    /**
     * Replaces the cart's payments, and takes the contract's card from the client's cart. Refuses
     * another site, a negative amount, more than a balance holds, an unknown balance, or more
     * than the total.
     */
    public void updatePayments(int siteId, Cart clientCart, List<CartPayment> payments,
                               Response.Listener<Cart> listener, Response.ErrorListener errorListener) {
        if (cart == null || !String.valueOf(siteId).equals(data.signIn.getSiteid())) {
            fail(errorListener, 404);
            return;
        }
        BigDecimal sum = BigDecimal.ZERO;
        for (CartPayment payment : payments) {
            PaymentMethod method = payment.getPaymentMethod();
            PaymentMethod balance = findBalance(method);
            boolean overBalance = !method.isCreditCard()
                    && (balance == null || payment.getAmount().compareTo(balance.getBalance()) > 0);
            if (payment.getAmount().signum() < 0 || overBalance) {
                fail(errorListener, 400);
                return;
            }
            sum = sum.add(payment.getAmount());
        }
        if (sum.compareTo(cart.getTotals().getTotal()) > 0) {
            fail(errorListener, 400);
            return;
        }
        cart.setPayments(copyList(payments, CartPayment.class).toArray(new CartPayment[0]));
        CartPackage clientPackage = clientCart.getCartPackage();
        if (cart.getCartPackage() != null && clientPackage != null && clientPackage.getContractPaymentMethod() != null) {
            cart.getCartPackage().setContractPaymentMethod(copy(clientPackage.getContractPaymentMethod()));
        }
        reply(listener, copy(cart));
    }

    /** Sets the card that pays the contract in the cart. */
    public void purchaseContract(CartPackage cartPackage, Response.Listener<Cart> listener,
                                 Response.ErrorListener errorListener) {
        PaymentMethod card = cartPackage.getContractPaymentMethod();
        if (cart == null || cart.getCartPackage() == null || card == null || !card.isCreditCard()) {
            fail(errorListener, 400);
            return;
        }
        cart.getCartPackage().setContractPaymentMethod(copy(card));
        reply(listener, copy(cart));
    }

    /**
     * Records the sale and empties the cart. Refuses (402) payments that do not make up the total,
     * an expired card, or a contract without its card; takes what was paid off the balances.
     */
    public void checkout(Response.Listener<Cart> listener, Response.ErrorListener errorListener) {
        if (cart == null) {
            fail(errorListener, 404);
            return;
        }
        BigDecimal sum = BigDecimal.ZERO;
        Calendar now = Calendar.getInstance();
        int thisMonth = now.get(Calendar.YEAR) * 12 + now.get(Calendar.MONTH) + 1;
        boolean expired = false;
        for (CartPayment payment : cart.getPayments()) {
            sum = sum.add(payment.getAmount());
            PaymentMethod method = payment.getPaymentMethod();
            expired |= method.isCreditCard()
                    && Integer.parseInt(method.getExpirationYear()) * 12 + method.getExpirationMonth() < thisMonth;
        }
        boolean contractWithoutCard = cart.getCartPackage() != null && cart.getCartPackage().getContractPaymentMethod() == null;
        if (sum.compareTo(cart.getTotals().getTotal()) != 0 || expired || contractWithoutCard) {
            fail(errorListener, 402);
            return;
        }
        for (CartPayment payment : cart.getPayments()) {
            PaymentMethod balance = findBalance(payment.getPaymentMethod());
            if (balance != null) {
                balance.setBalance(balance.getBalance().subtract(payment.getAmount()));
            }
        }
        sales.add(cart);
        Cart sale = cart;
        cart = null;
        reply(listener, copy(sale));
    }

    private PaymentMethod newCard(String number, int month, String year) {
        String type = CreditCardValidator.getCardType(number, false);
        if (type == null || !CreditCardValidator.isValid(number)) {
            return null;
        }
        return new PaymentMethod(nextId++, "CreditCard", type, number.substring(number.length() - 4), month, year);
    }

    private PaymentMethod findBalance(PaymentMethod method) {
        List<PaymentMethod> balances = new ArrayList<>(redeemedGiftCards);
        balances.add(data.accountCredit);
        for (PaymentMethod balance : balances) {
            if (balance.getUniqueIdentifier().equals(method.getUniqueIdentifier())) {
                return balance;
            }
        }
        return null;
    }

    /** Promo percentage off each item, then tax on what is left. */
    private void computeTotals() {
        BigDecimal percent = promoCode == null ? null : data.promoCodes.get(promoCode);
        BigDecimal sub = BigDecimal.ZERO;
        BigDecimal discount = BigDecimal.ZERO;
        for (CartItem item : cart.getItems()) {
            BigDecimal price = item.getItem().getPrice();
            sub = sub.add(price);
            if (percent != null) {
                BigDecimal amount = price.multiply(percent).divide(BigDecimal.valueOf(100), 2, RoundingMode.HALF_UP);
                item.getPricing().setDiscounts(new CartItemDiscount[] {new CartItemDiscount(PROMO_DISCOUNT_ID, amount)});
                discount = discount.add(amount);
            } else {
                item.getPricing().setDiscounts(new CartItemDiscount[0]);
            }
        }
        BigDecimal tax = sub.subtract(discount).multiply(data.taxRate).setScale(2, RoundingMode.HALF_UP);
        cart.setTotals(new Cart.Totals(sub, tax, discount, sub.subtract(discount).add(tax)));
        cart.setDiscountItems(percent == null ? new CartDiscountItem[0]
                : new CartDiscountItem[] {new CartDiscountItem(PROMO_DISCOUNT_ID, promoCode)});
    }

    private <T> void reply(Response.Listener<T> listener, T value) {
        mainHandler.post(() -> listener.onResponse(value));
    }

    private void fail(Response.ErrorListener errorListener, int statusCode) {
        ServerError error = new ServerError(new NetworkResponse(statusCode, new byte[0], false, 0, Collections.emptyList()));
        mainHandler.post(() -> {
            if (errorListener != null) {
                errorListener.onErrorResponse(error);
            }
        });
    }

    @SuppressWarnings("unchecked")
    private static <T> T copy(T value) {
        return (T) GSON.fromJson(GSON.toJson(value), value.getClass());
    }

    private static <T> List<T> copyList(List<? extends T> values, Class<T> type) {
        List<T> copies = new ArrayList<>();
        for (T value : values) {
            copies.add(GSON.fromJson(GSON.toJson(value), type));
        }
        return copies;
    }
}
