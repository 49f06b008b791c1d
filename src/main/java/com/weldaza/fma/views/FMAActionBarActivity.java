package com.weldaza.fma.views;

import androidx.appcompat.app.AppCompatActivity;

import sdk.common.data.app.SignIn;

/**
 * Base of the app's screens with an action bar: gives them the signed-in user and the business.
 */
public class FMAActionBarActivity extends AppCompatActivity {

    public SignIn getCredentialsManager() {
        return SignIn.get();
    }

    public SignIn getBusinessSettings() {
        return SignIn.get();
    }
}
