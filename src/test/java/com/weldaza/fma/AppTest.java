/*
 * Builds the main navigation screen, the add-card screen and the checkout screen under Robolectric
 * and checks that each one shows its key views.
 */
package com.weldaza.fma;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.widget.LinearLayout;

import com.weldaza.carousel.R;
import com.weldaza.fma.views.AddPaymentCardActivity;
import com.weldaza.fma.views.MainNavigationActivity;
import com.weldaza.fma.views.POSCheckoutActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

/** The app's screens open as issue 2 asks. */
public class AppTest extends AppTestBase {

    @Test
    public void screensOpen() {
        MainNavigationActivity main = Robolectric.buildActivity(MainNavigationActivity.class).setup().get();
        idle();
        LinearLayout list = main.findViewById(R.id.main_list);
        // The main list has exactly four entries, and the other tests rely on this when they click
        // child 1 or child 3.
        assertEquals(4, list.getChildCount());

        AddPaymentCardActivity add = Robolectric.buildActivity(AddPaymentCardActivity.class,
                AddPaymentCardActivity.createIntent(main, null, true)).setup().get();
        assertNotNull(add.findViewById(R.id.full_name_edit_text));
        assertNotNull(add.findViewById(R.id.credit_card_edit_text));
        assertNotNull(add.findViewById(R.id.add_card_expiration_et));
        idle();

        // Robolectric only records the intent that a click starts, so the checkout screen is built
        // from that recorded intent.
        list.getChildAt(1).performClick();
        android.content.Intent intent = shadowOf(main).getNextStartedActivity();
        POSCheckoutActivity checkout = Robolectric.buildActivity(POSCheckoutActivity.class, intent).setup().get();
        idle();
        assertEquals("Checkout", checkout.getSupportActionBar().getTitle().toString());
    }
}
