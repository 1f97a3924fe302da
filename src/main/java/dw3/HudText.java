/*
 * Reads HUD text by template matching. The constructor loads a TrueType font from a jar and
 * renders each printable ASCII character and a set of known labels at several sizes, with and
 * without antialiasing. Each rendering's ink bounding box is sampled into a fixed boolean grid.
 * readPixels splits a region into runs of inked columns, matches each run against the character
 * grids by mismatch count plus an aspect-ratio penalty, and averages the error. knownPixels
 * matches a whole word against label grids and needs a clear margin over the runner-up. partner
 * and level clean readings up with edit distance and a trailing-number pattern.
 */
package dw3;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.zip.ZipFile;

import javax.imageio.ImageIO;

/** Dependency-free OCR using the game's embedded VT323 HUD font as the glyph source. */
public final class HudText {
  /**
   * Holds several templates per character, one for each size and smoothing mode that produced ink.
   */
  private final List<Glyph> glyphs = new ArrayList<>();
  private final List<Word> words = new ArrayList<>();
  /**
   * Ten distinct sizes in all, used when label renders new labels; the five added after the loop
   * are never used for character glyphs or the built-in labels.
   */
  private final List<Font> fonts = new ArrayList<>();
  /**
   * Names already rendered; label renders only names that are not yet here.
   */
  private final Set<String> preparedWords = new HashSet<>();
  private static final String[] PARTNERS = {
    "Agumon", "Guilmon", "Bearmon", "Patamon", "Kotemon", "Monmon", "Renamon", "Veemon", "Palmon"
  };
  private static final String[] ACTIONS = {"Attack", "Evolve", "Trade", "Items", "Run"};
  /**
   * Character grids are 12×20 = 240 cells; word grids are 96×24 = 2,304 cells.
   */
  private static final int W = 12, H = 20, MAX_WORD_W = 96, MAX_WORD_H = 24;
  private static final String ALPHA =
      "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789/:.-";
  public HudText() {
    this("VT323-Regular.ttf");
  }

  public HudText(String fontResource) {
    // The jar is app/client.jar under the dw3.client.root property, which defaults to the working
    // directory. Any failure is only printed, leaving the templates built so far; with no glyphs,
    // readPixels returns an empty reading.
    try (ZipFile jar = new ZipFile(Path.of(System.getProperty("dw3.client.root", ".")).resolve("app/client.jar").toFile());
        var input = jar.getInputStream(jar.getEntry("fonts/" + fontResource))) {
      Font source = Font.createFont(Font.TRUETYPE_FONT, input);
      for (int size : new int[] {16, 20, 23, 24, 28})
        for (Object smoothing :
            new Object[] {
              RenderingHints.VALUE_TEXT_ANTIALIAS_OFF, RenderingHints.VALUE_TEXT_ANTIALIAS_ON
            }) {
          Font f = source.deriveFont((float) size);
          // Each size comes up once per smoothing mode, and equal derived fonts are skipped so the
          // list has no duplicates.
          if (!fonts.contains(f)) fonts.add(f);
          // Covers '!' through '~'; space is skipped because it draws no ink.
          for (char c = '!'; c < 127; c++) {
          BufferedImage cell = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
          Graphics2D g = cell.createGraphics();
          g.setFont(f);
          g.setColor(Color.WHITE);
          g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, smoothing);
          g.drawString("" + c, 8, 42);
          g.dispose();
          Rectangle b = bounds(cell, new Rectangle(0, 0, 64, 64), false);
          // White drawn on the black background meets the near-white ink rule, so the bounds are
          // the glyph's own box.
          if (b != null)
            glyphs.add(new Glyph(c, normalize(cell, b, false), b.width / (double) b.height));
          }

          List<String> labels = new ArrayList<>(List.of(PARTNERS));
          labels.addAll(List.of(ACTIONS));
          for (String label : labels) {
            BufferedImage cell = new BufferedImage(256, 64, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = cell.createGraphics();
            g.setFont(f);
            g.setColor(Color.WHITE);
            g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, smoothing);
            g.drawString(label, 8, 42);
            g.dispose();
            Rectangle b = bounds(cell, new Rectangle(0, 0, 256, 64), false);
            if (b != null) words.add(new Word(label, wordPixels(cell, b), b.width / (double) b.height));
            // Marked even when nothing rendered, so label will not try this name again.
            preparedWords.add(label);
          }
        }
      for (int size : new int[] {11, 12, 14, 18, 22}) fonts.add(source.deriveFont((float) size));
    } catch (Exception exception) {
      System.err.println("HUD font " + fontResource + " could not be read from app/client.jar: " + exception);
    }
  }

  // Near-white, yellowish (high-contrast mode only) or light-blue text pixels count as ink.
  private static boolean ink(int rgb, boolean highContrast) {
    int r = (rgb >> 16) & 255, g = (rgb >> 8) & 255, b = rgb & 255;
    // For example, (255,240,100) counts as ink only in high-contrast mode, through the yellow
    // branch; (100,200,230) always counts, through the light-blue branch.
    return r > 180 && g > 180 && (b > 180 || (highContrast && r > 220 && b > 40 && b < 150))
        || r >= 60 && r < 170 && g > 140 && b > 190;
  }

  private static Rectangle bounds(BufferedImage img, Rectangle r, boolean highContrast) {
    // Mins start at the far edge and maxes at -1, so a region with no ink leaves maxX below minX
    // and returns null; the scan is clipped to the image.
    int minX = r.x + r.width, maxX = -1, minY = r.y + r.height, maxY = -1;
    for (int y = Math.max(0, r.y); y < Math.min(img.getHeight(), r.y + r.height); y++)
      for (int x = Math.max(0, r.x); x < Math.min(img.getWidth(), r.x + r.width); x++)
        if (ink(img.getRGB(x, y), highContrast)) {
          minX = Math.min(minX, x);
          maxX = Math.max(maxX, x);
          minY = Math.min(minY, y);
          maxY = Math.max(maxY, y);
        }
    return maxX < minX ? null : new Rectangle(minX, minY, maxX - minX + 1, maxY - minY + 1);
  }

  private static boolean[] normalize(BufferedImage img, Rectangle b, boolean highContrast) {
    boolean[] p = new boolean[W * H];
    for (int y = 0; y < H; y++)
      for (int x = 0; x < W; x++) {
        // Samples the centre of each of W equal slices; with a 6-pixel-wide box, x = 0, 1, 2 read
        // source columns 0, 0 and 1, so narrow glyphs are stretched to fill the grid.
        int sx = b.x + Math.min(b.width - 1, ((2 * x + 1) * b.width) / (2 * W));
        int sy = b.y + Math.min(b.height - 1, ((2 * y + 1) * b.height) / (2 * H));
        p[y * W + x] = ink(img.getRGB(sx, sy), highContrast);
      }
    return p;
  }

  /**
   * Samples the same way into a 96×24 grid, always with the normal ink rule.
   */
  private static boolean[] wordPixels(BufferedImage img, Rectangle b) {
    boolean[] p = new boolean[MAX_WORD_W * MAX_WORD_H];
    for (int y = 0; y < MAX_WORD_H; y++)
      for (int x = 0; x < MAX_WORD_W; x++) {
        int sx = b.x + Math.min(b.width - 1, ((2 * x + 1) * b.width) / (2 * MAX_WORD_W));
        int sy = b.y + Math.min(b.height - 1, ((2 * y + 1) * b.height) / (2 * MAX_WORD_H));
        p[y * MAX_WORD_W + x] = ink(img.getRGB(sx, sy), false);
      }
    return p;
  }

  public String partner(BufferedImage screen, Rectangle region, ScreenLayout.Anchor anchor) {
    return known(screen, region, anchor, Set.of(PARTNERS));
  }

  public String action(BufferedImage screen, Rectangle region, ScreenLayout.Anchor anchor) {
    return known(screen, region, anchor, Set.of(ACTIONS));
  }

  /** Renders templates for labels not seen before, then matches the region against the given labels. */
  public synchronized String label(
      BufferedImage screen, Rectangle region, ScreenLayout.Anchor anchor, Set<String> labels) {
    // Each new label gets up to 20 templates (10 sizes × 2 smoothing modes) in a 600×80 cell, wide
    // enough for long labels.
    for (String label : labels)
      if (preparedWords.add(label))
        for (Font f : fonts)
          for (Object smoothing :
              new Object[] {
                RenderingHints.VALUE_TEXT_ANTIALIAS_OFF, RenderingHints.VALUE_TEXT_ANTIALIAS_ON
              }) {
            BufferedImage cell = new BufferedImage(600, 80, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = cell.createGraphics();
            g.setFont(f);
            g.setColor(Color.WHITE);
            g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, smoothing);
            g.drawString(label, 8, 48);
            g.dispose();
            Rectangle b = bounds(cell, new Rectangle(0, 0, 600, 80), false);
            if (b != null)
              words.add(new Word(label, wordPixels(cell, b), b.width / (double) b.height));
          }
    return known(screen, region, anchor, labels);
  }

  private String known(
      BufferedImage screen, Rectangle region, ScreenLayout.Anchor anchor, Set<String> allowed) {
    ScreenLayout layout = ScreenLayout.of(screen);
    Rectangle r = layout.region(region, anchor);
    // Below scale 1 the mapped region grows taller, for example by 2 px at scale 0.5; at scale 1
    // or above the growth is clamped to 0.
    int grew = (int) Math.ceil((1.0 - layout.scale()) * 4.0);
    r.height += Math.max(0, grew);
    return knownPixels(screen, r, allowed);
  }

  private String knownPixels(BufferedImage screen, Rectangle r, Set<String> allowed) {
    Rectangle b = bounds(screen, r, false);
    if (b == null) return "";
    // Stretching the ink box to the word grid removes position and size; only the aspect ratio is
    // left to compare separately.
    boolean[] pattern = wordPixels(screen, b);
    double ratio = b.width / (double) b.height;
    boolean turn =
        !allowed.isEmpty() && allowed.stream().allMatch(label -> label.endsWith("'s turn."));
    Map<String, Double> bestByWord = new HashMap<>();
    for (Word word : words) {
      if (!allowed.contains(word.name)) continue;
      int bad = 0, total = 0;
      for (int i = 0; i < pattern.length; i++) {
        int weight = turn && i % MAX_WORD_W < MAX_WORD_W / 2 ? 3 : 1;
        total += weight;
        if (pattern[i] != word.pixels[i]) bad += weight;
      }
      // Mismatch fraction plus 0.04 per unit of aspect-ratio difference; each name keeps its best
      // score across all its templates.
      double score = bad / (double) total + Math.abs(ratio - word.ratio) * 0.04;
      bestByWord.merge(word.name, score, Math::min);
    }
    String best = "";
    double bestScore = 1, second = 1;
    for (var entry : bestByWord.entrySet()) {
      if (entry.getValue() < bestScore) {
        second = bestScore;
        bestScore = entry.getValue();
        best = entry.getKey();
      } else second = Math.min(second, entry.getValue());
    }
    // The best name needs a score under 0.25 and must beat the runner-up by more than 0.015; for
    // example 0.10 against 0.11 returns "". With only one candidate, second stays at 1.
    return bestScore < 0.25 && second - bestScore > .015 ? best : "";
  }

  /** Read all glyph-like components in a game-native region. */
  public Reading read(BufferedImage screen, Rectangle region, String alphabet, boolean highContrast) {
    return read(screen, region, alphabet, highContrast, ScreenLayout.Anchor.TOP_LEFT);
  }

  public Reading read(
      BufferedImage screen,
      Rectangle region,
      String alphabet,
      boolean highContrast,
      ScreenLayout.Anchor anchor) {
    return readPixels(screen, ScreenLayout.of(screen).region(region, anchor), alphabet, highContrast);
  }

  public Reading readPixels(BufferedImage screen, Rectangle region, String alphabet, boolean highContrast) {
    // With no templates the reading is empty with error 1.0, which is never confident.
    if (glyphs.isEmpty()) return new Reading("", 1.0);
    double scale = ScreenLayout.of(screen).scale();
    Rectangle area =
        region.intersection(new Rectangle(0, 0, screen.getWidth(), screen.getHeight()));
    StringBuilder out = new StringBuilder();
    double error = 0;
    int glyphCount = 0;
    int run = -1, previousEnd = -1;
    // x runs one column past the area, and that column counts as blank, so a run touching the
    // right edge is still closed.
    for (int x = area.x; x <= area.x + area.width; x++) {
      boolean ink =
          x < area.x + area.width
              && bounds(screen, new Rectangle(x, area.y, 1, area.height), highContrast) != null;
      if (ink && run < 0) run = x;
      if (!ink && run >= 0) {
        Rectangle b = bounds(screen, new Rectangle(run, area.y, x - run, area.height), highContrast);
        run = -1;
        // Runs shorter than max(2, 4 × scale) pixels are dropped as noise; at scale 1 that is
        // under 4 px.
        if (b == null || b.height < Math.max(2, 4 * scale)) continue;
        // A gap wider than 6 × scale pixels since the previous glyph's right edge becomes a single
        // space.
        if (previousEnd >= 0 && b.x - previousEnd > 6 * scale) out.append(' ');
        previousEnd = b.x + b.width;
        boolean[] shape = normalize(screen, b, highContrast);
        double bestScore = Double.MAX_VALUE;
        char best = '?';
        double ratio = b.width / (double) b.height;
        for (Glyph glyph : glyphs) {
          // A null alphabet allows every glyph.
          if (alphabet != null && alphabet.indexOf(glyph.c) < 0) continue;
          int bad = 0;
          for (int i = 0; i < shape.length; i++) if (shape[i] != glyph.pixels[i]) bad++;
          double score = bad / (double) shape.length + Math.abs(ratio - glyph.ratio) * .12;
          if (score < bestScore) {
            bestScore = score;
            best = glyph.c;
          }
        }
        out.append(best);
        error += bestScore;
        glyphCount++;
      }
    }
    // The error is the mean best score per glyph.
    return new Reading(out.toString(), glyphCount == 0 ? 1.0 : error / glyphCount);
  }

  public Reading read(BufferedImage screen, int x, int y, int width, int height) {
    return read(
        screen, new Rectangle(x, y, width, height), ALPHA, false);
  }

  public String partner(BufferedImage screen) {
    return partner(read(screen, 91, 54, 214, 20));
  }

  /**
   * Ignores spaces and case and picks the closest partner by edit distance; d starts at 3, so only
   * a distance of 2 or less is accepted, and ties keep the earlier name. For example, "Agu non"
   * becomes "agunon", one edit from agumon, and returns "Agumon".
   */
  public static String partner(Reading reading) {
    if (!reading.confident()) return "";
    String t = reading.text.replace(" ", "");
    String best = t;
    int d = 3;
    for (String p : PARTNERS) {
      int n = distance(t.toLowerCase(Locale.ROOT), p.toLowerCase(Locale.ROOT));
      if (n < d) {
        d = n;
        best = p;
      }
    }
    return d < 3 && best.length() >= 3 ? best : "";
  }

  public int level(BufferedImage screen) {
    return level(read(screen, new Rectangle(376, 54, 54, 20), "Lv0123456789", false));
  }

  public static int level(Reading reading) {
    if (!reading.confident()) return 0;
    // Takes the digits at the end after spaces are removed, so "Lv 12" gives 12. Values outside
    // 1–999, or too long for an int, give 0.
    var matcher = Pattern.compile("(\\d+)$").matcher(reading.text.replace(" ", ""));
    if (!matcher.find()) return 0;
    try {
      int n = Integer.parseInt(matcher.group(1));
      return n >= 1 && n <= 999 ? n : 0;
    } catch (NumberFormatException e) {
      return 0;
    }
  }

  /**
   * Levenshtein distance computed with two rolling rows.
   */
  private static int distance(String a, String b) {
    int[] row = new int[b.length() + 1];
    for (int j = 0; j < row.length; j++) row[j] = j;
    for (int i = 0; i < a.length(); i++) {
      int[] next = new int[b.length() + 1];
      next[0] = i + 1;
      for (int j = 0; j < b.length(); j++)
        next[j + 1] =
            Math.min(
                Math.min(next[j] + 1, row[j + 1] + 1),
                row[j] + (a.charAt(i) == b.charAt(j) ? 0 : 1));
      row = next;
    }
    return row[b.length()];
  }

  /**
   * Argument 0 is an image path; the program prints partner and level, then four high-contrast
   * readings of fixed regions.
   */
  public static void main(String[] args) throws Exception {
    HudText text = new HudText();
    BufferedImage image = ImageIO.read(Path.of(args[0]).toFile());
    System.out.println("Partner=" + text.partner(image) + " level=" + text.level(image));
    for (Rectangle r : List.of(
        new Rectangle(177, 172, 92, 21),
        new Rectangle(89, 197, 78, 21),
        new Rectangle(29, 197, 363, 21),
        new Rectangle(29, 218, 363, 21)))
      System.out.println(
          r
              + " "
              + text.read(image, r, ALPHA, true));
  }

  public record Reading(String text, double error) {
    public boolean confident() {
      // Confident means non-blank text with a mean glyph error under 0.25.
      return !text.isBlank() && error < .25;
    }
  }

  private record Glyph(char c, boolean[] pixels, double ratio) {}

  private record Word(String name, boolean[] pixels, double ratio) {}
}
