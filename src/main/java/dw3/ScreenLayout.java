/*
 * Maps a 1600x900 design coordinate space onto a real frame. of picks a unit for each frame,
 * either from the frame size or from the best HUD gauge pixel match, and caches it per image.
 * scale derives from that unit, and point and region place design coordinates relative to an
 * anchor, so anchored elements keep their design offset from that corner or centre.
 */
package dw3;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.util.Map;
import java.util.WeakHashMap;

public record ScreenLayout(int width, int height, double unit) {
  public static final int DESIGN_WIDTH = 1600;
  public static final int DESIGN_HEIGHT = 900;
  /**
   * BufferedImage keeps identity equality, so entries are per image instance and drop once the
   * frame is unreachable; of is synchronized because WeakHashMap is not thread-safe.
   */
  private static final Map<BufferedImage, ScreenLayout> CACHE = new WeakHashMap<>();

  public enum Anchor {
    TOP_LEFT(0.0, 0.0),
    TOP_CENTER(0.5, 0.0),
    TOP_RIGHT(1.0, 0.0),
    CENTER(0.5, 0.5),
    BOTTOM_LEFT(0.0, 1.0),
    BOTTOM_CENTER(0.5, 1.0),
    BOTTOM_RIGHT(1.0, 1.0);

    final double x;
    final double y;

    Anchor(double x, double y) {
      this.x = x;
      this.y = y;
    }
  }

  public static synchronized ScreenLayout of(BufferedImage frame) {
    return CACHE.computeIfAbsent(frame, full -> {
      // Expected unit from the frame size in quarter steps; a better HUD match
      // among the probed units wins when it is strong enough.
      double base = Math.max(1, Math.floor(Math.min(full.getWidth() / 640.0, full.getHeight() / 360.0) * 0.7 * 4)
          / 4);
      double best = base;
      int score = score(full, base);
      // Only a strictly higher score replaces the current choice, and a best score below 6 falls
      // back to base.
      for (double candidate = 1; candidate <= 8; candidate += 0.25) {
        int candidateScore = score(full, candidate);
        if (candidateScore > score) {
          score = candidateScore;
          best = candidate;
        }
      }
      return new ScreenLayout(full.getWidth(), full.getHeight(), score >= 6 ? best : base);
    });
  }

  private static int score(BufferedImage frame, double unit) {
    int best = 0;
    // Probe border and fill pixels of two HUD gauges at the given unit.
    for (int[] gauge : new int[][] {{80, 44, 84, 11}, {46, 71, 88, 14}}) {
      // Each gauge scores at most 8, from border hits at three x positions on two rows plus two
      // fill hits; the better gauge's score is returned.
      int score = 0;
      for (int x : new int[] {gauge[0] + 3, gauge[0] + gauge[2] / 2, gauge[0] + gauge[2] - 4}) {
        if (border(pixel(frame, x, gauge[1], unit)))
          score++;
        if (border(pixel(frame, x, gauge[1] + 7, unit)))
          score++;
      }
      if (fill(pixel(frame, gauge[0] + 3, gauge[1] + 3, unit)))
        score++;
      if (fill(pixel(frame, gauge[0] + 3, gauge[1] + gauge[3] + 3, unit)))
        score++;
      best = Math.max(best, score);
    }
    return best;
  }

  private static int pixel(BufferedImage frame, int x, int y, double unit) {
    int sampleX = (int) (x * unit), sampleY = (int) (y * unit);
    // Out-of-frame samples return -1, which matches no border or fill colour.
    return sampleX < frame.getWidth() && sampleY < frame.getHeight() ? frame.getRGB(sampleX, sampleY) & 0xFFFFFF : -1;
  }

  private static boolean border(int rgb) {
    return rgb == 0x5E3A8C || rgb == 0x4A5596;
  }

  private static boolean fill(int rgb) {
    return rgb == 0x6EE69A || rgb == 0xFFD84A || rgb == 0xFF6464 || rgb == 0x4FB4FF
        || rgb == 0x0D0419 || rgb == 0x0B1020 || rgb == 0x101528;
  }

  /** Scale from design coordinates to screen pixels. */
  public double scale() {
    // A unit of 1.75 maps design pixels one to one.
    return unit / 1.75;
  }

  /**
   * With BOTTOM_RIGHT, width 1920 and scale 1, design x 920 lands at 1920 + (920 - 1600) = 1240.
   */
  public Point point(double designX, double designY, Anchor fit) {
    return new Point(
        (int) Math.floor(fit.x * width + (designX - fit.x * DESIGN_WIDTH) * scale()),
        (int) Math.floor(fit.y * height + (designY - fit.y * DESIGN_HEIGHT) * scale()));
  }

  public Rectangle region(Rectangle designBounds, Anchor fit) {
    var top = point(designBounds.x, designBounds.y, fit);
    return new Rectangle(top.x, top.y, Math.max(1, (int) Math.ceil(designBounds.width * scale())),
        Math.max(1, (int) Math.ceil(designBounds.height * scale())));
  }
}
