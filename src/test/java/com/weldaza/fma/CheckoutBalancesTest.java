/*
 * Drives POSCheckoutActivity through promo codes, gift cards and account credit, and checks the
 * applied rows and the visible totals text. Each step clicks a view or a dialog's positive button
 * and then idles the main looper, so the server's posted replies land before anything is asserted.
 * Every helper acts on the field a, so open must run first, and a later open switches all helpers
 * to the new screen. Server data set up within one test carries over between opens, because it is
 * reset only before each test.
 */
package com.weldaza.fma;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.mindbodyonline.android.views.dialogs.material.ActionDialog;
import com.weldaza.carousel.R;
import com.weldaza.fma.views.MainNavigationActivity;
import com.weldaza.fma.views.POSCheckoutActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.math.BigDecimal;
import java.time.Duration;
import java.util.Set;

import sdk.common.api.sales.SalesServer;
import shared.core.sales.util.CheckoutUtils;

/** Issue 5: promo code, gift card and account credit in checkout (jobs 5, 6, 7). */
public class CheckoutBalancesTest extends AppTestBase {
    /**
     * Gift card that redeems with 25.00 on it, as the assertions below show.
     */
    private static final String GC = "5555000011112222";
    private POSCheckoutActivity a;

    /**
     * pkg picks the first catalog package, due 97.20 before balances; otherwise product id 1
     * opens, with subtotal 12.00, tax 0.96 and total 12.96.
     */
    private void open(boolean pkg) {
        Context c = RuntimeEnvironment.getApplication();
        open(pkg ? POSCheckoutActivity.newIntentForPackage(c, SalesServer.get().data.catalog.packages.get(0), null, null, null)
                : POSCheckoutActivity.newIntentForProduct(c, 1L, null, null, null));
    }

    private void open(Intent i) {
        a = Robolectric.buildActivity(POSCheckoutActivity.class, i).setup().get();
        // Without this idle, the cart load posted to the main looper would not have arrived, and
        // views would still show their empty state.
        idle();
    }

    private void click(int id) {
        a.findViewById(id).performClick();
        idle();
    }

    private ActionDialog dialog(String tag) {
        // Returns null when no fragment has the tag, which the tests use to prove that a dialog
        // closed or never opened.
        return (ActionDialog) a.getSupportFragmentManager().findFragmentByTag(tag);
    }

    private void ok(String tag) {
        ((AlertDialog) dialog(tag).getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    private void redeem(int id, String tag, String text) {
        // Opens the dialog by clicking the add link, types into its standard edit field, then
        // confirms.
        click(id);
        ((EditText) dialog(tag).getDialog().findViewById(android.R.id.edit)).setText(text);
        ok(tag);
    }

    private static String m(String amount) {
        // Uses the checkout's own currency format so expected strings match the screen in any
        // locale; for example, m("12.96") gives the same text the totals row shows.
        return CheckoutUtils.getCurrencyFormat().format(new BigDecimal(amount));
    }

    private String text(int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private boolean shown(int id) {
        return a.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** The visible texts under a view, each followed by "|". */
    private static String texts(View v) {
        // Hidden views add nothing, and neither do their children, so rows that are not applied
        // drop out of the strings compared below.
        if (v.getVisibility() != View.VISIBLE) return "";
        if (v instanceof TextView) return ((TextView) v).getText() + "|";
        StringBuilder b = new StringBuilder();
        // The instanceof test in the loop condition makes a plain View return an empty string. For
        // the product, totals yields "Subtotal: …|Tax: …|Today's total|…|".
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            b.append(texts(((ViewGroup) v).getChildAt(i)));
        }
        return b.toString();
    }

    private String totals() {
        return texts(a.findViewById(R.id.view_totals_row));
    }

    private String screen() {
        return texts(a.getWindow().getDecorView());
    }

    private void passTime() {
        // Moves the looper clock 10 seconds ahead, which in these tests lets error text disappear
        // and the checkout button become enabled again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
    }

    private void snackTime() {
        // Half a second is enough for the error text to appear but not enough for it to expire.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    private Set<String> savedCards() {
        // Returns null when nothing has been saved, which the refused-card test asserts.
        return a.getSharedPreferences("gift_cards", Context.MODE_PRIVATE).getStringSet("cards", null);
    }

    @Test
    public void promoCodeRedeemedAndRemoved() {
        open(false);
        redeem(R.id.text_add_promo_code, "PROMO_CODE_DIALOG_TAG", "SAVE10");
        assertTrue(shown(R.id.layout_applied_promo_code));
        assertFalse(shown(R.id.text_add_promo_code));
        assertEquals("SAVE10 Applied", text(R.id.text_applied_promo_code));
        assertEquals("-" + m("1.20"), text(R.id.text_applied_promo_code_amount));
        // SAVE10 takes 10% of 12.00, which is 1.20. Tax is then worked out on 10.80 (8%, giving
        // 0.864, rounded to 0.86), so the total is 10.80 + 0.86 = 11.66.
        assertTrue(totals(), totals().contains("Discount: " + m("1.20") + "|Tax: " + m("0.86")));
        assertTrue(totals(), totals().endsWith(m("11.66") + "|"));
        // Clicking the applied row removes the code, so the Discount line is gone and the tax goes
        // back to 0.96.
        click(R.id.layout_applied_promo_code);
        assertFalse(shown(R.id.layout_applied_promo_code));
        assertTrue(shown(R.id.text_add_promo_code));
        assertEquals("Subtotal: " + m("12.00") + "|Tax: " + m("0.96") + "|Today's total|" + m("12.96") + "|", totals());
    }

    @Test
    public void promoCodeBlankSendsNothingUnknownShowsErrorAndDiscountsAddUp() {
        open(false);
        // A blank code neither shows the error nor leaves the dialog open.
        redeem(R.id.text_add_promo_code, "PROMO_CODE_DIALOG_TAG", "");
        snackTime();
        String invalid = a.getString(R.string.error_invalid_promo_code);
        assertFalse(screen().contains(invalid));
        assertNull(dialog("PROMO_CODE_DIALOG_TAG"));
        redeem(R.id.text_add_promo_code, "PROMO_CODE_DIALOG_TAG", "NOPE");
        snackTime();
        assertTrue(screen().contains(invalid));
        // The checkout button stays disabled while the error is on screen and is enabled again
        // once it expires.
        assertFalse(a.findViewById(R.id.button_checkout).isEnabled());
        assertFalse(shown(R.id.layout_applied_promo_code));
        passTime();
        assertFalse(screen().contains(invalid));
        assertTrue(a.findViewById(R.id.button_checkout).isEnabled());

        MainNavigationActivity main = Robolectric.buildActivity(MainNavigationActivity.class).setup().get();
        idle();
        ((ViewGroup) main.findViewById(R.id.main_list)).getChildAt(3).performClick();
        idle();
        open(shadowOf(main).getNextStartedActivity());
        redeem(R.id.text_add_promo_code, "PROMO_CODE_DIALOG_TAG", "save10");
        assertEquals("-" + m("5.90"), text(R.id.text_applied_promo_code_amount));
        assertTrue(totals(), totals().endsWith(m("57.35") + "|"));
    }

    @Test
    public void giftCardRedeemedIsSavedAndPays() {
        open(true);
        redeem(R.id.text_add_gc, "GIFT_CARD_DIALOG_TAG", GC);
        // A redeemed card is stored in the gift_cards preferences under the cards key.
        assertTrue(savedCards().iterator().next().contains(GC));
        assertEquals("Gift card Applied", text(R.id.text_applied_gift_card));
        assertEquals("-" + m("25.00"), text(R.id.text_applied_gift_card_amount));
        // 97.20 − 25.00 = 72.20, shown as its own Gift card line before the total.
        assertTrue(totals(), totals().endsWith("Gift card: " + m("25.00") + "|Today's total|" + m("72.20") + "|"));
    }

    @Test
    public void giftCardUnknownNonConsumerAndEmptyAreRefused() {
        open(false);
        // Each row pairs a card number with the error it must produce, and passTime clears that
        // error before the next row.
        String[][] cases = {{"1234", a.getString(R.string.error_invalid_gift_card_number)},
                {"5555000033334444", a.getString(R.string.error_not_consumer_mode_gift_card_message)},
                {"5555000055556666", a.getString(R.string.gift_card_no_money_left_error_message)}};
        for (String[] c : cases) {
            redeem(R.id.text_add_gc, "GIFT_CARD_DIALOG_TAG", c[0]);
            snackTime();
            assertTrue(c[0], screen().contains(c[1]));
            assertFalse(a.findViewById(R.id.button_checkout).isEnabled());
            passTime();
        }
        // No refused card is saved or applied, so the product total stays at 12.96.
        assertNull(savedCards());
        assertFalse(shown(R.id.text_applied_gift_card_amount));
        assertTrue(totals(), totals().endsWith(m("12.96") + "|"));
    }

    @Test
    public void giftCardOnFileAsksFirstOnlyWhenShortOfWhatIsDue() {
        // Redeeming directly on the server puts the card on file before the checkout opens; both
        // callbacks ignore their result.
        SalesServer.get().redeemGiftCard(GC, r -> { }, e -> { });
        idle();
        open(true);
        assertEquals("Gift card " + m("25.00") + " available", text(R.id.text_applied_gift_card));
        // Because 97.20 due exceeds the 25.00 balance, a confirmation is asked for first, and the
        // total stays unchanged until it is confirmed.
        click(R.id.layout_applied_gift_card);
        assertTrue(totals(), totals().endsWith(m("97.20") + "|"));
        ok("GIFT_CARD_CONFIRMATION_DIALOG_TAG");
        assertEquals("-" + m("25.00"), text(R.id.text_applied_gift_card_amount));
        assertTrue(totals(), totals().endsWith(m("72.20") + "|"));

        open(false);
        // Only 12.96 is due here, which is below 25.00, so the card is applied at once, capped at
        // 12.96, leaving 0.00.
        click(R.id.layout_applied_gift_card);
        assertNull(dialog("GIFT_CARD_CONFIRMATION_DIALOG_TAG"));
        assertEquals("-" + m("12.96"), text(R.id.text_applied_gift_card_amount));
        assertTrue(totals(), totals().endsWith(m("0.00") + "|"));
    }

    @Test
    public void accountCreditConfirmedThenApplied() {
        open(true);
        assertEquals("Account credit " + m("15.00") + " available", text(R.id.text_applied_account_balance));
        // Account credit needs confirmation before it counts; once confirmed, 97.20 − 15.00 =
        // 82.20.
        click(R.id.layout_applied_account_balance);
        assertNotNull(dialog("ACCOUNT_CREDIT_CONFIRMATION_DIALOG_TAG"));
        assertTrue(totals(), totals().endsWith(m("97.20") + "|"));
        ok("ACCOUNT_CREDIT_CONFIRMATION_DIALOG_TAG");
        assertEquals("Account credit Applied", text(R.id.text_applied_account_balance));
        assertEquals("-" + m("15.00"), text(R.id.text_applied_account_balance_amount));
        assertTrue(totals(), totals().endsWith("Account credit: " + m("15.00") + "|Today's total|" + m("82.20") + "|"));
        // a balance that pays part is no chosen card: "Add a payment method" still leads to the add-card screen
        assertFalse(shown(R.id.layout_payment_method));
        click(R.id.text_new_payment_method);
        // 444 is the request code the add-card screen is started with elsewhere in these tests.
        assertEquals(444, shadowOf(a).getNextStartedActivityForResult().requestCode);
    }

    @Test
    public void balancesAddUpAndStopAtWhatIsDue() {
        open(true);
        click(R.id.layout_applied_account_balance);
        ok("ACCOUNT_CREDIT_CONFIRMATION_DIALOG_TAG");
        redeem(R.id.text_add_gc, "GIFT_CARD_DIALOG_TAG", GC);
        assertEquals("-" + m("15.00"), text(R.id.text_applied_account_balance_amount));
        assertEquals("-" + m("25.00"), text(R.id.text_applied_gift_card_amount));
        // Both balances stack: 97.20 − 15.00 − 25.00 = 57.20.
        assertTrue(totals(), totals().endsWith(m("57.20") + "|"));

        open(false);
        click(R.id.layout_applied_account_balance);
        ok("ACCOUNT_CREDIT_CONFIRMATION_DIALOG_TAG");
        // The 15.00 credit is capped at the 12.96 due, so the total is 0.00 and the buy message is
        // hidden.
        assertEquals("-" + m("12.96"), text(R.id.text_applied_account_balance_amount));
        assertTrue(totals(), totals().endsWith(m("0.00") + "|"));
        assertFalse(shown(R.id.text_buy_message));
    }
}
