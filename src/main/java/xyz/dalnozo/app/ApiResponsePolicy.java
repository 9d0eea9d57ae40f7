/*
 * Turns HTTP and connection failures into Bengali user messages. failure reads the status, the
 * media type and the start of the body, and returns the first matching message, or null when the
 * response looks like usable JSON. connectionFailure maps an exception's cause chain to a network
 * message, and the two validators accept only tightly patterned values.
 */
package xyz.dalnozo.app;

import java.util.Locale;

public final class ApiResponsePolicy {
    private ApiResponsePolicy() {
    }

    public static String failure(int status, String contentType, String body) {
        // Keeps only the lowercased media type, so "Application/JSON; charset=utf-8" becomes
        // "application/json".
        String type = contentType == null
                ? "" : contentType.toLowerCase(Locale.ROOT).split(";", 2)[0].trim();
        String preview = body == null ? "" : body.trim().toLowerCase(Locale.ROOT);
        boolean html = "text/html".equals(type)
                || preview.startsWith("<!doctype html") || preview.startsWith("<html");

        // The checks run in priority order: a hosting bot-protection page, redirects, rate
        // limiting, 404, any HTML, and then any non-JSON type. A 500 with application/json and a
        // JSON body passes all of them and returns null.
        if (html && (preview.contains("imunify360")
                || preview.contains("imunify360 bot-protection"))) {
            return "হোস্টিংয়ের Imunify360 bot protection API অনুরোধ আটকে দিয়েছে। "
            + "হোস্টিং অ্যাডমিনকে native API-এর block log যাচাই করতে বলুন।";
        }
        if (status >= 300 && status < 400) {
            return "API অন্য ঠিকানায় redirect করছে। হোস্টিংয়ের native API URL "
            + "ও HTTPS configuration যাচাই প্রয়োজন।";
        }
        if (status == 429 && (html || !"application/json".equals(type))) {
            return "অনেকবার অনুরোধ হয়েছে। কিছুক্ষণ পরে আবার চেষ্টা করুন।";
        }
        if (status == 404) {
            return "সার্ভারের native API পাওয়া যায়নি। আগে API আপডেটটি সাইটে বসান।";
        }
        if (html) {
            return "সার্ভার JSON-এর বদলে HTML পাঠিয়েছে। হোস্টিংয়ের API routing "
            + "ও protection log যাচাই প্রয়োজন।";
        }
        if (!"application/json".equals(type)) {
            return "সার্ভারের API response JSON নয়। হোস্টিংয়ের API configuration "
            + "যাচাই প্রয়োজন।";
        }
        return null;
    }

    public static String connectionFailure(Throwable failure) {
        // Returns on the first recognised class, so an UnknownHostException nested inside a
        // wrapper is still reported as DNS.
        for (Throwable cause = failure; cause != null; cause = cause.getCause()) {
            if (cause instanceof java.net.UnknownHostException) {
                return "সার্ভারের ঠিকানা খুঁজে পাওয়া যায়নি (DNS)। অন্য Wi-Fi বা মোবাইল ডেটায় একই ঠিকানা খুলে দেখুন।";
            } else if (cause instanceof javax.net.ssl.SSLException) {
                return "সার্ভারের নিরাপদ সংযোগ যাচাই হয়নি (TLS)। ফোনের সময় ও হোস্টিংয়ের সার্টিফিকেট যাচাই করুন।";
            } else if (cause instanceof java.net.SocketTimeoutException) {
                return "সার্ভার সময়মতো উত্তর দেয়নি। মোবাইল ডেটা বা Wi-Fi সংযোগে আবার পরীক্ষা করুন।";
            } else if (cause instanceof java.net.ConnectException
                    || cause instanceof java.net.NoRouteToHostException) {
                return "এই নেটওয়ার্ক থেকে সার্ভারে পৌঁছানো যায়নি।";
            }
            // Stops on a cause that refers to itself, which would otherwise loop forever.
            if (cause.getCause() == cause) break;
        }
        return "সংযোগ সম্পূর্ণ হয়নি।";
    }

    /** Keep only short, plain header values for UI diagnostics. */
    static String safeDiagnosticHeader(String value) {
        // Null, empty, values over 100 characters, or a character such as ';' or a quote give
        // null.
        return value != null && value.matches("[A-Za-z0-9 /_:.,()=+\\-]{1,100}")
                ? value : null;
    }

    public static boolean validCsrf(String value) {
        // The value must be exactly 64 lowercase hex characters, so uppercase hex is rejected.
        return value != null && value.matches("[a-f0-9]{64}");
    }
}
