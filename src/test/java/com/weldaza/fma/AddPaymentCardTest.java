/*
 * Robolectric tests that drive AddPaymentCardActivity through its card step and billing step
 * against SalesServer's data. Helpers start the activity, optionally after fetching a payment
 * configuration for site 5, then fill card and billing fields and read toolbar titles and field
 * errors. result and event check the returned intent, the cards listed for site 5 and the last
 * analytics event. Some checks read private fields through reflection.
 */
package com.weldaza.fma;

import static android.app.Activity.RESULT_OK;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.view.View;
import android.widget.*;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;

import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.Gson;
import com.mindbodyonline.android.api.sales.model.payments.PaymentConfiguration;
import com.mindbodyonline.android.api.sales.model.payments.PaymentMethod;
import com.weldaza.carousel.R;
import com.weldaza.fma.model.Client;
import com.weldaza.fma.util.Analytics;
import com.weldaza.fma.views.AddPaymentCardActivity;

import java.lang.reflect.Field;
import java.util.*;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import sdk.common.api.sales.SalesServer;
import sdk.common.api.sales.payments.PaymentMethodService;
import sdk.common.data.app.SignIn;

/** Issue 3: adding a card, jobs 1-3 of the guide. */
public class AddPaymentCardTest extends AppTestBase {
    private static final String VISA = "4111111111111111";
    private AddPaymentCardActivity a;
    private PaymentConfiguration config;

    private ActivityController<AddPaymentCardActivity> start(boolean withConfig) {
        // The configuration is fetched and idle runs before the intent is built, so config is
        // already set when createIntent reads it.
        if (withConfig) {
            SalesServer.get().getPaymentConfiguration(5, c -> config = c, null);
            idle();
        }
        ActivityController<AddPaymentCardActivity> c = Robolectric.buildActivity(AddPaymentCardActivity.class,
                AddPaymentCardActivity.createIntent(RuntimeEnvironment.getApplication(), withConfig ? config : null, true));
        // The lifecycle runs through resume without making the activity visible; show adds
        // visible, and loadsCountriesAndProvinces relies on that gap.
        a = c.create().start().postCreate(null).resume().get();
        return c;
    }

    private void show(boolean withConfig) {
        start(withConfig).visible();
        idle();
    }

    private <T extends View> T v(int id) {
        return a.findViewById(id);
    }

    private String s(int id) {
        return a.getString(id);
    }

    private void type(int id, String text) {
        ((EditText) v(id)).setText(text);
    }

    private CharSequence error(int id) {
        return ((TextInputLayout) v(id)).getError();
    }

    private void click(int id) {
        v(id).performClick();
        idle();
    }

    private void card(String number, int month) {
        type(R.id.full_name_edit_text, "Ann Lee");
        type(R.id.credit_card_edit_text, number);
        // Focusing the expiration field opens a date picker, which is then taken as the latest
        // dialog.
        v(R.id.add_card_expiration_et).requestFocus();
        DatePickerDialog d = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // The month counts from zero, as in DatePickerDialog, so 2 shows as "3/2030" in
        // addsCardAndReturnsIt.
        d.updateDate(2030, month, 1);
        d.onClick(d, DatePickerDialog.BUTTON_POSITIVE);
    }

    /**
     * state is a position in the state spinner, not a code; position 0 is what billingStepChecks
     * expects to be refused where the country has provinces.
     */
    private void billing(int state) {
        ((Spinner) v(R.id.state_spinner)).setSelection(state);
        type(R.id.address_edit_text, "1 Main St");
        type(R.id.city_edit_text, "Albany");
        type(R.id.zip_edit_text, "12207");
    }

    private CharSequence title() {
        return ((Toolbar) v(R.id.toolbar)).getMenu().findItem(R.id.menu_item).getTitle();
    }

    /**
     * Acts on the same menu item that title reads, which shows "Next" on the card step and "Save"
     * on the billing step.
     */
    private void pressMenu() {
        ((Toolbar) v(R.id.toolbar)).getMenu().performIdentifierAction(R.id.menu_item, 0);
        idle();
    }

    private PaymentMethod result(String lastFour) {
        assertEquals(RESULT_OK, shadowOf(a).getResultCode());
        Intent i = shadowOf(a).getResultIntent();
        assertEquals(lastFour, i.getStringExtra("SELECTED_PAYMENT_METHOD_LAST_FOUR"));
        assertTrue(i.getBooleanExtra("IS_STORED", false) && i.getBooleanExtra("CARDS_CHANGED", false));
        PaymentMethod pm = new Gson().fromJson(i.getStringExtra("ADD_CARD_EXTRA"), PaymentMethod.class);
        assertEquals(lastFour, pm.getCardLastFour());
        List<Long> ids = new ArrayList<>();
        // The returned card's id must appear among the methods listed for site 5 once idle has run
        // the request.
        PaymentMethodService.getPaymentMethods(5, l -> l.forEach(m -> ids.add(m.getId())), null);
        idle();
        assertTrue(ids.contains(pm.getId()));
        return pm;
    }

    private String event(String error) {
        List<Map<String, String>> events = Analytics.getInstance().getEvents();
        // Only the newest event is checked; the method returns its "Is subscriber upload" entry so
        // the caller can compare it separately.
        Map<String, String> e = events.get(events.size() - 1);
        assertEquals("(POS) | User added credit card", e.get("event"));
        assertEquals(error, e.get("Error"));
        return e.get("Is subscriber upload");
    }

    /**
     * getDeclaredField finds only fields declared on the object's own class, not inherited ones.
     */
    private static Object field(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    @Test // Job 1: card step, billing step, Save stores the card and hands it back.
    public void addsCardAndReturnsIt() {
        // Without a configuration, both the event's error and its subscriber-upload entry are
        // expected to be "false".
        show(false);
        card(VISA, 2);
        assertEquals("3/2030", ((TextView) v(R.id.add_card_expiration_et)).getText().toString());
        assertEquals("Next", title());
        pressMenu();
        assertEquals("Save", title());
        billing(2);
        pressMenu();
        PaymentMethod pm = result("1111");
        assertEquals(3, pm.getExpirationMonth());
        assertEquals("2030", pm.getExpirationYear());
        assertEquals("false", event("false"));
    }

    @Test // Job 2: uploaded to the signed-in client, then found by last four, padded month and year.
    public void uploadsCardToClient() {
        show(true);
        List<PaymentMethod> cards = SalesServer.get().data.cards;
        // The new card is month index 4, that is month 5, in 2030. Stored card 7 differs from it
        // in year and card 8 in month, and the returned id must be 1000, not either of these.
        cards.add(new PaymentMethod(7, "CreditCard", "MasterCard", "4444", 5, "2031"));
        cards.add(new PaymentMethod(8, "CreditCard", "MasterCard", "4444", 6, "2030"));
        card("5555555555554444", 4);
        click(R.id.next_button);
        billing(1);
        click(R.id.save_button);
        PaymentMethod pm = result("4444");
        assertEquals(1000, pm.getId());
        assertEquals("true", event("false"));
    }

    @Test // Job 3: countries load after onResume when none are cached; no provinces sends "00".
    public void loadsCountriesAndProvinces() throws Exception {
        ActivityController<AddPaymentCardActivity> c = start(true);
        card(VISA, 0);
        // This click runs without idle, so the country spinner still holds only its loading item.
        v(R.id.next_button).performClick();
        Spinner country = v(R.id.country_spinner), state = v(R.id.state_spinner);
        assertEquals(1, country.getCount());
        assertEquals(s(R.string.progress_dialog_loading_message), country.getItemAtPosition(0));
        // Making the activity visible and idling loads the countries: four entries with United
        // States selected, and four states.
        c.visible();
        idle();
        assertEquals(4, country.getCount());
        assertEquals("United States", country.getSelectedItem());
        assertEquals(4, state.getCount());
        // Position 3 is a country without provinces, leaving one message item and a disabled state
        // spinner.
        country.setSelection(3);
        idle();
        assertEquals(1, state.getCount());
        assertEquals(s(R.string.no_provinces_message), state.getItemAtPosition(0));
        assertFalse(state.isEnabled());
        billing(0);
        v(R.id.save_button).performClick();
        // The request is read before idle, while the save is still unanswered, and its client card
        // carries the state "00".
        Object request = field(a, "clientCreditCardRequest");
        assertEquals("00", field(((Client) field(request, "client")).getClientCreditCard(), "state"));
        idle();
        result("1111");
    }

    @Test // Card step checks, the card-not-accepted dialog, the menu title and Back.
    public void cardStepChecks() {
        show(true);
        click(R.id.next_button);
        assertEquals(s(R.string.please_enter_full_name), error(R.id.full_name_layout));
        assertEquals(s(R.string.invalid_card_number), error(R.id.credit_card_layout));
        assertEquals(s(R.string.error_expiration_required), error(R.id.add_card_expiration_et_layout));
        card(VISA, 0);
        assertNull(error(R.id.add_card_expiration_et_layout));
        // Both numbers must be refused on Next and keep the billing step hidden; focusing the
        // number field first must clear the previous error.
        for (String number : new String[] {"1234567812345670", "4111111111111112"}) {
            v(R.id.credit_card_edit_text).requestFocus();
            assertNull(error(R.id.credit_card_layout));
            type(R.id.credit_card_edit_text, number);
            click(R.id.next_button);
            assertEquals(s(R.string.invalid_card_number), error(R.id.credit_card_layout));
            assertNull(v(R.id.country_spinner));
        }
        // This number reaches the card-not-accepted dialog instead of the number error, and the
        // dialog's message is filled with the business name. OK clears the field and stays on the
        // card step.
        type(R.id.credit_card_edit_text, "378282246310005");
        click(R.id.next_button);
        AlertDialog d = (AlertDialog) ((DialogFragment) a.getSupportFragmentManager()
                .findFragmentByTag("CARD_NOT_ACCEPTED_DIALOG_TAG")).getDialog();
        assertEquals(a.getString(R.string.pos_card_not_accepted_message, "Carousel Studio"),
                ((TextView) d.findViewById(android.R.id.message)).getText().toString());
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("", ((TextView) v(R.id.credit_card_edit_text)).getText().toString());
        assertNull(v(R.id.country_spinner));
        type(R.id.credit_card_edit_text, VISA);
        click(R.id.next_button);
        assertEquals("Save", title());
        // Back from the billing step returns to the card step instead of finishing.
        a.onBackPressed();
        assertEquals("Next", title());
        assertNull(v(R.id.country_spinner));
    }

    @Test // Billing checks: empty address, city, zip and no state where the country has provinces.
    public void billingStepChecks() {
        show(false);
        card(VISA, 0);
        click(R.id.next_button);
        click(R.id.save_button);
        for (int id : new int[] {R.id.address_view, R.id.city_view, R.id.zip_view}) {
            assertEquals(s(R.string.error_field_required), error(id));
        }
        // With address, city and zip filled but state position 0, the error shows on the state
        // spinner's selected view, the activity stays open and no card is stored.
        billing(0);
        click(R.id.save_button);
        Spinner state = v(R.id.state_spinner);
        assertEquals(s(R.string.error_field_required), ((TextView) state.getSelectedView()).getError());
        assertFalse(a.isFinishing());
        assertTrue(SalesServer.get().data.cards.isEmpty());
    }

    @Test // A server error shows the generic message; an upload that is not a success falls back to addPaymentMethod.
    public void serverErrorAndUploadFallback() {
        show(true);
        SignIn signIn = SignIn.get();
        // The server's sign-in is swapped for one with other client and studio ids. The test
        // expects a generic toast, a re-enabled Save button and an event whose error and
        // subscriber entries are "true".
        SalesServer.get().data.signIn = new Gson().fromJson("{clientId: 100, studioId: 6}", SignIn.class);
        card(VISA, 0);
        click(R.id.next_button);
        billing(1);
        click(R.id.save_button);
        assertEquals(s(R.string.generic_error_message), ShadowToast.getTextOfLatestToast());
        assertTrue(v(R.id.save_button).isEnabled());
        assertFalse(a.isFinishing());
        assertEquals("true", event("true"));
        // The original sign-in is restored and the server's clients cleared before a second
        // activity is shown; that save must still return card 1111 with an event error of "false".
        SalesServer.get().data.signIn = signIn;
        SalesServer.get().data.clients.clear();
        show(true);
        card(VISA, 0);
        click(R.id.next_button);
        billing(1);
        click(R.id.save_button);
        result("1111");
        assertEquals("false", event("false"));
    }
}
