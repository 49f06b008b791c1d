package shared.core.common.util.format.money;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * Converts money between decimal amounts and whole cents.
 */
public final class MoneyConverter {
    private MoneyConverter() {
    }

    public static long toAmount(BigDecimal value) {
        return value.movePointRight(2).setScale(0, RoundingMode.HALF_UP).longValueExact();
    }
}
