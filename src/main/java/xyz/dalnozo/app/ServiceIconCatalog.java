/*
 * Maps a service's title and category text to an icon symbol and a tint colour. select lowercases
 * both strings with the root locale and joins them into one text. It then walks an ordered chain
 * of English and Bengali keyword tests and returns the first that matches, so the order of the
 * tests decides ties. Some tests read only the title, some only the category, and some both. color
 * runs select again and maps the chosen symbol name to an opaque ARGB value.
 */
package xyz.dalnozo.app;

import java.util.Locale;

public final class ServiceIconCatalog {
  /**
   * Result of select: a name, a glyph code point, and whether the glyph comes from the brand font
   * rather than the solid one. The constructor is package-private, so code outside this package
   * cannot create one.
   */
  public static final class Symbol {
    public final String name;
    public final int code;
    public final boolean brand;

    Symbol(String name, int code, boolean brand) {
      this.name = name;
      this.code = code;
      this.brand = brand;
    }
  }

  /**
   * Returns true as soon as any needle is a substring of text, and false when no needles are
   * given. This is plain substring search, so a needle also matches inside longer words.
   */
  private static boolean has(String text, String... needles) {
    for (String needle : needles) {
      if (text.contains(needle)) {
        return true;
      }
    }
    return false;
  }

  private static Symbol solidSymbol(String name, int code) {
    return new Symbol(name, code, false);
  }

  public static Symbol select(String rawTitle, String rawCategory) {
    // Null becomes empty, so a missing title or category matches nothing. With both null, all is a
    // single space and the chain ends at the document fallback.
    String title = rawTitle == null ? "" : rawTitle.toLowerCase(Locale.ROOT);
    String category = rawCategory == null ? "" : rawCategory.toLowerCase(Locale.ROOT);
    // The space stops the end of the title and the start of the category from forming a keyword
    // across the join.
    String all = title + " " + category;

    if (has(all, "মোবাইল ব্যাংকিং", "mobile banking", "bkash", "বিকাশ", "নগদ")) {
      return solidSymbol("banking", 0xF4C0);
    }
    if (has(all, "মোবাইল রিচার্জ", "mobile recharge")) {
      return solidSymbol("mobile", 0xF3CD);
    }
    if (has(all, "ডাটা প্যাকেজ", "data package")) {
      return solidSymbol("data", 0xF1EB);
    }
    // Besides the keyword list, the regex accepts tin as a whole word, optionally led by e, e- or
    // e and a space. "tin registration" matches, but "printing" does not, because \b needs a word
    // boundary before tin.
    if (has(all, "টিন নিবন্ধন", "e-tin", "ই-টিন", "টিন সার্টিফিকেট", "কর সেবা") || all.matches("(?s).*\\b(?:e[- ]?)?tin\\b.*")) {
      return solidSymbol("tax", 0xF1EC);
    }
    if (has(title, "পাসপোর্ট", "passport")) {
      return solidSymbol("passport", 0xF5AB);
    }
    // Titles naming both birth and death go to birth-certificate. This test must come before the
    // death-only one below, or such titles would get the death icon.
    if ((has(title, "birth") && has(title, "death")) || (has(title, "জন্ম") && has(title, "মৃত্যু"))) {
      return solidSymbol("birth-certificate", 0xF77C);
    }
    if (has(title, "মৃত্যু", "death")) {
      return solidSymbol("death-certificate", 0xF4BA);
    }
    if (has(title, "জন্ম", "birth")) {
      return solidSymbol("birth-certificate", 0xF77C);
    }
    if (has(title, "বিএমইটি", "bmet")) {
      return solidSymbol("bmet", 0xF47F);
    }
    if (has(category, "driving") || has(title, "ড্রাইভিং", "\u0997\u09be\u09a1\u09bc\u09bf\u09b0", "মোটর", "রুট পারমিট")) {
      return solidSymbol("driving", 0xF1B9);
    }
    if (has(all, "national identity", "nid", "এনআইডি",
        "\u099c\u09be\u09a4\u09c0\u09af\u09bc \u09aa\u09b0\u09bf\u099a\u09af\u09bc",
        "\u099c\u09be\u09a4\u09c0\u09df \u09aa\u09b0\u09bf\u099a\u09df")) {
      return solidSymbol("identity", 0xF2C2);
    }
    // Example: title "Gas bill" with category "Bill Payment" gives all = "gas bill bill payment".
    // No earlier test matches, this one does, and the title contains gas, so the result is gas
    // 0xF06D. A bill whose title names none of the listed utilities defaults to electricity.
    if (has(all, "bill payment", "বিল পরিশোধ", "বিল পেমেন্ট")) {
      if (has(title, "গ্যাস", "gas")) return solidSymbol("gas", 0xF06D);
      if (has(title, "পানি", "water")) return solidSymbol("water", 0xF043);
      if (has(title, "ইন্টারনেট", "internet")) return solidSymbol("internet", 0xF1EB);
      return solidSymbol("electricity", 0xF0E7);
    }
    // The transport type is read from the title only. A ticket whose title names none of them gets
    // the generic ticket symbol.
    if (has(category, "ticket") || has(title, "টিকিট", "টিকেট")) {
      if (has(title, "ট্রেন", "রেল", "train")) return solidSymbol("train", 0xF238);
      if (has(title, "বাস", "bus")) return solidSymbol("bus", 0xF207);
      if (has(title, "লঞ্চ", "জাহাজ", "ship")) return solidSymbol("ship", 0xF21A);
      if (has(title, "বিমান", "flight", "plane")) return solidSymbol("flight", 0xF072);
      return solidSymbol("ticket", 0xF145);
    }
    if (has(all, "hotel", "হোটেল")) {
      return solidSymbol("hotel", 0xF594);
    }
    if (has(all, "জিডি", "general diary")) {
      return solidSymbol("police-report", 0xF505);
    }
    if (has(category, "police clearance") || has(title,
        "\u09aa\u09c1\u09b2\u09bf\u09b6 \u0995\u09cd\u09b2\u09bf\u09af\u09bc\u09be\u09b0\u09c7\u09a8\u09cd\u09b8",
        "\u09aa\u09c1\u09b2\u09bf\u09b6 \u0995\u09cd\u09b2\u09bf\u09df\u09be\u09b0\u09c7\u09a8\u09cd\u09b8")) {
      return solidSymbol("police-clearance", 0xF3ED);
    }
    if (has(category, "mofa", "attestation") || has(title,
        "\u09b8\u09a4\u09cd\u09af\u09be\u09af\u09bc\u09a8",
        "\u09b8\u09a4\u09cd\u09af\u09be\u09df\u09a8",
        "\u09b8\u09a4\u09cd\u09af\u09be\u09df\u09bf\u09a4",
        "\u09b8\u09a4\u09cd\u09af\u09be\u09af\u09bc\u09bf\u09a4")) {
      return solidSymbol("attestation", 0xF5BF);
    }
    if (has(all, "visa", "ভিসা")) {
      return solidSymbol("visa", 0xF5B0);
    }
    if (has(all, "land services", "\u0996\u09a4\u09bf\u09af\u09bc\u09be\u09a8", "\u0996\u09a4\u09bf\u09df\u09be\u09a8",
        "নামজারি", "পর্চা", "ভূমি", "জমি")) {
      return solidSymbol("land", 0xF5A0);
    }
    if (has(category, "notary", "নোটারি") || has(title, "হলফনামা", "কাবিননামা", "নিকাহনামা",
        "\u09ac\u09bf\u09af\u09bc\u09c7\u09b0", "বিবাহ")) {
      return solidSymbol("notary", 0xF56C);
    }
    if (has(category, "professional cv") || has(title, "সিভি", "কভার লেটার", "রিজিউম")) {
      // Titles that also contain the keyword in the ternary get glyph 0xF0E0. The rest get 0xF15C,
      // the same code as the document fallback.
      return solidSymbol("resume", has(title, "কভার") ? 0xF0E0 : 0xF15C);
    }
    if (has(category, "facebook") || has(title, "ফেসবুক")) {
      // Only the two social symbols are built with brand set, so only they draw from the brand
      // font.
      return new Symbol("facebook", 0xF09A, true);
    }
    if (has(category, "youtube") || has(title, "ইউটিউব")) {
      return new Symbol("youtube", 0xF167, true);
    }
    if (has(category, "government allowance") || has(title, "ভাতা")) {
      return solidSymbol("allowance", 0xF4C0);
    }
    if (has(category, "boesl", "recruitment", "government job") || has(title,
        "\u09a8\u09bf\u09af\u09bc\u09cb\u0997", "\u09a8\u09bf\u09df\u09cb\u0997", "চাকরি")) {
      return solidSymbol("employment", 0xF0B1);
    }
    if (has(category, "trade license") || has(title, "ট্রেড লাইসেন্স")) {
      return solidSymbol("trade-license", 0xF54E);
    }
    if (has(category, "character certificate", "citizen services") || has(title, "নাগরিকত্ব",
        "\u0993\u09af\u09bc\u09be\u09b0\u09bf\u09b6\u09be\u09a8", "\u0993\u09df\u09be\u09b0\u09bf\u09b6\u09be\u09a8",
        "চারিত্রিক", "পারিবারিক", "সনদপত্র", "নাগরিক সেবা")) {
      return solidSymbol("certificate", 0xF0A3);
    }
    if (has(category, "admission") || has(title, "ভর্তি")) {
      return solidSymbol("education", 0xF19D);
    }
    if (has(category, "courier", "\u0995\u09c1\u09b0\u09bf\u09af\u09bc\u09be\u09b0", "\u0995\u09c1\u09b0\u09bf\u09df\u09be\u09b0")
        || has(title, "পার্সেল", "ডেলিভারি")) {
      return solidSymbol("courier", 0xF0D1);
    }
    if (has(category, "website") || has(title, "\u0993\u09af\u09bc\u09c7\u09ac\u09b8\u09be\u0987\u099f",
        "\u0993\u09df\u09c7\u09ac\u09b8\u09be\u0987\u099f", "ল্যান্ডিং পেজ")) {
      return solidSymbol("website", 0xF0AC);
    }
    if (has(category, "graphic", "গ্রাফিক") || has(title, "লোগো ডিজাইন", "ব্যানার ডিজাইন",
        "\u09ab\u09cd\u09b2\u09be\u09af\u09bc\u09be\u09b0", "ভিজিটিং কার্ড")) {
      return solidSymbol("design", 0xF1FC);
    }
    if (has(category, "software", "\u09b8\u09ab\u099f\u0993\u09af\u09bc\u09cd\u09af\u09be\u09b0",
        "\u09b8\u09ab\u099f\u0993\u09df\u09cd\u09af\u09be\u09b0")) {
      return solidSymbol("software", 0xF5FC);
    }
    // These category-only checks run after every title rule. Example: category "passport" with
    // title "Visa application" yields visa, because the visa test matches first.
    if (has(category, "passport")) {
      return solidSymbol("passport", 0xF5AB);
    }
    if (has(category, "birth", "death")) {
      return solidSymbol("birth-certificate", 0xF77C);
    }
    if (has(category, "bmet")) {
      return solidSymbol("bmet", 0xF47F);
    }
    return solidSymbol("document", 0xF15C);
  }

  /**
   * Recomputes select for the same inputs and switches on the symbol name. Names without a case
   * fall to the default green: ticket, train, bus, ship, flight, hotel, resume, allowance and
   * document.
   */
  public static int color(String rawTitle, String rawCategory) {
    Symbol symbol = select(rawTitle, rawCategory);
    switch (symbol.name) {
      case "passport": return 0xFFA71920;
      case "identity": return 0xFFCB2731;
      case "birth-certificate": return 0xFF6CB3D5;
      case "death-certificate": return 0xFF8B7BA5;
      case "driving": return 0xFF26684B;
      case "police-clearance":
      case "police-report": return 0xFFB18A39;
      case "tax": return 0xFF9D50D7;
      case "land": return 0xFF59A34B;
      case "visa": return 0xFF399AB0;
      case "banking": return 0xFF299E98;
      case "mobile": return 0xFF75A98A;
      case "data":
      case "internet": return 0xFF5F9DB8;
      case "electricity": return 0xFF728B7D;
      case "gas": return 0xFFB86B9F;
      case "water": return 0xFF5AA7C6;
      case "education": return 0xFF8F7AB5;
      case "employment":
      case "bmet": return 0xFFB98341;
      case "software":
      case "website": return 0xFF6C82B1;
      case "design": return 0xFFC87C8D;
      case "facebook": return 0xFF357AC6;
      case "youtube": return 0xFFD66C70;
      case "trade-license": return 0xFF009F8B;
      case "attestation": return 0xFFDC8D2B;
      case "courier": return 0xFFF29226;
      case "notary":
      case "certificate": return 0xFFA18B57;
      default: return 0xFF279B78;
    }
  }
}
