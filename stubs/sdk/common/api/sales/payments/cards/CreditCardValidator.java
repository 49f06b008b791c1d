// Stand-in for the maker's SDK (not served by any registry): tells a card's type from its number
// and checks the number with the Luhn algorithm.
package sdk.common.api.sales.payments.cards;

public final class CreditCardValidator {
    /** Type codes; 0 is an unknown number. */
    private static final String[] TYPES = {null, "Visa", "MasterCard", "AmericanExpress", "Discover", "Exchange"};
    private static final String[] PATTERNS = {null, "4(\\d{12}|\\d{15}|\\d{18})", "(5[1-5]|2[2-7])\\d{14}",
            "3[47]\\d{13}", "6(011|5\\d\\d)\\d{12}", "9\\d{15}"};

    private CreditCardValidator() {
    }

    /** Exchange cards (numbers starting with 9) are only recognised when includeExchange is set. */
    public static int getCardTypeCode(String number, boolean includeExchange) {
        int last = includeExchange ? TYPES.length - 1 : TYPES.length - 2;
        for (int code = 1; number != null && code <= last; code++) {
            if (number.matches(PATTERNS[code])) {
                return code;
            }
        }
        return 0;
    }

    public static String getCardType(String number, boolean includeExchange) {
        return TYPES[getCardTypeCode(number, includeExchange)];
    }

    public static boolean isValid(String number) {
        if (number == null || !number.matches("\\d{2,}")) {
            return false;
        }
        int sum = 0;
        for (int i = 0; i < number.length(); i++) {
            int digit = number.charAt(number.length() - 1 - i) - '0';
            if (i % 2 == 1) {
                digit = digit * 2 > 9 ? digit * 2 - 9 : digit * 2;
            }
            sum += digit;
        }
        return sum % 10 == 0;
    }
}
