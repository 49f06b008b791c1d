// Stand-in for the maker's SDK (not served by any registry): collection helpers.
package sdk.common.util.collections;

import java.util.Collection;

public final class CollectionUtils {
    private CollectionUtils() {
    }

    public static boolean isEmpty(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }
}
