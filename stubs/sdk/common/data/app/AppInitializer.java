// Stand-in for the maker's SDK (not served by any registry): starts the SDK's connection to the
// sales server stand-in once per process.
package sdk.common.data.app;

import sdk.common.api.sales.SalesServer;

public final class AppInitializer {
    private AppInitializer() {
    }

    public static void initialize() {
        SalesServer.get();
    }
}
