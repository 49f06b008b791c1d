/*
 * Carries a CheckoutState as a Bundle in both directions: newIntent packs it, onCreate rebuilds
 * it, and the item click packs the changed state into the result before finishing. Only payment
 * methods of type "CreditCard" are offered, so other balances in the state are never listed here.
 */
package com.weldaza.fma.views;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.widget.Toolbar;
import androidx.preference.PreferenceManager;

import com.mindbodyonline.android.api.sales.model.payments.PaymentMethod;
import com.weldaza.carousel.R;
import com.weldaza.fma.util.CheckoutState;

import java.util.ArrayList;
import java.util.List;

import shared.core.sales.util.CheckoutUtils;

/**
 * Lists the client's cards. The one chosen is selected in the checkout state, which goes back to
 * the caller under EXTRA_CHECKOUT_STATE. While the cart's contract has no card, the one chosen is
 * also remembered as the last used contract card, which the checkout then sets on the contract.
 */
public class POSSelectPaymentsActivity extends FMAActionBarActivity {
    public static final String EXTRA_CHECKOUT_STATE = "POSSelectPaymentsActivity.EXTRA_CHECKOUT_STATE";

    public static Intent newIntent(Context context, CheckoutState checkoutState) {
        return new Intent(context, POSSelectPaymentsActivity.class)
                .putExtra(EXTRA_CHECKOUT_STATE, checkoutState.toBundle());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pos_select_payments);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // The title lands on the toolbar only because setSupportActionBar ran first.
        getSupportActionBar().setTitle(R.string.select_payment_title);

        CheckoutState checkoutState = new CheckoutState(getIntent().getBundleExtra(EXTRA_CHECKOUT_STATE));
        // labels is built from cards in the same order, so one list position indexes both;
        // position 1 is the second card and its label.
        List<PaymentMethod> cards = CheckoutUtils.filterByType(checkoutState.getPaymentMethods(), "CreditCard");
        List<String> labels = new ArrayList<>();
        for (PaymentMethod card : cards) {
            // Each label is the card type, a space, then the last four formatted through
            // pos_card_format.
            labels.add(card.getCardType() + " " + getString(R.string.pos_card_format, card.getCardLastFour()));
        }
        ListView list = findViewById(R.id.list_payment_methods);
        list.setAdapter(new ArrayAdapter<>(this, R.layout.simple_spinner_dropdown_light_black_thin, labels));
        list.setOnItemClickListener((parent, view, position, id) -> {
            PaymentMethod card = cards.get(position);
            checkoutState.getCartSnapshot().selectPaymentMethod(card);
            // The preference is written only while the cart has a contract without a card. apply
            // writes it in the background and does not block the click.
            if (CheckoutUtils.needsContractPaymentMethod(checkoutState.getCart())) {
                PreferenceManager.getDefaultSharedPreferences(this).edit()
                        .putString(getString(R.string.last_used_contract_payment_method), card.getUniqueIdentifier()).apply();
            }
            // The result is RESULT_OK with the rebuilt bundle; leaving with Back sets no result
            // here.
            setResult(RESULT_OK, new Intent().putExtra(EXTRA_CHECKOUT_STATE, checkoutState.toBundle()));
            finish();
        });
    }
}
