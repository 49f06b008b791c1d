/*
 * Builds the start screen's buttons from the catalog that SalesServer returns and opens
 * POSCheckoutActivity for the chosen item. Products, services and packages without a contract
 * template go straight to checkout. A package with a contract template first has CheckoutPresenter
 * build a cart, and onCartLoaded then opens contract checkout with that cart's package. Both
 * onCreate and onNewIntent pass their intent to showResult, so a returning purchase is toasted
 * whether it starts a new screen or reaches this instance.
 */
package com.weldaza.fma.views;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.mindbodyonline.android.api.sales.model.pos.cart.Cart;
import com.mindbodyonline.android.api.sales.model.pos.catalog.CatalogItem;
import com.mindbodyonline.android.api.sales.model.pos.packages.CatalogPackage;
import com.mindbodyonline.domain.ClassTypeObject;
import com.weldaza.carousel.R;
import com.weldaza.fma.domain.view.CheckoutPresenter;

import sdk.common.api.sales.SalesServer;
import shared.core.sales.util.CheckoutUtils;

/**
 * The start screen: lists what the studio sells and opens checkout for it. A purchase comes back
 * here with FRAGMENT_TAG_RESULT 555.
 */
public class MainNavigationActivity extends FMAActionBarActivity implements CheckoutPresenter.CartLoadListener {
    /**
     * Each contract cart request passes this activity as the listener, so the presenter's answers
     * land in onCartLoaded or onCartLoadError.
     */
    private final CheckoutPresenter presenter = new CheckoutPresenter();
    private LinearLayout list;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_navigation);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // list is assigned before the catalog request so that addButton already has a container
        // when the callback runs.
        list = findViewById(R.id.main_list);
        // Buttons are appended in the order the callback adds them: every product, then every
        // service, then every package.
        SalesServer.get().getCatalog(catalog -> {
            for (CatalogItem product : catalog.products) {
                addButton(product.getName(), () -> startActivity(
                        POSCheckoutActivity.newIntentForProduct(this, product.getId(), null, null, null)));
            }
            for (CatalogItem service : catalog.services) {
                addButton(service.getName(), () -> startActivity(POSCheckoutActivity.newIntentForService(
                        this, service, new ClassTypeObject(service.getName()), null, null)));
            }
            for (CatalogPackage catalogPackage : catalog.packages) {
                // The branch is chosen once per package when its button is built, not on click:
                // with a contract template the click starts a cart, otherwise it opens package
                // checkout directly.
                addButton(catalogPackage.getName(), catalogPackage.getContractTemplate() != null
                        ? () -> presenter.createCart(null, null, catalogPackage, this)
                        : () -> startActivity(POSCheckoutActivity.newIntentForPackage(this, catalogPackage, null, null, null)));
            }
        });
        showResult(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        showResult(intent);
    }

    /** A contract is bought from the cart that holds it. */
    @Override
    public void onCartLoaded(Cart cart) {
        startActivity(POSCheckoutActivity.newIntentForContract(this, CheckoutUtils.getCartPackage(cart)));
    }

    @Override
    public void onCartLoadError(Exception e) {
        Toast.makeText(this, R.string.generic_error_message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Only an extra equal to 555 shows the toast; a missing extra reads as 0 and shows nothing.
     */
    private void showResult(Intent intent) {
        if (intent.getIntExtra("FRAGMENT_TAG_RESULT", 0) == 555) {
            Toast.makeText(this, R.string.purchase_complete, Toast.LENGTH_SHORT).show();
        }
    }

    private void addButton(String text, Runnable action) {
        Button button = new Button(this);
        button.setText(text);
        button.setOnClickListener(view -> action.run());
        list.addView(button);
    }
}
