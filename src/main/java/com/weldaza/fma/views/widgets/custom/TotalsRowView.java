/*
 * Builds five text rows and a label-and-amount total row in the constructor and keeps a reference
 * to each. setTotals then rewrites all of them in one pass with a single currency format.
 * setInfoIcon touches only the total label's end drawable, so it does not depend on whether
 * setTotals has run.
 */
package com.weldaza.fma.views.widgets.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.StringRes;
import androidx.core.content.ContextCompat;
import androidx.core.widget.TextViewCompat;

import com.mindbodyonline.android.api.sales.model.payments.PaymentConfiguration;
import com.weldaza.carousel.R;

import java.math.BigDecimal;
import java.text.NumberFormat;

import shared.core.sales.util.CheckoutUtils;

/**
 * The checkout totals: one "label: amount" row each for subtotal, discount, tax, account credit
 * and gift card, then today's total. Discount, credit and gift card rows hide when zero.
 */
public class TotalsRowView extends LinearLayout {

    private final TextView subtotalText;
    private final TextView discountText;
    private final TextView taxText;
    private final TextView accountCreditText;
    private final TextView giftCardText;
    private final TextView todaysTotalLabel;
    private final TextView todaysTotalAmount;

    public TotalsRowView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        // Rows appear in the order they are added: subtotal, discount, tax, account credit, gift
        // card, then the total row.
        subtotalText = addRow();
        discountText = addRow();
        taxText = addRow();
        accountCreditText = addRow();
        giftCardText = addRow();

        // A new LinearLayout is horizontal by default, so the label and the amount sit side by
        // side.
        LinearLayout totalRow = new LinearLayout(context);
        todaysTotalLabel = new TextView(context);
        todaysTotalLabel.setText(R.string.todays_total_label);
        todaysTotalAmount = new TextView(context);
        totalRow.addView(todaysTotalLabel);
        totalRow.addView(todaysTotalAmount);
        addView(totalRow);
    }

    public TextView getTodaysTotalLabel() {
        return todaysTotalLabel;
    }

    public void setTotals(BigDecimal due, BigDecimal sub, BigDecimal tax, BigDecimal discount,
                          BigDecimal accountCredit, BigDecimal giftCard, PaymentConfiguration configuration) {
        // One format is fetched per call, in the device's default locale.
        NumberFormat format = CheckoutUtils.getCurrencyFormat();
        setRow(subtotalText, R.string.subtotal_label, sub, format, false);
        setRow(discountText, R.string.discount_label, discount, format, true);
        setRow(taxText, R.string.tax_label, tax, format, false);
        setRow(accountCreditText, R.string.account_credit_label, accountCredit, format, true);
        setRow(giftCardText, R.string.gift_card_label, giftCard, format, true);
        todaysTotalAmount.setText(format.format(due));
    }

    /**
     * Shows the info icon at the end of the today's total label, or removes it.
     */
    public void setInfoIcon(boolean show) {
        // The drawable takes the end slot of the relative setter, so it follows the text in both
        // left-to-right and right-to-left layouts; passing null clears it.
        TextViewCompat.setCompoundDrawablesRelativeWithIntrinsicBounds(todaysTotalLabel, null, null,
                show ? ContextCompat.getDrawable(getContext(), R.drawable.ic_mb_info_24dp_green) : null, null);
    }

    private TextView addRow() {
        TextView row = new TextView(getContext());
        addView(row);
        return row;
    }

    private void setRow(TextView row, @StringRes int label, BigDecimal amount, NumberFormat format, boolean hideWhenZero) {
        // Rows flagged hideWhenZero hide on null or a zero of any scale; 0.00 has signum 0 and
        // hides. Subtotal and tax are never hidden. A hidden row keeps its old text, which is not
        // shown while it is GONE.
        boolean hidden = hideWhenZero && (amount == null || amount.signum() == 0);
        row.setVisibility(hidden ? View.GONE : View.VISIBLE);
        if (!hidden) {
            row.setText(getContext().getString(label) + ": " + format.format(amount));
        }
    }
}
