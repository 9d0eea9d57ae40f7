/*
 * Checks an API query of the form action&name=value&... and returns it unchanged, throwing
 * SecurityException at the first rule it breaks. The action must be a lowercase identifier. Each
 * parameter must be on a fixed name list, appear once, and use a restricted character set. Numeric
 * ids, the order filter and percent escapes have extra rules.
 */
package xyz.dalnozo.app;

import java.util.HashSet;
import java.util.Set;

public final class ApiAction {
    private ApiAction() {}

    public static String validate(String action) {
        if (action == null || action.length() > 1_024) throw new SecurityException("Invalid API query");

        // The -1 limit keeps trailing empty parts, so "orders&" yields an empty parameter that
        // then fails the separator check.
        String[] parts = action.split("&", -1);
        if (!parts[0].matches("[a-z][a-z0-9_]{0,63}")) {
            throw new SecurityException("Invalid API action");
        }

        Set<String> names = new HashSet<>();
        for (int position = 1; position < parts.length; position++) {
            int separator = parts[position].indexOf('=');
            // A missing '=' gives -1 and a leading '=' gives 0, and both mean there is no name.
            if (separator < 1) throw new SecurityException("Invalid API parameter");

            String name = parts[position].substring(0, separator);
            String value = parts[position].substring(separator + 1);
            // Only q may be empty: "search&q=" passes, but "orders&page=" fails.
            if (value.isEmpty() && !name.equals("q")) {
                throw new SecurityException("Empty API parameter");
            }
            if (!names.add(name)) throw new SecurityException("Duplicate API parameter");
            if ((name.equals("id") || name.equals("page")
                    || name.equals("category_id")) && !value.matches("[0-9]{1,10}")) {
                throw new SecurityException("Invalid numeric parameter");
            }
            if (name.equals("filter")
                    && !value.matches("all|running|completed|delivered|cancelled")) {
                throw new SecurityException("Invalid order filter");
            }
            if (!name.matches("id|page|category_id|q|district|payment_method|filter")
                    || !value.matches("[A-Za-z0-9%._~+-]{0,512}")) {
                throw new SecurityException("Invalid API parameter");
            }

            // Each '%' needs two hex digits after it, so "a%2F" passes while "a%2" and "a%G1"
            // fail. The escapes are only checked here, not decoded.
            for (int valuePosition = 0; valuePosition < value.length(); valuePosition++) {
                if (value.charAt(valuePosition) != '%') continue;
                if (valuePosition + 2 >= value.length()
                        || !hex(value.charAt(valuePosition + 1))
                        || !hex(value.charAt(valuePosition + 2))) {
                    throw new SecurityException("Malformed encoding");
                }
            }
        }
        return action;
    }

    private static boolean hex(char character) {
        return character >= '0' && character <= '9'
                || character >= 'a' && character <= 'f'
                || character >= 'A' && character <= 'F';
    }
}
