/*
 * Sorts a captured game frame into a Kind. read checks a fixed notice line first, then the
 * dialogue detector, then a modal panel found by its fill colours. For a panel it reads the light
 * text rows one by one and passes the joined text to classify, which checks letter-and-digit
 * keywords in a fixed order.
 */
package dw3;

import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Pattern;

public final class GameUi {
	public enum Kind { NONE, INN_OFFER, INN_REST, DIALOGUE, ESCAPE_RESULT, DEFEAT_RESULT, VICTORY_RESULT, NOTICE, CONFIRMATION, SOCIAL_PANEL }
	public record State(Kind kind, String text) { public static final State NONE = new State(Kind.NONE, ""); }
	private final HudText reader = new HudText();

	/**
	 * The first rule that matches wins, so panel text containing "stayininn" and "donotstay" is
	 * INN_OFFER even if it also says enter/continue. s keeps only lowercase letters and digits, so
	 * "Z/Enter" becomes "zenter".
	 */
	public static Kind classify(String text, boolean panel, boolean dialogue) {
		String s = text.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]", "");
		if (panel && s.contains("friends") && s.contains("nearby")
			&& s.contains("esc") && s.contains("close")) return Kind.SOCIAL_PANEL;
		if (panel && ((s.contains("stayininn") && s.contains("donotstay"))
			|| (s.contains("eachdigimonpays") && s.contains("total") && s.contains("bit"))))
			return Kind.INN_OFFER;
		if (dialogue && s.contains("pleasetake") && (s.contains("rest") || s.contains("yourtime")))
			return Kind.INN_REST;
		if (panel && (s.contains("wakeupattheinn") || resultLine(text, s, "youwakeupattheinn")))
			return Kind.DEFEAT_RESULT;
		if (panel && (s.contains("escaped") || s.contains("fledfrom") || s.contains("ranaway")
			|| s.contains("successfullyfled") || resultLine(text, s, "youescapedthefight")))
			return Kind.ESCAPE_RESULT;
		// Also needs at least three whole-word EXP and three HP matches, counted
		// case-insensitively on the raw text.
		if (panel && s.contains("zenter") && Pattern.compile("(?i)\\bEXP\\b").matcher(text).results().count() >= 3
			&& Pattern.compile("(?i)\\bHP\\b").matcher(text).results().count() >= 3)
			return Kind.VICTORY_RESULT;
		// A panel that mentions bits, buying or staying never counts as a confirmation.
		if (panel && !s.contains("bit") && !s.contains("buy")
			&& !s.contains("stay") && (s.contains("entercontinue") || s.contains("pressztocontinue")
			|| s.contains("enterconfirm")))
			return Kind.CONFIRMATION;
		return dialogue ? Kind.DIALOGUE : Kind.NONE;
	}

	private static boolean resultLine(String text, String s, String phrase) {
		// Only result panels showing the Z/Enter prompt are checked.
		if (!s.contains("zenter")) return false;
		// OCR can garble the result line; accept a line starting with "you" that is
		// within edit distance 5 of the expected phrase.
		for (String line : text.split("\\R")) {
			String candidate = line.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]", "");
			if (!candidate.startsWith("you")) continue;
			// Row-by-row edit distance: previous[j] holds the distance from the line prefix read
			// so far to the first j phrase characters. The whole line is compared, so extra text
			// counts as edits; "youescapedthfight" is 1 edit from "youescapedthefight".
			int[] previous = new int[phrase.length() + 1];
			for (int j = 0; j < previous.length; j++) previous[j] = j;
			for (int i = 0; i < candidate.length(); i++) {
				int[] current = new int[previous.length];
				current[0] = i + 1;
				for (int j = 0; j < phrase.length(); j++)
					current[j + 1] = Math.min(Math.min(current[j] + 1, previous[j + 1] + 1),
						previous[j] + (candidate.charAt(i) == phrase.charAt(j) ? 0 : 1));
				previous = current;
			}
			if (previous[phrase.length()] <= 5) return true;
		}
		return false;
	}

	/**
	 * Finds the bounding box of the modal panel's fill colours in the middle of the frame.
	 */
	private static Rectangle modal(BufferedImage image) {
		int minX = image.getWidth(), maxX = 0, minY = image.getHeight(), maxY = 0, rows = 0;
		// Only the middle half of the width is scanned, from 1/7 to 9/10 of the height.
		for (int y = image.getHeight() / 7; y < image.getHeight() * 9 / 10; y++) {
			int hits = 0, rowMinX = image.getWidth(), rowMaxX = 0;
			for (int x = image.getWidth() / 4; x < image.getWidth() * 3 / 4; x++) {
				int rgb = image.getRGB(x, y) & 0xffffff;
				if (rgb == 0xc48fe6 || rgb == 0x8f9be6 || rgb == 0xb48ae6) {
					hits++;
					rowMinX = Math.min(rowMinX, x);
					rowMaxX = x;
				}
			}
			// A row counts when its matches exceed a tenth of the image width. rowMaxX is the last
			// match in the row.
			if (hits > image.getWidth() / 10) {
				rows++; minX = Math.min(minX, rowMinX); maxX = Math.max(maxX, rowMaxX);
				minY = Math.min(minY, y); maxY = y;
			}
		}
		// At least two rows spanning more than 60 px are needed, otherwise the result is null.
		return rows >= 2 && maxY - minY > 60 ? new Rectangle(minX, minY, maxX - minX + 1, maxY - minY + 1) : null;
	}

	public State read(BufferedImage image) {
		// Notice line asking the player to talk to Pumpkinmon.
		HudText.Reading notice = reader.read(image, new Rectangle(846, 268, 470, 25),
			"ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz", false,
			ScreenLayout.Anchor.CENTER);
		if (notice.confident() && notice.text().toLowerCase(Locale.ROOT).replaceAll("[^a-z]", "")
			.contains("talktopumpkinmon"))
			return new State(Kind.NOTICE, notice.text());
		boolean dialogue = Vision.dialogue(image);
		Rectangle box = modal(image);
		// Dialogue takes priority over any detected panel.
		if (dialogue) return new State(Kind.DIALOGUE, "");
		if (box == null) return State.NONE;
		Rectangle field = new Rectangle(324, 135, 120, 20);
		// The panel title field is read against four known titles. FRIENDS means the social panel.
		if (Titles.READER.label(image, field, ScreenLayout.Anchor.CENTER,
			Set.of("FRIENDS", "TEAM", "INVENTORY", "QUESTS")).equals("FRIENDS"))
			return new State(Kind.SOCIAL_PANEL, "Friends panel");
		// Read the modal body band by band, using only rows that contain light text.
		double scale = ScreenLayout.of(image).scale();
		// The body is inset by 5*scale px on each side, at least 2.
		int left = box.x + Math.max(2, (int) (5 * scale)), right = box.x + box.width - Math.max(2, (int) (5 * scale));
		int top = box.y + 2, bottom = box.y + box.height - 2, first = -1;
		StringBuilder rows = new StringBuilder();
		for (int y = top; y <= bottom; y++) {
			int count = 0;
			// The bottom row always counts 0, so a text band that reaches the edge is still closed
			// and read.
			if (y < bottom) for (int x = left; x < right; x++) if (ink(image.getRGB(x, y))) count++;
			if (count >= 3 && first < 0) first = y;
			if (count < 3 && first >= 0) {
				int height = y - first;
				// A band ends at a row with fewer than 3 ink pixels. At scale 1 only bands 4 to 69
				// px tall are read.
				if (height >= Math.max(2.0, 4 * scale) && height < 70 * scale) {
					HudText.Reading line = reader.readPixels(image, new Rectangle(left, first, right - left, height), null, false);
					// Lines with low confidence are dropped.
					if (line.confident()) rows.append(line.text()).append('\n');
				}
				first = -1;
			}
		}
		String text = rows.toString();
		return new State(classify(text, true, false), text);
	}

	private static boolean ink(int rgb) {
		int r = rgb >> 16 & 255, g = rgb >> 8 & 255, b = rgb & 255;
		// Ink is either a pixel with every channel above 180, or one with red from 60 to 169,
		// green above 140 and blue above 190.
		return (r > 180 && g > 180 && b > 180) || (r >= 60 && r < 170 && g > 140 && b > 190);
	}

	private static final class Titles {
		static final HudText READER = new HudText("DigimonBasic.ttf");
	}
}
