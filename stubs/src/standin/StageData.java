// Stand-in for the game disc's stage data: parses the plain-text stage files (stubs/stages/wstagNNN.txt)
// used by the stand-in game and by the stand-in atlas builder.
package standin;

import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

public final class StageData {
	public record Door(int x, int y, int direction, String target, int targetX, int targetY, int targetFacing) {}
	public record Actor(int id, int x, int y) {}
	public record Climb(int fromX, int fromY, int direction, int toX, int toY, boolean up) {}

	public static final int BLOCKED = 0x263238, FLOOR0 = 0x4E7D4A, FLOOR1 = 0x7D6A4A, SWITCH = 0x8A7F5A;

	public final String id, name;
	public final int width, height, enemyMin, enemyMax;
	public final boolean training;
	public final List<Door> doors;
	public final List<Actor> actors;
	public final List<Climb> climbs;
	private final char[][][] grids; // [floor][cellY][cellX]
	private final char[][] switches; // [cellY][cellX] or null

	private StageData(String id, String name, int width, int height, boolean training, int enemyMin, int enemyMax,
			List<Door> doors, List<Actor> actors, List<Climb> climbs, char[][][] grids, char[][] switches) {
		this.id = id;
		this.name = name;
		this.width = width;
		this.height = height;
		this.training = training;
		this.enemyMin = enemyMin;
		this.enemyMax = enemyMax;
		this.doors = List.copyOf(doors);
		this.actors = List.copyOf(actors);
		this.climbs = List.copyOf(climbs);
		this.grids = grids;
		this.switches = switches;
	}

	public int floors() {
		return grids.length;
	}

	private char at(int floor, int cellX, int cellY) {
		if (floor < 0 || floor >= grids.length || cellY < 0 || cellY >= height / 4 || cellX < 0 || cellX >= width / 4)
			return ' ';
		return grids[floor][cellY][cellX];
	}

	public boolean terrain(int floor, int cellX, int cellY) {
		return at(floor, cellX, cellY) != ' ';
	}

	public boolean walkable(int floor, int cellX, int cellY) {
		return at(floor, cellX, cellY) == '.';
	}

	public int switchTo(int cellX, int cellY) {
		if (switches == null || cellY < 0 || cellY >= height / 4 || cellX < 0 || cellX >= width / 4)
			return 0;
		char c = switches[cellY][cellX];
		return c >= '1' && c <= '9' ? c - '0' : 0;
	}

	public BufferedImage picture() {
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		for (int cy = 0; cy < height / 4; cy++)
			for (int cx = 0; cx < width / 4; cx++) {
				int colour = BLOCKED;
				if (switchTo(cx, cy) != 0 && (walkable(0, cx, cy) || walkable(1, cx, cy)))
					colour = SWITCH;
				else if (walkable(1, cx, cy))
					colour = FLOOR1;
				else if (walkable(0, cx, cy))
					colour = FLOOR0;
				for (int y = 0; y < 4; y++)
					for (int x = 0; x < 4; x++)
						image.setRGB(cx * 4 + x, cy * 4 + y, colour);
			}
		return image;
	}

	public static StageData parse(String id, String text) {
		String name = id;
		int width = -1, height = -1, enemyMin = 0, enemyMax = 0;
		boolean training = false;
		List<Door> doors = new ArrayList<>();
		List<Actor> actors = new ArrayList<>();
		List<Climb> climbs = new ArrayList<>();
		List<char[][]> grids = new ArrayList<>();
		char[][] switches = null;
		String[] lines = text.replace("\r", "").split("\n", -1);
		int i = 0;
		while (i < lines.length) {
			String raw = lines[i++];
			String line = stripComment(raw).trim();
			if (line.isEmpty())
				continue;
			if (line.startsWith("floor ") || line.equals("switch")) {
				if (width <= 0 || height <= 0)
					throw new IllegalArgumentException(id + ": size must come before grids");
				int w = width / 4, h = height / 4;
				char[][] grid = new char[h][];
				for (int y = 0; y < h; y++) {
					if (i >= lines.length)
						throw new IllegalArgumentException(id + ": " + line + " has only " + y + " of " + h + " lines");
					String row = lines[i++];
					if (row.length() > w)
						throw new IllegalArgumentException(id + ": " + line + " line " + (y + 1) + " is longer than " + w);
					char[] cells = new char[w];
					for (int x = 0; x < w; x++) {
						char c = x < row.length() ? row.charAt(x) : ' ';
						if (line.equals("switch") ? "0123 ".indexOf(c) < 0 : ".# ".indexOf(c) < 0)
							throw new IllegalArgumentException(id + ": bad cell '" + c + "' in " + line + " line " + (y + 1));
						cells[x] = line.equals("switch") && c == ' ' ? '0' : c;
					}
					grid[y] = cells;
				}
				if (line.equals("switch"))
					switches = grid;
				else {
					int floor = Integer.parseInt(line.substring(6).trim());
					if (floor != grids.size() || floor > 1)
						throw new IllegalArgumentException(id + ": unexpected " + line);
					grids.add(grid);
				}
				continue;
			}
			int eq = line.indexOf('=');
			if (eq < 0)
				throw new IllegalArgumentException(id + ": cannot read line: " + raw);
			String key = line.substring(0, eq).trim();
			String value = line.substring(eq + 1).trim();
			String[] p = value.split("\\s+");
			try {
				switch (key) {
				case "name" -> name = value;
				case "size" -> {
					width = Integer.parseInt(p[0]);
					height = Integer.parseInt(p[1]);
					if (width <= 0 || height <= 0 || width % 4 != 0 || height % 4 != 0)
						throw new IllegalArgumentException(id + ": size must be positive multiples of 4");
				}
				case "training" -> {
					training = true;
					enemyMin = Integer.parseInt(p[0]);
					enemyMax = Integer.parseInt(p[1]);
				}
				case "door" -> doors.add(new Door(Integer.parseInt(p[0]), Integer.parseInt(p[1]), Integer.parseInt(p[2]), p[3],
						Integer.parseInt(p[4]), Integer.parseInt(p[5]), Integer.parseInt(p[6])));
				case "actor" -> actors.add(new Actor(Integer.parseInt(p[0]), Integer.parseInt(p[1]), Integer.parseInt(p[2])));
				case "climb" -> climbs.add(new Climb(Integer.parseInt(p[0]), Integer.parseInt(p[1]), Integer.parseInt(p[2]),
						Integer.parseInt(p[3]), Integer.parseInt(p[4]), Boolean.parseBoolean(p[5])));
				default -> throw new IllegalArgumentException(id + ": unknown key " + key);
				}
			} catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
				throw new IllegalArgumentException(id + ": cannot read line: " + raw, e);
			}
		}
		if (width <= 0 || grids.isEmpty())
			throw new IllegalArgumentException(id + ": no size or no floor 0");
		return new StageData(id, name, width, height, training, enemyMin, enemyMax, doors, actors, climbs,
				grids.toArray(new char[0][][]), switches);
	}

	// '#' starts a comment on key lines and whole comment lines; grid lines are never passed here
	private static String stripComment(String line) {
		if (line.strip().startsWith("#"))
			return "";
		return line.contains("=") ? line.split("\\s#", 2)[0] : line;
	}
}
