/*
 * Tests how a card is chosen or added in POSCheckoutActivity, and the purchase that follows. The
 * other screens are simulated rather than run. For an added card, the test feeds a result back
 * through receiveResult, with the card as JSON under ADD_CARD_EXTRA. For a stored card, it builds
 * the selection screen from the recorded intent, clicks a row and passes that screen's result code
 * and intent back. The server is a shared static reset before each test, and tests change its
 * cards, account credit and cart directly to set up each case. buy reads the sale recorded in the
 * server's sales list.
 */
package com.weldaza.fma;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.mindbodyonline.android.api.sales.model.payments.PaymentMethod;
import com.mindbodyonline.android.api.sales.model.pos.cart.Cart;
import com.mindbodyonline.android.api.sales.model.pos.cart.CartPayment;
import com.mindbodyonline.android.util.JsonHelper;
import com.weldaza.carousel.R;
import com.weldaza.fma.util.Analytics;
import com.weldaza.fma.views.AddPaymentCardActivity;
import com.weldaza.fma.views.MainNavigationActivity;
import com.weldaza.fma.views.POSCheckoutActivity;
import com.weldaza.fma.views.POSSelectPaymentsActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import sdk.common.api.sales.SalesServer;

/** Jobs 8 and 9: choosing or adding a card in checkout, and the purchase. */
public class CheckoutPaymentTest extends AppTestBase {
    /**
     * VISA expires in 2099 and OLD_MC in 2000; ids 1000 and 1001 are checked against the payment
     * methods in each recorded sale.
     */
    private static final PaymentMethod VISA = new PaymentMethod(1000, "CreditCard", "Visa", "1111", 12, "2099");
    private static final PaymentMethod OLD_MC = new PaymentMethod(1001, "CreditCard", "MasterCard", "4444", 1, "2000");

    private static SalesServer server() {
        return SalesServer.get();
    }

    private static POSCheckoutActivity open(Intent intent) {
        POSCheckoutActivity checkout = Robolectric.buildActivity(POSCheckoutActivity.class, intent).setup().get();
        idle();
        return checkout;
    }

    /**
     * Builds a main screen, clicks the given list entry and returns the intent that the click
     * recorded.
     */
    private static Intent fromMain(int item) {
        MainNavigationActivity main = Robolectric.buildActivity(MainNavigationActivity.class).setup().get();
        idle();
        ((LinearLayout) main.findViewById(R.id.main_list)).getChildAt(item).performClick();
        idle();
        return shadowOf(main).getNextStartedActivity();
    }

    private static POSCheckoutActivity product() {
        return open(POSCheckoutActivity.newIntentForProduct(RuntimeEnvironment.getApplication(), 1L, null, null, null));
    }

    private static void click(POSCheckoutActivity checkout, int id) {
        checkout.findViewById(id).performClick();
        idle();
    }

    private static IntentForResult started(POSCheckoutActivity checkout, int requestCode, Class<?> screen) {
        // Takes the next recorded started-for-result intent off the queue, so each call consumes
        // one, and checks its request code and target screen.
        IntentForResult next = shadowOf(checkout).getNextStartedActivityForResult();
        assertEquals(requestCode, next.requestCode);
        assertEquals(screen.getName(), next.intent.getComponent().getClassName());
        return next;
    }

    private static void addCard(POSCheckoutActivity checkout, IntentForResult add) {
        // -1 is Activity.RESULT_OK. The added card only takes effect once the card-added dialog is
        // confirmed.
        shadowOf(checkout).receiveResult(add.intent, -1, new Intent().putExtra("ADD_CARD_EXTRA", JsonHelper.toJson(VISA)));
        idle();
        press(checkout, "CARD_ADDED_DIALOG_TAG");
    }

    /**
     * The selection screen is expected to be started with request code 0, and count is the number
     * of stored cards it must list.
     */
    private static ListView choose(POSCheckoutActivity checkout, int id, int position, int count) {
        click(checkout, id);
        IntentForResult request = started(checkout, 0, POSSelectPaymentsActivity.class);
        POSSelectPaymentsActivity select = Robolectric.buildActivity(POSSelectPaymentsActivity.class, request.intent).setup().get();
        ListView list = select.findViewById(R.id.list_payment_methods);
        assertEquals(count, list.getAdapter().getCount());
        // performItemClick needs a row view, so one is made from the adapter for that position.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        shadowOf(checkout).receiveResult(request.intent, shadowOf(select).getResultCode(), shadowOf(select).getResultIntent());
        idle();
        return list;
    }

    private static AlertDialog dialog(POSCheckoutActivity checkout, String tag) {
        DialogFragment fragment = (DialogFragment) checkout.getSupportFragmentManager().findFragmentByTag(tag);
        // Uses the tag as the failure message, so a missing dialog names itself.
        assertNotNull(tag, fragment);
        return (AlertDialog) fragment.getDialog();
    }

    private static void press(POSCheckoutActivity checkout, String tag) {
        dialog(checkout, tag).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    private static String message(POSCheckoutActivity checkout, String tag) {
        return ((TextView) dialog(checkout, tag).findViewById(android.R.id.message)).getText().toString();
    }

    private static void assertRow(POSCheckoutActivity checkout, String lastFour, int icon) {
        TextView row = checkout.findViewById(R.id.text_payment_method);
        assertEquals("Card ending in " + lastFour, row.getText().toString());
        // Index 0 of the relative compound drawables is the start icon, checked by the resource it
        // was created from.
        assertEquals(icon, shadowOf(row.getCompoundDrawablesRelative()[0]).getCreatedFromResId());
    }

    private static Cart buy(POSCheckoutActivity checkout) {
        click(checkout, R.id.button_checkout);
        // Exactly one sale must be recorded, and it is the one returned.
        assertEquals(1, server().sales.size());
        return server().sales.get(0);
    }

    @Test // job 8: a new card comes back from the add-card screen and is applied when its dialog closes; job 9: it buys
    public void addedCardIsAppliedAndBought() {
        POSCheckoutActivity checkout = product();
        click(checkout, R.id.text_new_payment_method);
        addCard(checkout, started(checkout, 444, AddPaymentCardActivity.class));
        assertRow(checkout, "1111", R.drawable.ic_card_visa);
        // 8 is View.GONE, so the add link hides once a card is set.
        assertEquals(8, checkout.findViewById(R.id.text_new_payment_method).getVisibility());

        // The card pays the whole 12.96. After the sale, the last analytics event is checked, and
        // the checkout is then expected to start the main screen with 555, set result 555 and
        // finish.
        assertEquals(new BigDecimal("12.96"), buy(checkout).getPayments()[0].getAmount());
        List<Map<String, String>> events = Analytics.getInstance().getEvents();
        assertEquals("CheckoutShoppingCartWithClient", events.get(events.size() - 1).get("event"));
        Intent main = shadowOf(checkout).getNextStartedActivity();
        assertEquals(MainNavigationActivity.class.getName(), main.getComponent().getClassName());
        assertEquals(555, main.getIntExtra("FRAGMENT_TAG_RESULT", 0));
        assertEquals(555, shadowOf(checkout).getResultCode());
        assertTrue(checkout.isFinishing());
    }

    @Test // job 8: stored cards are chosen from the list (new and change); an expired one is refused at checkout
    public void storedCardIsChosenAndExpiredCardRefused() {
        // The cards are added before the screen opens so that both are listed; the MasterCard
        // appears at position 1 with its brand.
        server().data.cards.addAll(Arrays.asList(VISA, OLD_MC));
        POSCheckoutActivity checkout = product();
        ListView list = choose(checkout, R.id.text_new_payment_method, 0, 2);
        assertEquals("MasterCard Card ending in 4444", list.getAdapter().getItem(1));
        assertRow(checkout, "1111", R.drawable.ic_card_visa);
        choose(checkout, R.id.text_change_payment_method, 1, 2);
        assertRow(checkout, "4444", R.drawable.ic_card_mastercard);

        // The expired card is refused with the checkout failure dialog, and nothing is recorded as
        // sold.
        click(checkout, R.id.button_checkout);
        assertTrue(dialog(checkout, "CHECKOUT_FAILURE_DIALOG_TAG").isShowing());
        assertTrue(server().sales.isEmpty());
    }

    @Test // a stored card chosen for the contract becomes its card through purchaseContract, and pays on the next loads
    public void chosenCardBecomesContractCard() {
        server().data.cards.add(VISA);
        POSCheckoutActivity checkout = open(fromMain(3));
        // Account credit of 15.00 is applied first, so the card pays the remaining 48.72 as the
        // second payment, and the contract's total due is 63.72.
        click(checkout, R.id.layout_applied_account_balance);
        press(checkout, "ACCOUNT_CREDIT_CONFIRMATION_DIALOG_TAG");
        choose(checkout, R.id.text_new_payment_method, 0, 1);
        assertRow(checkout, "1111", R.drawable.ic_card_visa);
        Cart sale = buy(checkout);
        assertEquals(1000, sale.getCartPackage().getContractPaymentMethod().getId());
        assertEquals(2, sale.getPayments().length);
        assertEquals(new BigDecimal("48.72"), sale.getPayments()[1].getAmount());
        assertEquals(1000, sale.getPayments()[1].getPaymentMethod().getId());

        // After a reset with the card stored, both checkouts show VISA without going through the
        // list, and the contract sale charges the full 63.72 to it.
        SalesServer.reset();
        server().data.cards.add(VISA);
        checkout = product();
        assertRow(checkout, "1111", R.drawable.ic_card_visa);
        assertEquals(8, checkout.findViewById(R.id.text_new_payment_method).getVisibility());
        checkout = open(fromMain(3));
        assertRow(checkout, "1111", R.drawable.ic_card_visa);
        sale = buy(checkout);
        assertEquals(new BigDecimal("63.72"), sale.getPayments()[0].getAmount());
        assertEquals(1000, sale.getCartPackage().getContractPaymentMethod().getId());
    }

    @Test // status 6: a contract without a card asks for one, and the card added pays the contract too
    public void contractWithoutCardAsksForOne() {
        POSCheckoutActivity checkout = open(fromMain(3));
        click(checkout, R.id.button_checkout);
        // A contract checkout with no card asks for one, and confirming leads to the add-card
        // screen.
        assertEquals("Add a card for the contract's payments.", message(checkout, "ADD_A_CARD_DIALOG_TAG"));
        press(checkout, "ADD_A_CARD_DIALOG_TAG");
        addCard(checkout, started(checkout, 444, AddPaymentCardActivity.class));
        assertEquals(1000, buy(checkout).getCartPackage().getContractPaymentMethod().getId());
    }

    @Test // status 4 asks for a card; status 1 (two cards pay) shows the plural error; neither buys
    public void checkoutButtonRefusesIncompletePayments() {
        POSCheckoutActivity checkout = product();
        click(checkout, R.id.button_checkout);
        // With no card, the product checkout asks for one, and confirming starts the add-card
        // screen with 444.
        assertEquals("Add a card to pay what is due.", message(checkout, "ADD_A_CARD_DIALOG_TAG"));
        press(checkout, "ADD_A_CARD_DIALOG_TAG");
        started(checkout, 444, AddPaymentCardActivity.class);

        Intent intent = fromMain(3);
        // A one-element array lets the callback pass the loaded cart out of the lambda.
        Cart[] cart = new Cart[1];
        server().getCart(c -> cart[0] = c, null);
        idle();
        // Two card payments are put on the server cart before the checkout opens, so it loads with
        // both and checkout must refuse.
        server().updatePayments(12345, cart[0], Arrays.asList(new CartPayment(VISA, BigDecimal.TEN),
                new CartPayment(OLD_MC, BigDecimal.ONE)), c -> { }, null);
        checkout = open(intent);
        click(checkout, R.id.button_checkout);
        assertEquals("You chose 2 cards. Pay with one card.", message(checkout, "ERROR_DIALOG_TAG"));
        assertTrue(server().sales.isEmpty());
    }

    @Test // a cart the server refuses shows the cart failure dialog, whose retry reloads
    public void refusedCartShowsCartFailure() {
        POSCheckoutActivity checkout = product();
        // The balance is lowered after the screen has loaded, so the credit applied is more than
        // the server now holds; its refusal brings up the cart failure dialog, and retrying
        // reloads the real 1.00.
        server().data.accountCredit.setBalance(BigDecimal.ONE);
        click(checkout, R.id.layout_applied_account_balance);
        press(checkout, "ACCOUNT_CREDIT_CONFIRMATION_DIALOG_TAG");
        press(checkout, "CART_FAILURE_DIALOG_TAG");
        assertTrue(((TextView) checkout.findViewById(R.id.text_applied_account_balance)).getText().toString()
                .contains("1.00 available"));
    }

    @Test // a cart failure closed with Cancel leaves no progress up once the client leaves and returns
    public void cancelledCartFailureLeavesNoProgressOnReturn() {
        ActivityController<POSCheckoutActivity> controller = Robolectric.buildActivity(POSCheckoutActivity.class,
                POSCheckoutActivity.newIntentForProduct(RuntimeEnvironment.getApplication(), 1L, null, null, null)).setup();
        idle();
        POSCheckoutActivity checkout = controller.get();
        server().data.accountCredit.setBalance(BigDecimal.ONE);
        click(checkout, R.id.layout_applied_account_balance);
        press(checkout, "ACCOUNT_CREDIT_CONFIRMATION_DIALOG_TAG");
        // The negative button cancels; the pause, stop, start and resume cycle then acts as
        // leaving and returning, after which the latest dialog must not be showing.
        dialog(checkout, "CART_FAILURE_DIALOG_TAG").getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        controller.pause().stop().start().resume();
        idle();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }
}
