/*
 * Classifies URLs for the app. host() returns a lowercase host only for https URLs with no user
 * info and with no port or port 443; otherwise it returns an empty string. The other checks build
 * on host().
 */
package xyz.dalnozo.app;

import java.net.URI;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/** HTTPS-only URL policy. */
public final class UrlPolicy {
  public static final String HOME = "https://sample-store.example/";
  /**
   * Holds the configured host, plus the bare host when the configured one is the www form.
   */
  private static final Set<String> SITE = siteHosts();

  private static Set<String> siteHosts() {
    String configured = URI.create("https://sample-store.example").getHost();
    Set<String> hosts = new HashSet<>(Arrays.asList(configured));
    if ("www.sample-store.example".equals(configured)) hosts.add("sample-store.example");
    return hosts;
  }

  private UrlPolicy() {}

  public static String host(String value) {
    try {
      URI uri = new URI(value);
      if (!"https".equalsIgnoreCase(uri.getScheme())) return "";
      if (uri.getRawUserInfo() != null) return "";
      if (uri.getPort() != -1 && uri.getPort() != 443) return "";
      return uri.getHost() == null ? "" : uri.getHost().toLowerCase(Locale.ROOT);
    } catch (Exception ignored) {
      return "";
    }
  }

  public static boolean isSite(String url) {
    return SITE.contains(host(url));
  }

  public static boolean inApp(String url) {
    return isSite(url);
  }

  public static boolean isHttps(String url) {
    return !host(url).isEmpty();
  }

  /**
   * True for a fixed set of schemes, compared case-insensitively. Input that cannot be parsed
   * gives false.
   */
  public static boolean externalScheme(String url) {
    try {
      String scheme = new URI(url).getScheme();
      return scheme != null && new HashSet<>(Arrays.asList("tel", "mailto", "sms", "geo", "bkash", "nagad"))
          .contains(scheme.toLowerCase(Locale.ROOT));
    } catch (Exception ignored) {
      return false;
    }
  }
}
