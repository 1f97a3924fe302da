/*
 * Reads the battle command menu from fixed screen rows: a footer row that decides whether the menu
 * is open and is a submenu, the bottom label row, a top message row and five enemy HP rows. read
 * builds a Menu from these, partnerSelection re-reads the name inside a stats prompt, and
 * forcedPartner turns a Menu into a key code.
 */
package dw3;

import java.awt.Rectangle;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.util.regex.Pattern;

public final class BattleMenuVision {
  public record Menu(
      boolean visible,
      boolean submenu,
      String label,
      /** Battle message read from the top of the screen, kept separate from
          command labels. */
      String message,
      /** Highest percentage from a visible `current/max` HP label, or -1 when
          no HP label is readable. */
      int enemyHp,
      /** A partner selection prompt such as `Agumon Lv 7 HP 25/29`. */
      String selection) {
    public static final Menu NONE = new Menu(false, false, "", "", -1);

    public Menu(boolean visible, boolean submenu, String label, String message, int enemyHp) {
      this(visible, submenu, label, message, enemyHp, "");
    }

    /**
     * Both sides go through normalized, so case, spaces and punctuation are ignored.
     */
    public boolean is(String expected) {
      return normalized(label).equals(normalized(expected));
    }

    /**
     * A visible submenu label counts as a form name when it starts with a letter, has 3 to 40
     * allowed characters, and is neither a command label nor a back-to entry.
     */
    public boolean form() {
      return visible && submenu && label.matches("[A-Za-z][A-Za-z0-9 .'-]{2,39}")
          && !is("Attack") && !is("Evolve") && !is("Trade") && !is("Items") && !is("Run")
          && !normalized(label).startsWith("backto");
    }
  }

  private static final Rectangle SELECTION = new Rectangle(400, 741, 800, 27);
  private static final Pattern PARTNER_STATS = Pattern.compile(
      "^.*?\\s+Lv\\s*(\\d+)\\s+HP\\s+(\\d+)/(\\d+)$", Pattern.CASE_INSENSITIVE);

  private final HudText labels = new HudText("DotGothic16-Regular.ttf");
  private final HudText text = new HudText();

  /**
   * The level and HP numbers in a rebuilt string always come from the regex match; only the name
   * part is re-read, and any failure returns the raw text.
   */
  private String partnerSelection(BufferedImage frame, HudText.Reading raw) {
    if (!raw.confident()) return "";
    var match = PARTNER_STATS.matcher(raw.text().strip());
    if (!match.matches()) return raw.text();
    var layout = ScreenLayout.of(frame);
    // The design rectangle is mapped to frame pixels and clipped to the frame, so getRGB stays in
    // bounds.
    var bounds = layout.region(SELECTION, ScreenLayout.Anchor.BOTTOM_CENTER)
        .intersection(new Rectangle(0, 0, frame.getWidth(), frame.getHeight()));
    int left = bounds.x + bounds.width, top = bounds.y + bounds.height;
    int right = -1, bottom = -1;
    // Finds the bounding box of pixels whose red, green and blue all exceed 180.
    for (int y = bounds.y; y < bounds.y + bounds.height; y++)
      for (int x = bounds.x; x < bounds.x + bounds.width; x++) {
        int rgb = frame.getRGB(x, y);
        if (((rgb >> 16) & 0xff) > 180 && ((rgb >> 8) & 0xff) > 180 && (rgb & 0xff) > 180) {
          left = Math.min(left, x); right = Math.max(right, x);
          top = Math.min(top, y); bottom = Math.max(bottom, y);
        }
      }
    // right starts at -1, so with no bright pixel right stays below left.
    if (right < left) return raw.text();
    double scale = layout.scale();
    // Converts the box back to design coordinates, x from the screen centre and y from the bottom
    // to match BOTTOM_CENTER, padded by one pixel per side; at scale 2 a box 40 frame pixels wide
    // becomes ceil(40 / 2) + 2 = 22.
    Rectangle name = new Rectangle(
        (int) Math.floor((left - layout.width() / 2.0) / scale + ScreenLayout.DESIGN_WIDTH / 2) - 1,
        (int) Math.floor(((top - layout.height()) / scale) + ScreenLayout.DESIGN_HEIGHT) - 1,
        (int) Math.ceil((right - left + 1) / scale) + 2,
        (int) Math.ceil((bottom - top + 1) / scale) + 2);
    String label = labels.partner(frame, name, ScreenLayout.Anchor.BOTTOM_CENTER);
    if (label.isEmpty()) label = text.partner(frame, name, ScreenLayout.Anchor.BOTTOM_CENTER);
    return label.isEmpty() ? raw.text()
        : label + " Lv " + match.group(1) + " HP " + match.group(2) + "/" + match.group(3);
  }

  static String normalized(String value) {
    return value.toLowerCase(java.util.Locale.ROOT).replaceAll("[^a-z0-9]", "");
  }

  /** Key for the partner selection shown while the selected partner has no HP:
      Z when it names a known partner with a legal, positive `current/max` HP,
      Right otherwise, and 0 when the menu shows no such selection. */
  public static int forcedPartner(
      Menu menu, ClientBridge.Partner selected,
      java.util.List<ClientBridge.Partner> trusted,
      java.util.Map<String, String> aliases) {
    if (!menu.visible() || menu.submenu() || selected == null || selected.hp() > 0) return 0;
    var match = Pattern.compile(
        "^(.+?)\\s+Lv\\s*(\\d+)\\s+HP\\s+(\\d+)/(\\d+)$",
            Pattern.CASE_INSENSITIVE)
        .matcher(menu.selection().strip());
    if (!match.matches()) return 0;
    // Wrapping the name as a Reading reuses the HUD's edit-distance matching; an empty result
    // sends Right.
    String named = BattleHud.named(new HudText.Reading(match.group(1), 0.1),
        trusted, aliases);
    try {
      // A number too large for int also falls through to Right; with a matched name, 25/29 gives Z
      // while 0/29 or 30/29 gives Right.
      int hp = Integer.parseInt(match.group(3));
      int max = Integer.parseInt(match.group(4));
      if (!named.isEmpty() && max > 0 && hp > 0 && hp <= max) return KeyEvent.VK_Z;
    } catch (NumberFormatException ignored) { }
    return KeyEvent.VK_RIGHT;
  }

  public Menu read(BufferedImage frame) {
    if (frame == null) return Menu.NONE;
    var footer = text.read(frame, new Rectangle(400, 859, 900, 26), null, false,
        ScreenLayout.Anchor.BOTTOM_CENTER);
    var ordinaryLabel = labels.read(frame, SELECTION,
        "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789 .'-",
        false, ScreenLayout.Anchor.BOTTOM_CENTER);
    var message = text.read(frame, new Rectangle(400, 25, 800, 29), null, false,
        ScreenLayout.Anchor.TOP_CENTER);
    var selection = text.read(frame, SELECTION, null, false,
        ScreenLayout.Anchor.BOTTOM_CENTER);
    String footerText = normalized(footer.text());
    // Normalizing strips case and punctuation, so a footer reading "Z: Enter" becomes "zenter".
    boolean visible = footer.confident() && footerText.contains("zenter");
    // Checked on the raw footer text, even when the footer is not confident.
    boolean submenu = footer.text().matches(".*\\bX\\b.*");
    int enemyHp = -1;
    for (int y : new int[] {97, 121, 172, 249, 325}) {
      var bar = BattleHud.fraction(text.read(frame, new Rectangle(1472, y, 104, 23),
          "0123456789/", false, ScreenLayout.Anchor.TOP_RIGHT));
      // The long product avoids int overflow; 25/29 gives 2500 / 29 = 86, and the highest row
      // wins.
      if (bar != null) enemyHp = Math.max(enemyHp, (int) (100L * bar[0] / bar[1]));
    }
    // A recognised action label takes precedence over plain OCR of the label row.
    String action = visible ? labels.action(frame, SELECTION,
        ScreenLayout.Anchor.BOTTOM_CENTER) : "";
    // A submenu without a recognised action takes its label from the Digimon name dictionary
    // instead of plain OCR.
    if (visible && submenu && action.isEmpty()) {
      String accepted = labels.label(frame, SELECTION, ScreenLayout.Anchor.BOTTOM_CENTER,
          DigimonNames.all());
      return new Menu(true, true, accepted, message.confident() ? message.text() : "",
          enemyHp, partnerSelection(frame, selection));
    }
    // Otherwise the label is the action, else the stripped plain OCR when visible and confident,
    // else empty.
    return new Menu(visible, submenu,
        !action.isEmpty() ? action : (visible && ordinaryLabel.confident()
        ? ordinaryLabel.text().strip() : ""),
        message.confident() ? message.text() : "", enemyHp,
        partnerSelection(frame, selection));
  }
}
