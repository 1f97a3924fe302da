/*
 * Reads the team panel from a frame. It covers three fixed rows, taking each name from a
 * font-specific recognizer and the level and HP from the caller's HudText, all with the CENTER
 * anchor. Rows that fail to parse or validate are skipped, and HP becomes a percentage. menuOpen
 * checks menu pixels near the bottom-right corner, and teamButton scans one pixel row for evenly
 * spaced button shapes and returns the leftmost.
 */
package dw3;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

public final class TeamVision {
  private static final HudText NAMES = new HudText("DotGothic16-Regular.ttf");

  /**
   * Spaces are removed first, and the -1 returned on failure is rejected by the range checks in
   * read.
   */
  private static int number(String text) {
    try {
      return Integer.parseInt(text.replace(" ", ""));
    } catch (NumberFormatException ignored) {
      return -1;
    }
  }

  public static List<ClientBridge.Partner> read(BufferedImage frame, HudText ocr) {
    var team = new ArrayList<ClientBridge.Partner>();
    // Names come from the menu-name recognizer; level and HP from HudText.
    for (int i = 0; i < 3; i++) {
      String name = NAMES.partner(frame, new Rectangle(482, 219 + i * 80, 174, 31),
          ScreenLayout.Anchor.CENTER);
      var levelReading = ocr.read(frame, new Rectangle(729, 219 + i * 80, 51, 31), "Lv0123456789", false,
          ScreenLayout.Anchor.CENTER);
      var hpReading = ocr.read(frame, new Rectangle(660, 252 + i * 80, 124, 27), "0123456789/", false,
          ScreenLayout.Anchor.CENTER);
      if (name.isBlank() || !levelReading.confident() || !hpReading.confident())
        continue;
      // The level is the trailing digit run, so "Lv12" gives 12, and the HP pattern reads "45/120"
      // as 45 and 120.
      var level = Pattern.compile("(\\d+)$").matcher(levelReading.text().replace(" ", ""));
      var hp = Pattern.compile("(\\d+)/(\\d+)").matcher(hpReading.text().replace(" ", ""));
      if (!level.find() || !hp.find())
        continue;
      int levelValue = number(level.group(1));
      int hpValue = number(hp.group(1));
      int maxValue = number(hp.group(2));
      if (levelValue < 1 || levelValue > 999 || hpValue < 0 || maxValue < 1 || hpValue > maxValue)
        continue;
      // HP is stored as a percentage of the maximum.
      team.add(new ClientBridge.Partner(i, name, levelValue, (int) Math.round(hpValue * 100.0 / maxValue), 100, -1, 0));
    }
    return List.copyOf(team);
  }

  public static boolean menuOpen(BufferedImage frame) {
    var layout = ScreenLayout.of(frame);
    int menuHits = 0;
    // Probes outside the frame count as misses, and three of the four must show a menu colour.
    for (var probe : new int[][] {{920, 841}, {930, 841}, {940, 884}, {980, 841}}) {
      var pixel = layout.point(probe[0], probe[1], ScreenLayout.Anchor.BOTTOM_RIGHT);
      if (pixel.x < 0 || pixel.y < 0 || pixel.x >= frame.getWidth() || pixel.y >= frame.getHeight())
        continue;
      int rgb = frame.getRGB(pixel.x, pixel.y) & 0xFFFFFF;
      if (rgb == 0xB48AE6 || rgb == 0xC48FE6 || rgb == 0x8F9BE6)
        menuHits++;
    }
    return menuHits >= 3;
  }

  public static boolean panelOpen(BufferedImage frame, HudText ocr) {
    return !read(frame, ocr).isEmpty();
  }

  /** Finds the Team tab at the left end of the evenly spaced button row, or null. */
  public static Point teamButton(BufferedImage frame) {
    if (!menuOpen(frame))
      return null;
    var layout = ScreenLayout.of(frame);
    double unit = layout.unit();
    int y = layout.point(1564, 885, ScreenLayout.Anchor.BOTTOM_RIGHT).y;
    var dialogRight = layout.point(1564, 863, ScreenLayout.Anchor.BOTTOM_RIGHT);
    if (y < 0 || y >= frame.getHeight())
      return null;
    var runs = new ArrayList<Integer>();
    int start = -1;
    // A run still open when the scan stops is never recorded, so a button cut off by the bound is
    // ignored.
    for (int x = 0; x < Math.min(frame.getWidth(), dialogRight.x - (int) Math.round(18 * unit)); x++) {
      int rgb = frame.getRGB(x, y) & 0xFFFFFF;
      boolean mask = rgb == 0xB48AE6 || rgb == 0xC48FE6 || rgb == 0x8F9BE6 || rgb == 0xF4F6FF;
      if (mask && start < 0)
        start = x;
      if (!mask && start >= 0) {
        int width = x - start;
        // At unit 2 a run counts as a button when it is 24 to 56 pixels wide, and its centre is
        // stored.
        if (width >= 12 * unit && width <= 28 * unit)
          runs.add((start + x - 1) / 2);
        start = -1;
      }
    }
    if (runs.isEmpty())
      return null;
    int last = runs.size() - 1;
    if (dialogRight.x - runs.get(last) > 50 * unit)
      return null; // The last run must lie near the dialog's right edge.
    int first = last;
    // Walks left while neighbouring centres are 30 units apart within 3, so at unit 2 gaps of 57
    // to 63 pixels continue the row.
    while (first > 0 && Math.abs(runs.get(first) - runs.get(first - 1) - 30 * unit) <= 3 * unit)
      first--;
    // Require at least six evenly spaced buttons in the row.
    return last - first >= 5 ? new Point(runs.get(first), dialogRight.y) : null;
  }

  public static void main(String[] args) throws Exception {
    System.out.println(read(ImageIO.read(Path.of(args[0]).toFile()), new HudText()));
  }
}
