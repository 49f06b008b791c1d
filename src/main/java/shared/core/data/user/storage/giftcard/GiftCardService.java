/*
 * One shared instance appends each saved gift card, serialised to JSON, to a string set in the
 * "gift_cards" preferences file.
 */
package shared.core.data.user.storage.giftcard;

import android.content.Context;
import android.content.SharedPreferences;

import com.mindbodyonline.android.util.JsonHelper;
import com.mindbodyonline.domain.dataModels.GiftCard;
import com.weldaza.fma.Application;

import java.util.HashSet;
import java.util.Set;

/**
 * Keeps the user's redeemed gift cards on the device, as JSON in shared preferences.
 */
public class GiftCardService {
    public static final String PREFERENCES = "gift_cards";
    public static final String KEY_CARDS = "cards";
    private static final GiftCardService INSTANCE = new GiftCardService();

    public static GiftCardService getInstance() {
        return INSTANCE;
    }

    public void save(GiftCard giftCard) {
        SharedPreferences preferences = Application.getInstance().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        // The stored set is copied before adding, because the set returned by getStringSet must
        // not be changed in place. An identical JSON string adds nothing to the set.
        Set<String> cards = new HashSet<>(preferences.getStringSet(KEY_CARDS, new HashSet<>()));
        cards.add(JsonHelper.toJson(giftCard));
        preferences.edit().putStringSet(KEY_CARDS, cards).apply();
    }
}
