package dw3;

import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.imageio.ImageIO;

/**
 * Static map data loaded from a directory of map descriptions and pictures.
 */
public final class Atlas
{

	/**
	 * Parsed topology of a map.
	 *
	 * @param id       stage id.
	 * @param name     stage name.
	 * @param width    map width in pixels.
	 * @param height   map height in pixels.
	 * @param doors    exits on this map.
	 * @param actors   actors placed on this map.
	 * @param healer   healer location, from the map file or the actor with id 20, if any.
	 */
	public record Stage(String id, String name, int width, int height, List<Door> doors, List<Actor> actors,
			Point healer)
	{
	}

	/**
	 * An exit as stored in the data files.
	 */
	public record Door(int x, int y, int direction, String target, int targetX, int targetY, int targetFacing)
	{
	}

	/**
	 * An actor placed on a map.
	 *
	 * @param id      actor id.
	 * @param x       x coordinate.
	 * @param y       y coordinate.
	 */
	public record Actor(int id, int x, int y)
	{
	}

	/**
	 * A link between two points of a map, possibly on different floors.
	 *
	 * @param from      start point.
	 * @param to        end point.
	 * @param direction climb direction.
	 * @param up        true for an upward link.
	 * @param drop      true for a drop.
	 */
	public record Climb(Point from, Point to, int direction, boolean up, boolean drop)
	{
		public Climb(Point from, Point to, int direction, boolean up)
		{
			this(from, to, direction, up, false);
		}
	}

	private final Path directory;

	private final boolean topologyReady;

	private final Map<String, Stage> stages = new LinkedHashMap<>();

	private final Map<String, BufferedImage> thumbnails = new HashMap<>();

	private final Map<String, Planner.Grid> grids = new HashMap<>();

	private final Map<String, List<Point>> solidObjects = new HashMap<>();

	private final Map<String, List<Climb>> climbs = new HashMap<>();

	private static int number(String s)
	{
		return Integer.parseInt(s);
	}

	private static Properties properties(Path path) throws IOException
	{
		var p = new Properties();
		try (InputStream in = Files.newInputStream(path))
		{
			p.load(in);
		}
		return p;
	}

	public Atlas(Path directory) throws IOException
	{
		this.directory = directory;
		Properties index = properties(directory.resolve("index.properties"));
		topologyReady = number(index.getProperty("format", "1")) >= 2;
		for (String id : index.getProperty("stages", "").split(","))
			if (!id.isBlank())
			{
				Properties s = properties(directory.resolve(id + ".properties"));
				List<Door> doors = new ArrayList<>();
				for (int i = 0; i < Integer.parseInt(s.getProperty("exits", "0")); i++)
				{
					String[] t = s.getProperty("exit." + i).split(",");
					doors.add(new Door(number(t[0]), number(t[1]), number(t[2]), t[3],
							number(t[4]), number(t[5]), number(t[6])));
				}
				List<Actor> actors = new ArrayList<>();
				for (int i = 0; i < Integer.parseInt(s.getProperty("actors", "0")); i++)
				{
					String[] t = s.getProperty("actor." + i).split(",");
					actors.add(new Actor(number(t[0]), number(t[1]), number(t[2])));
				}
				Point healer = null;
				if (s.containsKey("healer"))
				{
					String[] t = s.getProperty("healer").split(",");
					healer = new Point(number(t[0]), number(t[1]));
				}
				if (healer == null)
					for (Actor a : actors)
						if (a.id == 20)
						{
							healer = new Point(a.x, a.y);
							break;
						}
				List<Point> solids = new ArrayList<>();
				for (int i = 0; i < Integer.parseInt(s.getProperty("solidObjects", "0")); i++)
				{
					String[] t = s.getProperty("solidObject." + i).split(",");
					solids.add(new Point(number(t[0]), number(t[1])));
				}
				solidObjects.put(id, List.copyOf(solids));
				List<Climb> linkedStairs = new ArrayList<>();
				for (int i = 0; i < Integer.parseInt(s.getProperty("climbs", "0")); i++)
				{
					String[] t = s.getProperty("climb." + i).split(",");
					linkedStairs.add(new Climb(new Point(number(t[0]), number(t[1])), new Point(number(t[3]), number(t[4])),
							number(t[2]), Boolean.parseBoolean(t[5]), t.length > 6 && Boolean.parseBoolean(t[6])));
				}
				climbs.put(id, List.copyOf(linkedStairs));
				var stage = new Stage(id, s.getProperty("name", id), number(s.getProperty("width")), number(s.getProperty("height")),
						List.copyOf(doors), List.copyOf(actors), healer);
				stages.put(id, stage);
				BufferedImage map = mapFile(id, false);
				var thumb = new BufferedImage(64, Math.max(1, map.getHeight() / 4), BufferedImage.TYPE_INT_RGB);
				Graphics2D g = thumb.createGraphics();
				g.drawImage(map, 0, 0, thumb.getWidth(), thumb.getHeight(), null);
				g.dispose();
				thumbnails.put(id, thumb);
			}
		if (stages.isEmpty())
			throw new IOException("No disc maps were found");
	}

	public List<Stage> stages()
	{
		return List.copyOf(stages.values());
	}
	public Stage stage(String id)
	{
		return stages.get(id);
	}

	public boolean topologyReady()
	{
		return topologyReady;
	}

	private BufferedImage mapFile(String mapId, boolean grey) throws IOException
	{
		Path png = directory.resolve(mapId + ".png");
		if (Files.isRegularFile(png))
		{
			BufferedImage map = ImageIO.read(png.toFile());
			if (map == null)
				throw new IOException("Unreadable map: " + mapId);
			return map;
		}
		try (InputStream source = new BufferedInputStream(Files.newInputStream(directory.resolve(mapId + (grey ? ".pgm" : ".ppm")))))
		{
			String magic = pnmToken(source);
			int width = number(pnmToken(source));
			int height = number(pnmToken(source));
			int levels = number(pnmToken(source));
			if (!magic.equals(grey ? "P5" : "P6") || width < 1 || height < 1 || width > 4096 || height > 4096 || levels != 255)
				throw new IOException("Unsupported map picture: " + mapId);
			int bytesPerPixel = grey ? 1 : 3;
			byte[] data = source.readNBytes(Math.multiplyExact(width * height, bytesPerPixel));
			if (data.length != width * height * bytesPerPixel)
				throw new EOFException("Incomplete map: " + mapId);
			var map = new BufferedImage(width, height, grey ? BufferedImage.TYPE_BYTE_GRAY : BufferedImage.TYPE_INT_RGB);
			if (grey)
				map.getRaster().setDataElements(0, 0, width, height, data);
			else
			{
				int[] rgb = new int[width * height];
				for (int i = 0; i < rgb.length; i++)
					rgb[i] = (data[i * 3] & 255) << 16 | (data[i * 3 + 1] & 255) << 8 | data[i * 3 + 2] & 255;
				map.setRGB(0, 0, width, height, rgb, 0, width);
			}
			return map;
		}
	}

	private static String pnmToken(InputStream source) throws IOException
	{
		int value = source.read();
		while (true)
		{
			if (value == '#')
				while (value != -1 && value != '\n')
					value = source.read();
			if (value == -1 || !Character.isWhitespace(value))
				break;
			value = source.read();
		}
		if (value < 0)
			throw new EOFException("Incomplete picture header");
		StringBuilder token = new StringBuilder();
		while (value != -1 && !Character.isWhitespace(value))
		{
			if (token.length() > 32)
				throw new IOException("Invalid picture header");
			token.append((char) value);
			value = source.read();
		}
		return token.toString();
	}

	/**
	 * The full color map picture.
	 * @param mapId the map id.
	 * @return the picture, or null if it cannot be read.
	 */
	public BufferedImage image(String mapId)
	{
		try
		{
			return mapFile(mapId, false);
		}
		catch (IOException exception)
		{
			return null;
		}
	}

	/**
	 * Builds the walkable grid of a stage with up to four floor layers.
	 *
	 * @param stageId a stage.
	 * @return grid using four pixels per cell.
	 */
	public synchronized Planner.Grid grid(String stageId) throws IOException
	{
		Planner.Grid cached = grids.get(stageId);
		if (cached != null)
			return cached;
		Stage stage = stages.get(stageId);
		if (stage == null)
			throw new IOException("Unknown map " + stageId);
		int width = stage.width / 4;
		int height = stage.height / 4;
		boolean[][] floors = new boolean[4][];
		byte[][] layers = new byte[4][];
		for (int z = 0; z < 4; z++)
		{
			String layer = stageId + "-" + z;
			if (Files.isRegularFile(directory.resolve(layer + ".png")) || Files.isRegularFile(directory.resolve(layer + ".pgm")))
			{
				BufferedImage image = mapFile(layer, true);
				layers[z] = new byte[width * height];
				floors[z] = new boolean[width * height];
				BufferedImage restrictions = Files.isRegularFile(directory.resolve(stageId + "-walk-" + z + ".pgm"))
						? mapFile(stageId + "-walk-" + z, true)
						: image;
				for (int y = 0; y < Math.min(height, image.getHeight()); y++)
					for (int x = 0; x < Math.min(width, image.getWidth()); x++)
					{
						layers[z][y * width + x] = (byte) image.getRaster().getSample(x, y, 0);
						floors[z][y * width + x] = restrictions.getRaster().getSample(x, y, 0) != 0;
					}
				for (Point scenery : solidObjects.getOrDefault(stageId, List.of()))
					for (int y = Math.max(0, (scenery.y - 12) / 4); y <= Math.min(height - 1, (scenery.y + 12) / 4); y++)
						for (int x = Math.max(0, (scenery.x - 14) / 4); x <= Math.min(width - 1, (scenery.x + 14) / 4); x++)
							if (Math.abs(x * 4 + 2 - scenery.x) <= 13 && Math.abs(y * 4 + 2 - scenery.y) <= 11)
								floors[z][y * width + x] = false;
			}
		}
		if (floors[0] == null)
			floors[0] = new boolean[width * height];
		byte[] switchCells = new byte[width * height];
		if (Files.isRegularFile(directory.resolve(stageId + "-switch.pgm")))
		{
			BufferedImage switches = mapFile(stageId + "-switch", true);
			for (int y = 0; y < height; y++)
				for (int x = 0; x < width; x++)
					switchCells[y * width + x] = (byte) switches.getRaster().getSample(x, y, 0);
		}
		Planner.Grid grid = new Planner.Grid(stageId, width, height, 4, floors[0], floors, layers, switchCells, 0, null);
		grids.put(stageId, grid);
		return grid;
	}

	public Planner.Grid grid(String stageId, int floor) throws IOException
	{
		return grid(stageId).onFloor(floor);
	}

	private static boolean anyFloor(Planner.Grid grid, int x, int y)
	{
		for (int z = 0; z < grid.layers(); z++)
			if (grid.cell(z, x, y) > 0)
				return true;
		return false;
	}

	/**
	 * Normalized correlation of the luminance of a sampled grid of frame pixels with a map thumbnail.
	 * Bright frame pixels are skipped.
	 *
	 * @param frame live color frame image.
	 * @param patch match patch rectangle of the frame.
	 * @param thumbnail map thumbnail.
	 * @return correlation from -1 to 1.
	 */
	private double similarity(BufferedImage frame, Rectangle patch, BufferedImage thumbnail)
	{
		double sx = 0;
		double sy = 0;
		double sxx = 0;
		double syy = 0;
		double sxy = 0;
		int n = 0;
		for (int y = 1; y < 24; y++)
			for (int x = 1; x < 28; x++)
			{
				int frameColor = frame.getRGB(patch.x + x * patch.width / 28, patch.y + y * patch.height / 24);
				int thumbnailColor = thumbnail.getRGB(x * thumbnail.getWidth() / 28, y * thumbnail.getHeight() / 24);
				int r = frameColor >> 16 & 255;
				int g = frameColor >> 8 & 255;
				int b = frameColor & 255;
				if (Math.max(r, Math.max(g, b)) > 200)
					continue;
				double a = r * 0.299 + g * 0.587 + b * 0.114;
				double c = (thumbnailColor >> 16 & 255) * 0.299 + (thumbnailColor >> 8 & 255) * 0.587 + (thumbnailColor & 255) * 0.114;
				sx += a;
				sy += c;
				sxx += a * a;
				syy += c * c;
				sxy += a * c;
				n++;
			}
		double denominator = Math.sqrt(Math.max(0, (sxx - sx * sx / n) * (syy - sy * sy / n)));
		return denominator < 0.01 ? 0 : ((sxy - sx * sy / n) / denominator);
	}

	/**
	 * Finds the best matching stage. The hinted stage is preferred.
	 *
	 * @param frame         live color frame image.
	 * @param patch         map area of the frame.
	 * @param hintedStageId last known stage, if any.
	 * @return a stage, or null when no match is clear enough.
	 */
	public Stage match(BufferedImage frame, Rectangle patch, String hintedStageId)
	{
		Stage hint = stages.get(hintedStageId);
		double best = -1;
		double second = -1;
		Stage bestStage = null;
		var bestScores = new HashMap<String, Double>();
		if (hint != null && Math.abs((patch.width / (double) patch.height) - (hint.width / (double) hint.height)) < 0.06
				&& similarity(frame, patch, thumbnails.get(hintedStageId)) > 0.86)
			return hint;
		for (Stage stage : stages.values())
		{
			// Skip stages whose aspect ratio differs from the patch.
			if (Math.abs((patch.width / (double) patch.height) - (stage.width / (double) stage.height)) > 0.06)
				continue;
			double score = similarity(frame, patch, thumbnails.get(stage.id));
			bestScores.merge(stage.name + ":" + stage.width + ":" + stage.height, score, Math::max);
			if (score > best)
			{
				best = score;
				bestStage = stage;
			}
		}
		if (bestStage != null)
		{
			String winner = bestStage.name + ":" + bestStage.width + ":" + bestStage.height;
			for (var option : bestScores.entrySet())
				if (!option.getKey().equals(winner))
					second = Math.max(second, option.getValue());
		}
		if (Boolean.getBoolean("dw3.debug"))
			System.out.println("Atlas match " + patch + " " + (bestStage == null ? "none" : bestStage.id) + " score=" + best
					+ " next=" + second);
		boolean held = hint != null && bestStage != null && hint.id().equals(bestStage.id()) && best >= 0.28 && best - second > 0.10;
		return best >= 0.35 && (best - second > 0.10 || best > 0.78) || held ? bestStage : null;
	}

	/**
	 * Identifies a map by its title text.
	 *
	 * @param title         title as read from the screen.
	 * @param patch         map area of the frame.
	 * @param hintedStageId last known stage, if any.
	 * @return a stage, or null when the title matches no stage clearly.
	 */
	public Stage matchTitle(HudText.Reading title, Rectangle patch, String hintedStageId)
	{
		if (!title.confident() || title.error() > 0.18)
			return null;
		String read = title.text().toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]", "");
		if (read.length() < 4)
			return null;
		int best = 999;
		int second = 999;
		String bestName = "";
		List<Stage> candidates = new ArrayList<>();
		for (Stage stage : stages.values())
		{
			if (Math.abs((patch.width / (double) patch.height) - (stage.width / (double) stage.height)) > 0.06)
				continue;
			String name = stage.name.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]", "");
			int distance = titleDistance(read, name);
			if (distance < best)
			{
				if (!name.equals(bestName))
					second = best;
				best = distance;
				bestName = name;
				candidates.clear();
				candidates.add(stage);
			}
			else if (distance == best && name.equals(bestName))
				candidates.add(stage);
			else if (!name.equals(bestName))
				second = Math.min(second, distance);
		}
		if (candidates.isEmpty() || best > Math.max(1, read.length() / 12) || second - best < 2)
			return null;
		Stage stage = candidates.get(0);
		// Stages sharing the title but differing in size are ambiguous.
		if (candidates.stream().anyMatch(candidate -> candidate.width != stage.width || candidate.height != stage.height))
			return null;
		// Prefer the hinted stage, then a stage reachable from it.
		Stage previous = stages.get(hintedStageId);
		if (previous != null && candidates.contains(previous))
			return previous;
		if (previous != null)
			for (Door door : previous.doors)
				for (Stage candidate : candidates)
					if (candidate.id.equals(door.target))
						return candidate;
		return stage;
	}

	/**
	 * Edit distance between the read title and a stage name.
	 */
	private static int titleDistance(String read, String expected)
	{
		int[] previous = new int[expected.length() + 1];
		for (int i = 0; i < previous.length; i++)
			previous[i] = i;
		for (int i = 0; i < read.length(); i++)
		{
			int[] current = new int[previous.length];
			current[0] = i + 1;
			for (int j = 0; j < expected.length(); j++)
				current[j + 1] = Math.min(Math.min(current[j] + 1, previous[j + 1] + 1), previous[j]
						+ (read.charAt(i) == expected.charAt(j) ? 0 : 1));
			previous = current;
		}
		return previous[expected.length()];
	}

	/**
	 * Shortest chain of doors between two stages.
	 *
	 * @param fromStageId current stage id.
	 * @param toStageId   target stage id.
	 * @return doors to take in order. Empty if there is no route or both stages are the same.
	 */
	public List<Door> route(String fromStageId, String toStageId)
	{
		var queue = new ArrayDeque<String>();
		queue.add(fromStageId);
		var seen = new HashSet<String>();
		seen.add(fromStageId);
		var incoming = new HashMap<String, Door>();
		var previous = new HashMap<String, String>();
		while (!queue.isEmpty())
		{
			String stage = queue.remove();
			if (stage.equals(toStageId))
			{
				var path = new LinkedList<Door>();
				String location = toStageId;
				while (!location.equals(fromStageId))
				{
					path.addFirst(incoming.get(location));
					location = previous.get(location);
				}
				return path;
			}
			Stage data = stages.get(stage);
			if (data == null)
				continue;
			for (Door door : data.doors)
				if (stages.containsKey(door.target) && seen.add(door.target))
				{
					incoming.put(door.target, door);
					previous.put(door.target, stage);
					queue.add(door.target);
				}
		}
		return List.of();
	}

	/**
	 * Standing spot facing the healer on the reachable stage with the fewest doors to travel.
	 *
	 * @param fromStageId current stage.
	 * @return the spot, or null if none is found.
	 */
	public Automation.Place nearestHealer(String fromStageId)
	{
		Stage best = null;
		double score = Double.POSITIVE_INFINITY;
		for (Stage stage : stages.values())
		{
			if (stage.healer == null)
				continue;
			List<Door> route = route(fromStageId, stage.id);
			if (!fromStageId.equals(stage.id) && route.isEmpty())
				continue;
			double travel = route.size();
			if (travel < score)
			{
				score = travel;
				best = stage;
			}
		}
		if (best == null)
			return null;
		Point start = best.doors.isEmpty() ? best.healer : new Point(best.doors.get(0).x, best.doors.get(0).y);
		List<Door> route = route(fromStageId, best.id);
		if (!route.isEmpty())
		{
			Door last = route.get(route.size() - 1);
			start = new Point(last.targetX, last.targetY);
		}
		try
		{
			Planner.Grid grid = grid(best.id);
			// Cells around actors are blocked.
			Set<Integer> crowded = new HashSet<>();
			for (Actor actor : best.actors)
				for (int y = Math.max(0, (actor.y - 10) / 4); y <= Math.min(grid.height() - 1, (actor.y + 10) / 4); y++)
					for (int x = Math.max(0, (actor.x - 16) / 4); x <= Math.min(grid.width() - 1, (actor.x + 16) / 4); x++)
						if (Math.abs(x * 4 - actor.x) + 2 * Math.abs(y * 4 - actor.y) < 14)
							crowded.add(y * grid.width() + x);
			Point spot = null;
			double standingCost = Double.POSITIVE_INFINITY;
			for (int d = -24; d <= 24; d += 4)
				for (int s = -44; s <= 44; s += 4)
				{
					int x = (best.healer.x + s) / 4 * 4 + 2;
					int y = (best.healer.y + d) / 4 * 4 + 2;
					double distance = Math.hypot(x - best.healer.x, 2.0 * (y - best.healer.y));
					if (distance < 18 || distance > 44 || grid.cell(grid.floor(), x / 4, y / 4) == 0)
						continue;
					List<Point> walking = Planner.path(grid, start, new Point(x, y), crowded);
					if (walking.isEmpty())
						continue;
					double cost = distance + walking.size() * 0.04;
					if (cost < standingCost)
					{
						spot = new Point(x, y);
						standingCost = cost;
					}
				}
			if (spot == null)
				return null;
			int facingX = best.healer.x - spot.x;
			int facingY = best.healer.y - spot.y;
			int directionX = Integer.signum(facingX);
			int directionY = Integer.signum(facingY);
			if (Math.abs(facingX) > 2 * Math.abs(facingY))
				directionY = 0;
			else if (Math.abs(facingY) > 2 * Math.abs(facingX))
				directionX = 0;
			int facing = 0;
			for (int i = 0; i < Walking.DIRECTIONS.length; i++)
				if (Walking.DIRECTIONS[i][0] == directionX && Walking.DIRECTIONS[i][1] == directionY)
					facing = i;
			return new Automation.Place(best.id, best.name, spot.x, spot.y, facing);
		}
		catch (IOException exception)
		{
			return null;
		}
	}

	/**
	 * An open cell nearest the centre of a stage.
	 *
	 * @param stageId stage to search.
	 * @return a walkable point whose neighbours two cells away are walkable too, or null.
	 */
	public Automation.Place trainingSpot(String stageId)
	{
		Stage stage = stages.get(stageId);
		if (stage == null)
			return null;
		try
		{
			Planner.Grid grid = grid(stageId);
			int centerX = grid.width() / 2;
			int centerY = grid.height() / 2;
			for (int radius = 0; radius < Math.max(grid.width(), grid.height()); radius++)
				for (int y = -radius; y <= radius; y++)
					for (int x = -radius; x <= radius; x++)
						if (Math.max(Math.abs(x), Math.abs(y)) == radius)
						{
							int cellX = centerX + x;
							int cellY = centerY + y;
							if (grid.at(cellX, cellY) && grid.at(cellX - 2, cellY) && grid.at(cellX + 2, cellY)
									&& grid.at(cellX, cellY - 2) && grid.at(cellX, cellY + 2))
								return new Automation.Place(stageId, stage.name, cellX * grid.step() + 2,
										cellY * grid.step() + 2, 0);
						}
			return null;
		}
		catch (IOException exception)
		{
			return null;
		}
	}

	/**
	 * A free standing spot facing the given actor, reachable from a start point.
	 *
	 * @param stageId current stage.
	 * @param actorId id of the actor to approach.
	 * @param from    start point.
	 * @return target plus facing, null without route.
	 */
	public Automation.Place approach(String stageId, int actorId, Point from)
	{
		Stage stage = stage(stageId);
		if (stage == null)
			return null;
		Actor actor = stage.actors.stream().filter(a -> a.id == actorId).findFirst().orElse(null);
		if (actor == null)
			return null;
		try
		{
			Planner.Grid grid = grid(stageId);
			Set<Integer> occupied = new HashSet<>();
			for (Actor neighbour : stage.actors)
				for (int y = Math.max(0, (neighbour.y - 12) / 4); y <= Math.min(grid.height() - 1, (neighbour.y + 12) / 4); y++)
					for (int x = Math.max(0, (neighbour.x - 20) / 4); x <= Math.min(grid.width() - 1, (neighbour.x + 20) / 4); x++)
						if (Math.abs(x * 4 + 2 - neighbour.x) + 2 * Math.abs(y * 4 + 2 - neighbour.y) < 16)
							occupied.add(y * grid.width() + x);
			Point chosen = null;
			double score = Double.MAX_VALUE;
			for (int y = -32; y <= 32; y += 4)
				for (int x = -44; x <= 44; x += 4)
				{
					int cellX = (actor.x + x) / 4 * 4 + 2;
					int cellY = (actor.y + y) / 4 * 4 + 2;
					double distance = Math.hypot(cellX - actor.x, 2.0 * (cellY - actor.y));
					if (distance < 18 || distance > 46 || !anyFloor(grid, cellX / 4, cellY / 4))
						continue;
					Point goal = new Point(cellX, cellY);
					List<Point> walking = Planner.path(grid, from, goal, occupied);
					if (walking.isEmpty() && nextClimb(stageId, from, goal, occupied) == null)
						continue;
					double cost = distance + walking.size() * 0.03;
					if (cost < score)
					{
						score = cost;
						chosen = goal;
					}
				}
			if (chosen == null)
				return null;
			int facingX = actor.x - chosen.x;
			int facingY = actor.y - chosen.y;
			int directionX = Integer.signum(facingX);
			int directionY = Integer.signum(facingY);
			if (Math.abs(facingX) > 2 * Math.abs(facingY))
				directionY = 0;
			else if (Math.abs(facingY) > 2 * Math.abs(facingX))
				directionX = 0;
			int facing = 0;
			for (int i = 0; i < Walking.DIRECTIONS.length; i++)
				if (Walking.DIRECTIONS[i][0] == directionX && Walking.DIRECTIONS[i][1] == directionY)
					facing = i;
			return new Automation.Place(stageId, stage.name, chosen.x, chosen.y, facing);
		}
		catch (IOException exception)
		{
			return null;
		}
	}

	public List<Climb> climbs(String stageId)
	{
		return climbs.getOrDefault(stageId, List.of());
	}

	/**
	 * First climb of a chain of climbs leading from the start to the goal, or null if there is none.
	 */
	public Climb nextClimb(String stageId, Point from, Point goal, Set<Integer> reserved) throws IOException
	{
		Planner.Grid grid = grid(stageId);
		List<Climb> stairs = climbs(stageId);
		if (stairs.isEmpty())
			return null;
		var queue = new ArrayDeque<Route>();
		queue.add(new Route(from, null, Set.of()));
		var reached = new HashSet<Integer>();
		while (!queue.isEmpty())
		{
			Route state = queue.remove();
			if (state.first() != null && !Planner.path(grid, state.at(), goal, reserved).isEmpty())
				return state.first();
			for (int i = 0; i < stairs.size(); i++)
			{
				if (state.visited().contains(i) || reached.contains(i))
					continue;
				Climb stair = stairs.get(i);
				List<Point> route = Planner.path(grid, state.at(), stair.from, reserved);
				if (!route.isEmpty())
				{
					int floor = grid.transition(((Planner.FloorPoint) route.get(route.size() - 1)).floor, stair.to.x / grid.step(), stair.to.y / grid.step());
					reached.add(i);
					var visited = new HashSet<>(state.visited());
					visited.add(i);
					queue.add(new Route(Planner.point(stair.to.x, stair.to.y, floor),
							state.first() == null ? stair : state.first(), visited));
				}
			}
		}
		return null;
	}

	/**
	 * Diagnostic: reads a screenshot and prints the route to the nearest healer.
	 *
	 * @param args map directory, screenshot.
	 * @throws Exception on unreadable data.
	 */
	public static void main(String[] args) throws Exception
	{
		Atlas atlas = new Atlas(Path.of(args[0]));
		ClientBridge.Frame view = new Vision().read(ImageIO.read(Path.of(args[1]).toFile()), 0);
		if (view == null)
			throw new IOException("World HUD is not readable");
		Automation.Place inn = atlas.nearestHealer(view.stage());
		System.out.println("Map=" + view.label() + " position=" + view.x() + "," + view.y() + " healer=" + inn);
		if (inn == null)
			return;
		List<Door> doors = atlas.route(view.stage(), inn.stage());
		System.out.println("Exits=" + doors);
		if (doors.isEmpty())
			return;
		Door door = doors.get(0);
		System.out.println("Path to exit steps="
				+ Planner.path(view.grid(), new Point(view.x(), view.y()), new Point(door.x, door.y),
						Automation.obstacles(view)).size());
		System.out.println("Inn approach steps="
				+ Planner.path(atlas.grid(inn.stage()), new Point(door.targetX, door.targetY),
						new Point(inn.x(), inn.y()), Set.of()).size());
	}

	/**
	 * All exits between known stages, with the movement vector of their direction.
	 */
	public List<Automation.Exit> exits()
	{
		var result = new ArrayList<Automation.Exit>();
		for (Stage stage : stages.values())
			for (Door door : stage.doors)
			{
				Stage target = stages.get(door.target);
				if (target == null)
					continue;
				int[] vector = Walking.DIRECTIONS[Math.floorMod(door.direction, Walking.DIRECTIONS.length)];
				result.add(new Automation.Exit(new Automation.Place(stage.id, stage.name, door.x, door.y, door.direction),
						new Automation.Place(target.id, target.name, door.targetX, door.targetY, door.targetFacing),
						vector[0], vector[1]));
			}
		return result;
	}
}
