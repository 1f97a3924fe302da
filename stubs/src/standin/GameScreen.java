// Stand-in for the DW3 Online game client: draws the stand-in game's 1600x900 frames (world HUD, minimap,
// overlays, battle HUD, result panels) with plain rectangles and text, at the positions and colours of the
// cues the companion reads (the shared design's "What the stand-in game draws"). Not the real game's art.
package standin;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import dw3.Walking;

final class GameScreen {
	static final int WORLD_BG = 0x1E2A24, BATTLE_BG = 0x241A2E, RESULT_BG = 0x101018, WHITE = 0xFFFFFF;
	static final int BANNER = 0x120A20, BANNER_LINE = 0x7A3CB4, MINIMAP = 0x39D0C0, MARKER = 0xFF2E2E;
	static final int HP_LINE = 0x5E3A8C, HP_FILL = 0x6EE69A, DS_LINE = 0x4A5596, DS_FILL = 0x4FB4FF, EMPTY = 0x0D0419;
	static final int BUTTON = 0x3A3F5C, CHAT_LINE = 0x5A5F7A, CHAT_FOCUS = 0xFFD84A;
	static final int DIALOGUE = 0x241A3E, DIALOGUE_LINE = 0xE8E8F0, PANEL = 0xB48AE6, MODAL = 0xC48FE6;
	static final int TEAM = 0x101528, BAND = 0x1A1030, ACTIVE = 0xF4F6FF;
	// Colours of the plain scene pictures (none is a cue colour or reads as text ink).
	static final int ACTOR = 0xC87832, DOOR = 0x5A6FA0, PLAYER = 0xE05A5A, ENEMY = 0x8A3A3A, ALLY = 0x3A6A5A,
			FACE = 0x74644F;
	private static final Map<String, int[]> INK = new ConcurrentHashMap<>();

	private GameScreen() {}

	static BufferedImage render(Game game) {
		BufferedImage frame = new BufferedImage(Game.WIDTH, Game.HEIGHT, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = frame.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
		g.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_OFF);
		switch (game.mode) {
			case WORLD -> world(g, game);
			case BATTLE -> battle(g, game);
			case RESULT -> {
				fill(g, RESULT_BG, 0, 0, Game.WIDTH, Game.HEIGHT);
				modal(g, game, game.result);
			}
		}
		g.dispose();
		return frame;
	}

	// ---- world ----

	private static void world(Graphics2D g, Game game) {
		fill(g, WORLD_BG, 0, 0, Game.WIDTH, Game.HEIGHT);
		StageData s = game.stage;
		BufferedImage picture = game.picture(s);
		// The scene: the stage picture at twice its size, with actors, doors and the player as squares.
		int ox = (Game.WIDTH - 2 * s.width) / 2, oy = 200;
		g.drawImage(picture, ox, oy, 2 * s.width, 2 * s.height, null);
		for (StageData.Door d : s.doors)
			fill(g, DOOR, ox + 2 * d.x() - 6, oy + 2 * d.y() - 6, 12, 12);
		for (StageData.Actor a : s.actors)
			fill(g, ACTOR, ox + 2 * a.x() - 8, oy + 2 * a.y() - 16, 16, 20);
		int px = (int) Math.floor(game.x), py = (int) Math.floor(game.y);
		fill(g, PLAYER, ox + 2 * px - 6, oy + 2 * py - 14, 12, 18);
		int[] f = Walking.DIRECTIONS[game.facing];
		fill(g, FACE, ox + 2 * px - 2 + 8 * f[0], oy + 2 * py - 2 + 4 * f[1], 4, 4);
		// Title banner.
		fill(g, BANNER_LINE, 1200, 18, 381, 29);
		fill(g, BANNER, 1202, 20, 377, 25);
		text(g, game.fonts.basic(), s.name, 1214, 24);
		// Minimap with the player marker.
		fill(g, MINIMAP, 1250, 62, s.width + 4, s.height + 4);
		g.drawImage(picture, 1252, 64, null);
		g.setClip(1252, 64, s.width, s.height);
		fill(g, MARKER, 1252 + px - 2, 64 + py - 2, 5, 5);
		g.setClip(null);
		// Lead partner.
		Game.Partner lead = game.team[game.lead];
		text(g, game.fonts.vt(), lead.name, 91, 54);
		text(g, game.fonts.vt(), "Lv " + lead.level, 376, 54);
		gauges(g, lead);
		// Quest tracker.
		text(g, game.fonts.vt(), "Quest", 29, 172);
		text(g, game.fonts.vt(), game.chapter + "/" + Game.QUEST.length, 180, 172);
		text(g, game.fonts.vt(), "Step", 29, 197);
		text(g, game.fonts.vt(), game.step + " of " + game.steps(), 95, 197);
		text(g, game.fonts.vt(), game.objective(), 29, 218);
		// Chat line and menu button.
		if (game.chat) {
			fill(g, CHAT_FOCUS, 20, 866, 360, 22);
			fill(g, WORLD_BG, 22, 868, 356, 18);
		} else
			outline(g, CHAT_LINE, 20, 866, 360, 22);
		if (game.menu) {
			fill(g, PANEL, 900, 826, 664, 40);
			fill(g, RESULT_BG, 900, 866, 664, 30);
			for (int k = 0; k < 12; k++)
				fill(g, MODAL, 940 + 52 * k - 15, 876, 30, 18);
		}
		fill(g, BUTTON, 1552, 851, 24, 24);
		if (game.teamPanel) {
			fill(g, TEAM, 460, 200, 360, 260);
			for (int i = 0; i < 3; i++) {
				Game.Partner p = game.team[i];
				text(g, game.fonts.dot(), p.name, 482, 219 + 80 * i);
				text(g, game.fonts.vt(), "Lv " + p.level, 729, 219 + 80 * i);
				text(g, game.fonts.vt(), p.hp + "/" + p.maxHp, 660, 252 + 80 * i);
			}
		}
		if (game.dialogue != null) {
			fill(g, DIALOGUE_LINE, 240, 690, 1120, 170);
			fill(g, DIALOGUE, 242, 692, 1116, 166);
			String[] lines = game.dialogue.split("\n");
			for (int i = 0; i < lines.length; i++)
				text(g, game.fonts.vt(), lines[i], 270, 712 + 30 * i);
		}
		if (game.innOffer)
			modal(g, game, new String[] {"Stay in inn", "Do not stay", "Each Digimon pays 10 bit total 30 bit"});
	}

	private static void gauges(Graphics2D g, Game.Partner p) {
		outline(g, HP_LINE, 140, 77, 147, 19);
		int hp = (int) Math.round(145.0 * Math.max(0, p.hp) / Math.max(1, p.maxHp));
		fill(g, EMPTY, 141, 78, 145, 17);
		fill(g, HP_FILL, 141, 78, hp, 17);
		outline(g, DS_LINE, 81, 124, 154, 24);
		int ds = (int) Math.round(152.0 * Math.max(0, p.ds) / Math.max(1, p.maxDs));
		fill(g, EMPTY, 82, 125, 152, 22);
		fill(g, DS_FILL, 82, 125, ds, 22);
	}

	/** Modal panel (inn offer, battle results): lines from (530,320), 36 px apart. */
	private static void modal(Graphics2D g, Game game, String[] lines) {
		fill(g, PANEL, 500, 300, 600, 260);
		fill(g, MODAL, 502, 302, 596, 256);
		for (int i = 0; lines != null && i < lines.length; i++)
			text(g, game.fonts.vt(), lines[i], 530, 320 + 36 * i);
	}

	// ---- battle ----

	private static void battle(Graphics2D g, Game game) {
		fill(g, BATTLE_BG, 0, 0, Game.WIDTH, Game.HEIGHT);
		fill(g, ENEMY, 1020, 260, 180, 180);
		fill(g, ALLY, 480, 440, 140, 140);
		text(g, game.fonts.vt(), "Lv " + game.enemyLevel, 1490, 88);
		text(g, game.fonts.vt(), game.enemyHp + "/" + game.enemyMaxHp, 1472, 121);
		int[] centre = {32, 54, 78};
		for (int i = 0; i < 3; i++) {
			int cx = centre[i];
			if (i == game.active)
				outline(g, ACTIVE, cx - 10, 204, 20, 20);
			fill(g, game.team[i].hp > 0 ? HP_FILL : DS_LINE, cx - 8, 208, 16, 12);
		}
		Game.Partner p = game.team[game.active];
		gauges(g, p);
		text(g, game.fonts.vt(), game.message, 400, 25);
		fill(g, BAND, 380, 730, 840, 160);
		switch (game.sub) {
			case NONE -> {
				text(g, game.fonts.dot(), Game.ACTIONS[game.action], 400, 741);
				text(g, game.fonts.vt(), "Z Enter", 400, 859);
			}
			case EVOLVE -> {
				text(g, game.fonts.dot(), Game.FORMS.getOrDefault(p.name, "No form"), 400, 741);
				text(g, game.fonts.vt(), "Z Enter X Back", 400, 859);
			}
			case SWITCH, FAINTED -> {
				Game.Partner c = game.team[game.choice];
				text(g, game.fonts.vt(), c.name + " Lv " + c.level + " HP " + c.hp + "/" + c.maxHp, 400, 741);
				text(g, game.fonts.vt(), "Z Enter", 400, 859);
			}
		}
		fill(g, BUTTON, 820, 806, 28, 20);
		fill(g, BUTTON, 962, 806, 28, 20);
		text(g, game.fonts.vt(), "Switch", 856, 809);
		text(g, game.fonts.vt(), "Retreat", 998, 809);
	}

	// ---- drawing helpers ----

	static void fill(Graphics2D g, int rgb, int x, int y, int w, int h) {
		if (w <= 0 || h <= 0)
			return;
		g.setColor(new Color(rgb));
		g.fillRect(x, y, w, h);
	}

	static void outline(Graphics2D g, int rgb, int x, int y, int w, int h) {
		g.setColor(new Color(rgb));
		g.drawRect(x, y, w - 1, h - 1);
	}

	/** White text whose ink box starts at (x, y). */
	static void text(Graphics2D g, Font font, String s, int x, int y) {
		if (s == null || s.isBlank())
			return;
		if (INK.size() > 4096)
			INK.clear();
		int[] ink = INK.computeIfAbsent(font.getFontName() + "|" + font.getSize2D() + "|" + s, k -> ink(font, s));
		g.setFont(font);
		g.setColor(Color.WHITE);
		g.drawString(s, x - ink[0], y - ink[1]);
	}

	/** Offset of the ink box's top-left from the drawing origin, measured by drawing the text once. */
	private static int[] ink(Font font, String s) {
		int w = 64 + s.length() * 40, h = 128, ox = 16, oy = 80;
		BufferedImage scratch = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = scratch.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
		g.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_OFF);
		g.setFont(font);
		g.setColor(Color.WHITE);
		g.drawString(s, ox, oy);
		g.dispose();
		int minX = w, minY = h;
		for (int y = 0; y < h; y++)
			for (int x = 0; x < w; x++)
				if ((scratch.getRGB(x, y) & 0xFFFFFF) != 0) {
					minX = Math.min(minX, x);
					minY = Math.min(minY, y);
				}
		return minX == w ? new int[] {0, -20} : new int[] {minX - ox, minY - oy};
	}
}
