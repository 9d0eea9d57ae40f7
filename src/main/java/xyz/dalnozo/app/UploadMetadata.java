/*
 * Cleans client-supplied file names and MIME types, returning fixed fallbacks for unusable input.
 */
package xyz.dalnozo.app;

/** Upload metadata rules. */
public final class UploadMetadata {
  private UploadMetadata() {}

  public static String safeName(String raw) {
    if (raw == null || raw.trim().isEmpty()) return "document";
    String clean = raw.replaceAll("[^A-Za-z0-9._-]", "_");
    // Keeps the last 128 characters so the extension survives.
    if (clean.length() > 128) clean = clean.substring(clean.length() - 128);
    // Names made only of dots and underscores fall back to document; for example, "../" becomes
    // ".._".
    if (clean.equals(".") || clean.equals("..") || clean.replace(".", "").replace("_", "").isEmpty()) {
      return "document";
    }
    return clean;
  }

  public static String safeMime(String raw) {
    return raw != null && raw.matches("[A-Za-z0-9.+-]{1,64}/[A-Za-z0-9.+-]{1,64}")
        ? raw
        : "application/octet-stream";
  }
}
