/*
 * Maps an operation's JSON, or a free-text type token, to display labels, a kind and a test-type
 * text. fromEinsatz uses explicit kategorie fields when they exist. Without them, it takes
 * einsatzart or title and lets resolve classify the normalised token by keywords. The first
 * matching rule wins.
 */
package com.vellevia.app;

import java.util.Locale;

import org.json.JSONObject;

/**
 * Anzeige-Kategorie eines Einsatzes: Alarmierung, Warntag oder Entwarnung.
 */
final class EinsatzKategorie {
  final String groupLabel;
  final String categoryLabel;
  final String categorySub;
  /**
   * resolve only produces warntag, warntag_ende or einsatz here, but an explicit kategorieKind
   * from JSON can be any string.
   */
  final String kind;
  final String testart;

  public EinsatzKategorie(String groupLabel, String categoryLabel, String categorySub, String kind, String testart) {
    this.groupLabel = groupLabel;
    this.categoryLabel = categoryLabel;
    this.categorySub = categorySub;
    this.kind = kind;
    this.testart = testart;
  }

  public static EinsatzKategorie fromEinsatz(JSONObject einsatz) {
    // Null input is classified like an empty token, which falls through to the generic Einsatz
    // category.
    if (einsatz == null) return resolve("");
    String kind = einsatz.optString("kategorieKind", "");
    String label = einsatz.optString("kategorieLabel", "");
    String sub = einsatz.optString("kategorieSub", "");
    String testart = einsatz.optString("testart", "");
    String group = einsatz.optString("kategorieGroup", "");
    // An explicit label or an explicit kind is enough to skip keyword matching. A missing label
    // becomes Einsatz and a missing kind becomes einsatz. Group, sub and testart are kept as
    // given, even when empty.
    if (!label.isEmpty() || !kind.isEmpty()) {
      return new EinsatzKategorie(group, label.isEmpty() ? "Einsatz" : label, sub,
        kind.isEmpty() ? "einsatz" : kind, testart);
    }
    // einsatzart is used when it has non-blank text; otherwise title is used.
    String token = firstNonEmpty(einsatz.optString("einsatzart", ""), einsatz.optString("title", ""));
    return resolve(token);
  }

  public static boolean isWarntagEnde(JSONObject einsatz) {
    // Returns true only when the explicit or resolved kind is exactly warntag_ende.
    return "warntag_ende".equals(fromEinsatz(einsatz).kind);
  }

  private static String displaySub(String raw) {
    return raw == null ? "" : raw.trim();
  }

  private static String firstNonEmpty(String a, String b) {
    if (a != null && !a.trim().isEmpty()) return a.trim();
    if (b != null && !b.trim().isEmpty()) return b.trim();
    return "";
  }

  /**
   * Lowercases with German rules, folds umlauts and ß to single ASCII letters, and turns every run
   * of other characters into one space. For example, "H-Gefahr Öl" becomes "h gefahr ol".
   */
  private static String norm(String raw) {
    return (raw == null ? "" : raw)
      .toLowerCase(Locale.GERMAN)
      .replace('\u00e4', 'a')
      .replace('\u00f6', 'o')
      .replace('\u00fc', 'u')
      .replace('\u00df', 's')
      .replaceAll("[^a-z0-9]+", " ")
      .trim();
  }

  public static EinsatzKategorie resolve(String token) {
    String t = norm(token);
    // This check must come before the plain warntag check, because an end-of-drill token also
    // contains warntag.
    if (t.contains("warntag") && (t.contains("beendet") || t.contains("entwarn"))) {
      return new EinsatzKategorie("WARN ENTWARNUNG", "Entwarnung", "Entwarnung", "warntag_ende", "Warntag beendet");
    }
    if (t.contains("warntag") || t.contains("probealarm") || t.contains("warnungstag")) {
      return new EinsatzKategorie("WARN", "Warnung", "Probealarm", "warntag", "Warntag");
    }
    // The patterns with spaces match hyphenated codes after norm, since "H-Gas" becomes "h gas".
    // This branch comes before the "h " prefix test, so these codes are not filed as general
    // assistance.
    if (t.contains("h gas") || t.contains("hgefahr") || t.contains("gefahrgut") || t.contains("gefahrstoff") || t.contains("h gefahr")) {
      String sub = t.contains("gas") ? "Gefahrstoffe / Gas" : "Gefahrstoffe";
      return new EinsatzKategorie("HILFELEISTUNG", "Gefahrguteinsatz", sub, "einsatz", "");
    }
    // The prefix tests catch codes such as "F 2" or "F3". The substring tests, such as wald, also
    // match inside longer words.
    if (t.startsWith("f ") || t.startsWith("f1") || t.startsWith("f2") || t.startsWith("f3") || t.startsWith("f4")
      || t.contains("brand") || t.contains("bma") || t.contains("rwm") || t.contains("wald")) {
      // For these categories the sub text is the original token, trimmed, not the normalised form.
      return new EinsatzKategorie("BRAND", "Brandeinsatz", displaySub(token), "einsatz", "");
    }
    if (t.contains("unwetter")) {
      return new EinsatzKategorie("UNWETTER", "Unwettereinsatz", displaySub(token), "einsatz", "");
    }
    if (t.startsWith("h ") || t.contains("hilfe")) {
      return new EinsatzKategorie("HILFELEISTUNG", "Hilfeleistungseinsatz", displaySub(token), "einsatz", "");
    }
    return new EinsatzKategorie("HILFELEISTUNG", "Einsatz", displaySub(token), "einsatz", "");
  }
}
