/*
 * Loads Digimon names once from the client's language file and finds the names closest to OCR text
 * by edit distance.
 */
package dw3;

import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;
import java.util.TreeSet;

/** Digimon names read from the client's language file, used as an OCR lexicon. */
final class DigimonNames {
  static Set<String> all() { return Dictionary.NAMES; }

  /**
   * Returns every name tied at the smallest distance, or an empty set when the text normalizes to
   * fewer than 4 characters or the best distance exceeds 3.
   */
  static Set<String> candidates(String actual) {
    String observed = normalize(actual);
    if (observed.length() < 4) return Set.of();
    Set<String> nearest = new HashSet<>();
    int bestDistance = 99;
    for (String name : all()) {
      int distance = distance(observed, normalize(name));
      // A new best clears earlier ties before the check below adds this name.
      if (distance < bestDistance) { bestDistance = distance; nearest.clear(); }
      if (distance == bestDistance) nearest.add(name);
    }
    // Only near matches count; larger distances are different names.
    return bestDistance <= 3 ? nearest : Set.of();
  }

  private static String normalize(String text) {
    return text.toLowerCase(java.util.Locale.ROOT)
        .replace('0', 'o').replaceAll("[^a-z0-9]", "");
  }

  /**
   * Levenshtein distance kept in two rows, each cell the cheapest of insertion, deletion or
   * substitution.
   */
  private static int distance(String a, String b) {
    int[] row = new int[b.length() + 1];
    for (int j = 0; j < row.length; j++) row[j] = j;
    for (int i = 0; i < a.length(); i++) {
      int[] next = new int[row.length];
      next[0] = i + 1;
      for (int j = 0; j < b.length(); j++) {
        int substitution = a.charAt(i) == b.charAt(j) ? 0 : 1;
        next[j + 1] = Math.min(Math.min(next[j] + 1, row[j + 1] + 1), row[j] + substitution);
      }
      row = next;
    }
    return row[b.length()];
  }

  /**
   * NAMES loads on first use of all().
   */
  private static final class Dictionary {
    static final Set<String> NAMES = load();

    private static Set<String> load() {
      Set<String> names = new TreeSet<>();
      try (var zip = new java.util.zip.ZipFile(java.nio.file.Path.of(
          System.getProperty("dw3.client.root", ".")).resolve("app/client.jar").toFile());
          var input = zip.getInputStream(zip.getEntry("lang/digimon/zh.json"))) {
        var pattern = java.util.regex.Pattern.compile(
            "\"([A-Za-z][A-Za-z0-9 .()'_-]{2,63})\"\\s*:");
        var matcher = pattern.matcher(new String(input.readAllBytes(), StandardCharsets.UTF_8));
        while (matcher.find()) names.add(matcher.group(1));
      } catch (Exception ignored) {
        // A missing or unreadable client leaves the lexicon with what was read.
      }
      return Set.copyOf(names);
    }
  }
}
