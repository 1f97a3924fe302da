/*
 * Loads per-chapter stage lists from a JSON entry inside a client jar, then OCR-reads the chapter
 * and step counters from each frame and publishes a Snapshot once the same chapter and step is
 * accepted twice in a row. A reading is accepted only if its totals agree with the loaded lists.
 * latest stays null until the first confirmation and is volatile so other threads can poll it.
 */
package dw3;

import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;
import java.util.zip.ZipFile;

public final class QuestJournal {
  public record Snapshot(int chapter, int chapters, int step, int steps, String stage, String objective,
      long seen) {
    public String key() {
      return chapter + ":" + step;
    }

    public boolean fresh() {
      // seen holds System.nanoTime() at capture, so a snapshot counts as fresh for 10 seconds.
      return System.nanoTime() - seen < 10_000_000_000L;
    }

    public String label() {
      return "Main quest " + chapter + "/" + chapters + " · step " + step + "/" + steps;
    }
  }

  private final List<List<String>> chapters = new ArrayList<>();
  private volatile Snapshot latest;
  private String pending = "";
  private int confirmations;

  public QuestJournal() {
    // Any failure here, including a missing jar or entry, leaves chapters empty, and observe then
    // rejects every reading because no chapter number can pass the range checks.
    try (var file = new ZipFile(
        Path.of(System.getProperty("dw3.client.root", ".")).resolve("app/client.jar").toFile());
        var input = file.getInputStream(file.getEntry("quests/places.json"))) {
      String text = new String(input.readAllBytes(), StandardCharsets.UTF_8);
      // Each innermost bracket group is one chapter: for [["s1","s2"],["s3"]] the outer bracket
      // fails to match, and the two inner groups yield [wstag1, wstag2] and [wstag3].
      var chapter = Pattern.compile("\\[([^\\[\\]]*)\\]").matcher(text);
      while (chapter.find()) {
        var stages = new ArrayList<String>();
        var stage = Pattern.compile("\"s([0-9]+)\"").matcher(chapter.group(1));
        while (stage.find())
          stages.add("wstag" + stage.group(1));
        if (!stages.isEmpty())
          chapters.add(List.copyOf(stages));
      }
    } catch (Exception ignored) {}
  }

  public Snapshot latest() {
    return latest;
  }

  public int chapterCount() {
    return chapters.size();
  }

  public void observe(BufferedImage frame, HudText ocr) {
    var counter = ocr.read(frame, new Rectangle(177, 172, 92, 21), "0123456789/", true);
    var page = ocr.read(frame, new Rectangle(89, 197, 78, 21), "0123456789ofc", false);
    if (!counter.confident() || !page.confident())
      return;
    // "3 / 12" gives chapter 3 of 12; the page pattern accepts any non-digit separator, so "2of5"
    // gives step 2 of 5.
    var numbers = Pattern.compile("(\\d+)\\s*/\\s*(\\d+)").matcher(counter.text());
    var steps = Pattern.compile("(\\d+)\\D+(\\d+)").matcher(page.text());
    if (!numbers.find() || !steps.find())
      return;
    try {
      int chapter = Integer.parseInt(numbers.group(1));
      int chapters = Integer.parseInt(numbers.group(2));
      int step = Integer.parseInt(steps.group(1));
      int total = Integer.parseInt(steps.group(2));
      // The range checks run before chapters.get, so an out-of-range chapter number never indexes
      // past the list.
      if (chapters != this.chapters.size() || chapter < 1 || chapter > chapters || step < 1 || step > total
          || total != this.chapters.get(chapter - 1).size())
        return;
      String key = chapter + ":" + step;
      if (!key.equals(pending)) {
        pending = key;
        confirmations = 1;
      } else if (++confirmations >= 2) {
        var text = ocr.read(frame, 29, 197, 363, 21).text() + " " + ocr.read(frame, 29, 218, 363, 21).text();
        latest = new Snapshot(chapter, chapters, step, total, this.chapters.get(chapter - 1).get(step - 1),
            text.strip(), System.nanoTime());
      }
    } catch (NumberFormatException ignored) {}
  }
}
