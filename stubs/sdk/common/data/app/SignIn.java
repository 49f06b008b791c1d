// Stand-in for the sign-in service: the signed-in client, the studio and its business, read from
// the sales server stand-in's data file. It signs nobody in; it only answers who is signed in.
package sdk.common.data.app;

import sdk.common.api.sales.SalesServer;

public class SignIn {
    private long clientId;
    private int studioId;
    private String studioName;
    private String businessName;
    private String siteId;
    private String locale;

    public static SignIn get() {
        return SalesServer.get().data.signIn;
    }

    public SignIn getCurrentUser() { return this; }
    public long getClientId() { return clientId; }
    public String getStudio() { return studioName; }
    public int getStudioID() { return studioId; }
    public SignIn getBusiness() { return this; }
    public String getName() { return businessName; }
    public SignIn getGym() { return this; }
    public String getSiteid() { return siteId; }
    /** The studio's locale as a language tag, such as en-US. */
    public String getLocale() { return locale; }
}
