/*
 * Reduces checkout phone input to a Bangladesh subscriber number, then formats it internationally.
 */
package xyz.dalnozo.app;

/** Canonical Bangladesh mobile number helpers for checkout inputs. */
final class CheckoutPhone {
    static String subscriber(String value) {
        if (value == null) return "";
        StringBuilder result = new StringBuilder();
        // Bengali digits become ASCII, and spaces, hyphens and parentheses are dropped. Then one
        // prefix (+880, 880 or 0) is removed, so "+880 1712-345678" gives "1712345678".
        for (char character : value.trim().toCharArray()) {
            if (character >= '০' && character <= '৯') {
                character = (char) (character + ('0' - '০'));
            }
            if (character != ' ' && character != '-' && character != '(' && character != ')') {
                result.append(character);
            }
        }
        String digits = result.toString();
        if (digits.startsWith("+880")) return digits.substring(4);
        if (digits.startsWith("880")) return digits.substring(3);
        if (digits.startsWith("0")) return digits.substring(1);
        return digits;
    }

    static String international(String value) {
        String local = subscriber(value);
        // The number must be 10 digits: a 1, then 3–9. Null input becomes "" and throws here.
        if (!local.matches("1[3-9][0-9]{8}")) {
            throw new IllegalArgumentException("Invalid Bangladesh mobile number");
        }
        return "+880" + local;
    }
}
