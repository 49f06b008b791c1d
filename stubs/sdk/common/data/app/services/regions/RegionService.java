// Stand-in for the maker's SDK (not served by any registry): the regions service, which caches
// the countries and loads each country's provinces from the sales server stand-in.
package sdk.common.data.app.services.regions;

import com.android.volley.Response;
import com.mindbodyonline.domain.WorldRegionCountry;
import com.mindbodyonline.domain.WorldRegionProvince;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import sdk.common.api.sales.SalesServer;

public class RegionService {
    private static RegionService instance;

    private final List<WorldRegionCountry> countries = new ArrayList<>();

    public static synchronized RegionService getInstance() {
        if (instance == null) {
            instance = new RegionService();
        }
        return instance;
    }

    /** Drops the cache, as a new process would. */
    public static synchronized void reset() {
        instance = null;
    }

    /** The cached countries; empty until loadCountries has answered. */
    public List<WorldRegionCountry> getCountries() {
        return new ArrayList<>(countries);
    }

    public void loadCountries(Response.Listener<List<WorldRegionCountry>> listener, Response.ErrorListener errorListener) {
        SalesServer.get().getCountries(list -> {
            countries.clear();
            countries.addAll(list);
            listener.onResponse(getCountries());
        }, errorListener);
    }

    /** The position of the device's country in the list, or -1 when it is not there. */
    public static int getDefaultCountryIndex(List<WorldRegionCountry> countries) {
        String code = Locale.getDefault().getCountry();
        for (int i = 0; countries != null && i < countries.size(); i++) {
            if (countries.get(i).getCode().equalsIgnoreCase(code)) {
                return i;
            }
        }
        return -1;
    }

    public void getProvinces(WorldRegionCountry country, Response.Listener<List<WorldRegionProvince>> listener,
                             Response.ErrorListener errorListener) {
        SalesServer.get().getProvinces(country.getCode(), listener, errorListener);
    }
}
