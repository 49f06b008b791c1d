package com.weldaza.fma;

import sdk.common.data.app.AppInitializer;
import sdk.common.data.app.SignIn;

/**
 * The app's Application. The studio and the session come from the sign-in stand-in.
 */
public class Application extends android.app.Application {

    private static Application instance;

    public static Application getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        AppInitializer.initialize();
    }

    public SignIn getStudioSettings() {
        return SignIn.get();
    }

    public SignIn getSessionManager() {
        return SignIn.get();
    }
}
