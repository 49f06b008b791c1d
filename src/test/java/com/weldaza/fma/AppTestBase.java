package com.weldaza.fma;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.weldaza.fma.util.Analytics;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import sdk.common.api.sales.SalesServer;

/** Each test starts from the server stand-in's data file, as a new process would. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    @Before
    public void resetServer() {
        SalesServer.reset();
        Analytics.getInstance().getEvents().clear();
    }

    /** Lets the server stand-in's answers, posted to the main looper, arrive. */
    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
