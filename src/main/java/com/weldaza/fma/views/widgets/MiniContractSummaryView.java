/*
 * Adds a single TextView at construction and fills it in setContractTemplate with the template's
 * name and the formatted autopay price.
 */
package com.weldaza.fma.views.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mindbodyonline.android.api.sales.model.payments.PaymentConfiguration;
import com.mindbodyonline.android.api.sales.model.pos.packages.ContractTemplate;
import com.weldaza.carousel.R;

import java.math.BigDecimal;
import java.text.NumberFormat;
import java.util.Locale;

/**
 * One line summing up a contract: its name and the autopay price.
 */
public class MiniContractSummaryView extends LinearLayout {

    private final TextView summaryText;

    public MiniContractSummaryView(Context context, AttributeSet attrs) {
        super(context, attrs);
        summaryText = new TextView(context);
        addView(summaryText);
    }

    public void setContractTemplate(ContractTemplate template, BigDecimal autopayPrice, Locale locale,
                                    PaymentConfiguration configuration) {
        // The price is formatted as currency for the given locale, so 49.99 with Locale.US becomes
        // "$49.99", and both values go into contract_autopay_format.
        summaryText.setText(getContext().getString(R.string.contract_autopay_format, template.getName(),
                NumberFormat.getCurrencyInstance(locale).format(autopayPrice)));
    }
}
