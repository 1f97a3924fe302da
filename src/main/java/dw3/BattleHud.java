package dw3;

import java.awt.Rectangle;
import java.awt.image.BufferedImage;

/**
 * Reads the DW3 battle HUD: enemy level, party slots and active partner.
 * Nothing here writes to the screen; it only classifies it.
 *
 * Party state comes from the game's own colours. The active partner's portrait
 * frame is outlined in 0xf4f6ff.
 */
public final class BattleHud {
  private static final String LETTERS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";
  private static final HudText LABELS = new HudText("DotGothic16-Regular.ttf");

  /** Enemy level: the highest confident `Lv` reading up to 100, or 0 when none is readable. */
  public static int enemyLevel(BufferedImage f, HudText text) {
    int best = 0;
    for (int y : new int[] {88, 146, 204}) {
      var reading = text.read(f, new Rectangle(1490, y, 105, 28), "Lv0123456789", false,
          ScreenLayout.Anchor.TOP_RIGHT);
      if (!reading.confident() || !reading.text().replace(" ", "").matches("(?i)Lv[0-9]+"))
        continue;
      int level = HudText.level(reading);
      if (level <= 100) best = Math.max(best, level);
    }
    return best;
  }

  /** The active partner's name straight from the combat HUD. */
  public static String primary(BufferedImage f, HudText text, java.util.List<ClientBridge.Partner> party) {
    return primary(f, text, party, java.util.Map.of());
  }

  public static String primary(BufferedImage f, HudText text,
      java.util.List<ClientBridge.Partner> party, java.util.Map<String, String> aliases) {
    return identifyPrimary(f, text, party, aliases).partner();
  }

  public record Identity(String partner, String form) {}

  /** Name and current form are different OCR evidence. The form is only taken
      from the top nameplate matched against the Digimon dictionary. */
  public static Identity identifyPrimary(BufferedImage f, HudText text,
      java.util.List<ClientBridge.Partner> party, java.util.Map<String, String> aliases) {
    // Measure the panel's right edge by its border colour instead of trusting a
    // nominal width.
    int right = 132;
    double scale = ScreenLayout.of(f).scale();
    for (int x = 100; x < 360; x++) {
      int sx = Math.min(f.getWidth() - 1, (int) (x * scale));
      if ((f.getRGB(sx, (int) (98 * scale)) & 0xffffff) == 0x7a3cb4) right = x;
    }
    Rectangle nameplate = new Rectangle(39, 77, Math.max(82, right - 49), 18);
    var top = text.read(f, nameplate, LETTERS, false);
    String name = named(top, party, aliases);
    if (!name.isEmpty()) return new Identity(name, "");
    // With the other two party slots named, the top slot is the remaining member.
    var second = named(text.read(f, new Rectangle(39, 242, 250, 20), LETTERS, false), party, aliases);
    var third = named(text.read(f, new Rectangle(39, 340, 250, 20), LETTERS, false), party, aliases);
    if (party.size() == 3 && !second.isEmpty() && !third.isEmpty() && !second.equals(third)) {
      var remaining = party.stream()
          .filter(candidate -> !candidate.name().equals(second) && !candidate.name().equals(third))
          .toList();
      // Exactly one party member must be left unclaimed.
      if (remaining.size() != 1) return new Identity("", "");
      // The top nameplate then shows a form name rather than the partner's name.
      String form = LABELS.label(f, nameplate, ScreenLayout.Anchor.TOP_LEFT,
          DigimonNames.candidates(top.text()));
      return form.isEmpty() ? new Identity("", "")
          : new Identity(remaining.get(0).name(), form);
    }
    // Otherwise the active party member is unknown.
    return new Identity("", "");
  }

  /** Reads the HUD turn prompt and maps it to a known party member; any other
      prompt yields an empty name. */
  public static String turn(BufferedImage f, java.util.List<ClientBridge.Partner> party,
      java.util.Map<String, String> aliases) {
    java.util.Map<String, String> prompts = new java.util.HashMap<>();
    for (var partner : party) prompts.put(partner.name() + "'s turn.", partner.name());
    aliases.forEach((alias, canonical) -> prompts.put(alias + "'s turn.", canonical));
    java.util.Set<String> candidates = new java.util.HashSet<>(prompts.keySet());
    for (String fallback : java.util.List.of(
        "Agumon", "Guilmon", "Bearmon", "Patamon", "Kotemon",
        "Monmon", "Renamon", "Veemon", "Palmon"))
      candidates.add(fallback + "'s turn.");
    String label = LABELS.label(f, new Rectangle(590, 25, 420, 29),
        ScreenLayout.Anchor.TOP_CENTER, candidates);
    return prompts.getOrDefault(label, "");
  }

  public static int deployed(BufferedImage frame, HudText text,
      java.util.List<ClientBridge.Partner> party, java.util.Map<String, String> aliases) {
    int count = 0;
    for (int y : new int[] {242, 340})
      if (!named(text.read(frame, new Rectangle(39, y, 250, 20), LETTERS, false),
          party, aliases).isEmpty()) count++;
    return 1 + count;
  }

  /**
   * Resolve OCR text to a party member by edit distance. A match needs a
   * distance of at most 3 and must be strictly closer than any other member.
   */
  private static String named(HudText.Reading reading,
      java.util.List<ClientBridge.Partner> party) {
    return named(reading, party, java.util.Map.of());
  }

  static String named(HudText.Reading reading,
      java.util.List<ClientBridge.Partner> party, java.util.Map<String, String> aliases) {
    if (!reading.confident()) return "";
    String compact = reading.text().toLowerCase(java.util.Locale.ROOT).replace(" ", "");
    String best = "";
    int bestDistance = 99;
    int secondDistance = 99;
    java.util.Map<String, Integer> byParticipant = new java.util.HashMap<>();
    java.util.Map<String, String> labels = new java.util.HashMap<>(aliases);
    for (var partner : party) labels.put(partner.name(), partner.name());
    for (var labelEntry : labels.entrySet()) {
      var target = labelEntry.getKey().toLowerCase(java.util.Locale.ROOT);
      int[] row = new int[target.length() + 1];
      for (int j = 0; j < row.length; j++) row[j] = j;
      for (int i = 0; i < compact.length(); i++) {
        int[] next = new int[row.length];
        next[0] = i + 1;
        for (int j = 0; j < target.length(); j++)
          next[j + 1] = Math.min(Math.min(next[j] + 1, row[j + 1] + 1),
              row[j] + (compact.charAt(i) == target.charAt(j) ? 0 : 1));
        row = next;
      }
      byParticipant.merge(labelEntry.getValue(), row[target.length()], Math::min);
    }
    for (var candidate : byParticipant.entrySet()) {
      int distance = candidate.getValue();
      if (distance < bestDistance) {
        secondDistance = bestDistance;
        bestDistance = distance;
        best = candidate.getKey();
      } else {
        secondDistance = Math.min(secondDistance, distance);
      }
    }
    return bestDistance <= 3 && secondDistance > bestDistance ? best : "";
  }

  /** Second nameplate's partner with the HP and SP read from its panel; null
      unless both read as legal `current/max` fractions. */
  public static ClientBridge.Partner secondary(BufferedImage f, HudText text,
      java.util.List<ClientBridge.Partner> party) {
    return secondary(f, text, party, java.util.Map.of());
  }

  public static ClientBridge.Partner secondary(BufferedImage f, HudText text,
      java.util.List<ClientBridge.Partner> party, java.util.Map<String, String> aliases) {
    String name = named(text.read(f, new Rectangle(39, 242, 250, 20), LETTERS, false),
        party, aliases);
    if (name.isEmpty()) return null;
    var partner = party.stream().filter(item -> item.name().equals(name)).findFirst()
        .orElse(null);
    if (partner == null) return null;
    var hp = fraction(text.read(f, new Rectangle(257, 265, 120, 20), "0123456789/", false));
    var sp = fraction(text.read(f, new Rectangle(257, 289, 120, 20), "0123456789/", false));
    if (hp == null || sp == null) return null;
    return new ClientBridge.Partner(partner.slot(), partner.name(), partner.level(),
        hp[0], hp[1], sp[0], sp[1]);
  }

  static int[] fraction(HudText.Reading reading) {
    if (!reading.confident()) return null;
    var match = java.util.regex.Pattern.compile("^(\\d+)/(\\d+)$")
        .matcher(reading.text().replace(" ", ""));
    if (!match.matches()) return null;
    try {
      int value = Integer.parseInt(match.group(1));
      int maximum = Integer.parseInt(match.group(2));
      return maximum > 0 && value >= 0 && value <= maximum ? new int[] {value, maximum} : null;
    } catch (NumberFormatException ignored) {
      return null;
    }
  }

  public record State(
      /** Index of the partner under the highlighted frame, or -1 when none is unique. */
      int active,
      /** Alive flags for the three party slots. */
      boolean[] alive) {}

  public static State read(BufferedImage frame) {
    double scale = ScreenLayout.of(frame).scale();
    int active = -1;
    boolean[] alive = new boolean[3];
    int aliveCount = 0;
    boolean ambiguous = false;
    int[] centreX = {32, 54, 78};
    for (int i = 0; i < centreX.length; i++) {
      int outline = 0, green = 0, border = 0;
      for (int y = (int) (204 * scale); y < (int) (224 * scale); y++)
        for (int x = (int) ((centreX[i] - 10) * scale); x < (int) ((centreX[i] + 10) * scale); x++) {
          int c = frame.getRGB(x, y) & 0xffffff;
          if (c == 0xf4f6ff) outline++;
          if (c == 0x6ee69a) green++;
          if (c == 0x4a5596) border++;
        }
      // Too few gauge pixels: no portrait cell in this slot. Thresholds scale by area.
      if (green + border < 60 * scale * scale) continue;
      aliveCount++;
      alive[i] = green > 50 * scale * scale;
      if (outline > 40 * scale * scale) {
        if (active >= 0) ambiguous = true; // ambiguous: say so below
        active = i;
      }
    }
    // The active slot is only trusted when all three portraits are visible.
    if (aliveCount != 3 || ambiguous) active = -1;
    return new State(active, alive);
  }
}
