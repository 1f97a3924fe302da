// Stand-in for the DW3 Online game client: a plain simulation of the game (world walking, doors, climbs,
// NPC talk, inn, quest steps, random battles) drawn with rectangles and text (GameScreen), shown in a window
// titled "DW3 Online" when a display exists and served to the companion over the game window protocol on
// 127.0.0.1 (port in $WINEPREFIX/dw3-game.port). Not the real game: it only shows the cues the companion reads.
package standin;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.GraphicsEnvironment;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.WindowConstants;

import dw3.Walking;

/**
 * Simulates the game as state shared by the tick loop thread, the Swing thread and one thread per
 * socket connection: the stage, position, floor, a team of three partners, the quest step, the
 * mode and the overlays. main must load the stages before load() reads the save file, because the
 * saved stage is looked up among them. start() then opens a loopback server, writes its port file,
 * opens the window if there is a display and starts a 5 ms tick. The keys held by each connection
 * and by the keyboard are merged, and each newly held key goes to press(). A shutdown hook deletes
 * the port file and saves.
 */
public final class Game {
	static final int WIDTH = 1600, HEIGHT = 900, MAGIC = 0x44573331;
	static final int LEFT = 37, UP = 38, RIGHT = 39, DOWN = 40, Z = 90, X = 88, TAB = 9, ESC = 27, ENTER = 13;
	static final String[] ACTIONS = {"Attack", "Evolve", "Items", "Run"};
	static final Map<String, String> FORMS = Map.of("Agumon", "Greymon", "Guilmon", "Growlmon", "Bearmon", "Grizzmon",
			"Patamon", "Angemon", "Kotemon", "Dinohumon", "Monmon", "Apemon", "Renamon", "Kyubimon", "Veemon", "ExVeemon",
			"Palmon", "Togemon");
	/** Quest chapters: per step {stage, actor id, objective}; chapter 2 has no quest actor yet. */
	static final String[][][] QUEST = {
		{{"wstag420", "45", "Talk to the guide"}, {"wstag420", "60", "Meet the city leader"},
			{"wstag430", "90", "Find the tower keeper"}, {"wstag420", "60", "Report to the leader"}},
		{{"wstag330", "0", "Train in Central Park"}, {"wstag335", "0", "Enter the Wire Forest"}}};
	static final String INN = "wstag310";

	enum Mode { WORLD, BATTLE, RESULT }
	enum Sub { NONE, EVOLVE, SWITCH, FAINTED }

	static final class Partner {
		String name;
		int level, hp, maxHp, ds, maxDs, exp;
		boolean evolved;

		String shown() {
			return evolved && FORMS.containsKey(name) ? FORMS.get(name) : name;
		}
	}

	// ---- state (guarded by this) ----
	final Map<String, StageData> stages = new TreeMap<>();
	final Map<String, BufferedImage> pictures = new HashMap<>();
	final Path prefix, saveFile, portFile;
	final Properties saved = new Properties();
	final Fonts fonts;
	StageData stage;
	double x, y;
	int floor, facing;
	final Partner[] team = new Partner[3];
	int lead, chapter = 1, step = 1, payments;
	boolean encounters = true;
	Random random = new Random();
	int encounterEvery = -1;
	double walked, nextEncounter;
	Mode mode = Mode.WORLD;
	// world overlays
	String dialogue;
	Runnable afterDialogue;
	boolean menu, teamPanel, chat, innOffer;
	// battle
	int enemyLevel, enemyHp, enemyMaxHp, active, action, choice;
	Sub sub = Sub.NONE;
	String message = "";
	// result panel
	String[] result;
	// input
	final Map<Object, Set<Integer>> held = new HashMap<>();
	final Set<Integer> physical = new HashSet<>();
	Set<Integer> keys = Set.of();
	int[] cursor;
	int walkDx, walkDy;
	long walkSince;
	volatile JFrame window;

	record Fonts(Font vt, Font dot, Font basic) {}

	Game(Path prefix, Fonts fonts) {
		this.prefix = prefix;
		this.fonts = fonts;
		saveFile = prefix.resolve("dw3-save.properties");
		portFile = prefix.resolve("dw3-game.port");
	}

	public static void main(String[] args) throws Exception {
		Path root = clientRoot();
		String env = System.getenv("WINEPREFIX");
		Path prefix = env != null && !env.isBlank() ? Path.of(env) : Path.of(System.getProperty("user.home"), ".wine");
		Game game = new Game(prefix, loadFonts(root.resolve("app/client.jar")));
		game.loadStages();
		game.load();
		game.start(!GraphicsEnvironment.isHeadless());
	}

	/** The folder holding the running jar (or dw3.client.root when run from classes). */
	static Path clientRoot() {
		String forced = System.getProperty("dw3.client.root");
		try {
			Path code = Path.of(Game.class.getProtectionDomain().getCodeSource().getLocation().toURI());
			if (Files.isRegularFile(code) && (forced == null || forced.isBlank()))
				return code.toAbsolutePath().getParent();
		} catch (Exception ignored) {
		}
		return Path.of(forced == null || forced.isBlank() ? "." : forced).toAbsolutePath();
	}

	static Fonts loadFonts(Path clientJar) {
		Font vt = null, dot = null, basic = null;
		try (ZipFile jar = new ZipFile(clientJar.toFile())) {
			vt = font(jar, "VT323-Regular.ttf");
			dot = font(jar, "DotGothic16-Regular.ttf");
			basic = font(jar, "DigimonBasic.ttf");
		} catch (IOException e) {
			System.err.println("stand-in game: no fonts from " + clientJar + ": " + e.getMessage());
		}
		Font fallback = new Font(Font.MONOSPACED, Font.PLAIN, 24);
		return new Fonts(vt == null ? fallback : vt, dot == null ? fallback : dot, basic == null ? fallback : basic);
	}

	private static Font font(ZipFile jar, String name) {
		ZipEntry entry = jar.getEntry("fonts/" + name);
		if (entry == null)
			return null;
		try (InputStream in = jar.getInputStream(entry)) {
			return Font.createFont(Font.TRUETYPE_FONT, in).deriveFont(24f);
		} catch (Exception e) {
			return null;
		}
	}

	void loadStages() throws IOException {
		Map<String, String> texts = new TreeMap<>();
		try {
			Path code = Path.of(Game.class.getProtectionDomain().getCodeSource().getLocation().toURI());
			if (Files.isRegularFile(code)) {
				try (ZipFile jar = new ZipFile(code.toFile())) {
					for (ZipEntry e : java.util.Collections.list(jar.entries()))
						if (e.getName().matches("stages/wstag\\d+\\.txt"))
							try (InputStream in = jar.getInputStream(e)) {
								texts.put(e.getName(), new String(in.readAllBytes(), StandardCharsets.UTF_8));
							}
				}
			} else if (Files.isDirectory(code.resolve("stages"))) {
				try (Stream<Path> files = Files.list(code.resolve("stages"))) {
					for (Path p : files.toList())
						if (p.getFileName().toString().matches("wstag\\d+\\.txt"))
							texts.put("stages/" + p.getFileName(), Files.readString(p));
				}
			}
		} catch (java.net.URISyntaxException e) {
			throw new IOException(e);
		}
		for (var e : texts.entrySet()) {
			String id = e.getKey().substring(7, e.getKey().length() - 4);
			stages.put(id, StageData.parse(id, e.getValue()));
		}
		if (stages.isEmpty())
			throw new IOException("stand-in game: no stages/wstagNNN.txt resources");
	}

	// ---- saved character ----

	void load() throws IOException {
		if (Files.isRegularFile(saveFile))
			try (InputStream in = Files.newInputStream(saveFile)) {
				saved.load(in);
			}
		String[] names = {"Agumon", "Guilmon", "Patamon"};
		int[] levels = {3, 2, 4};
		for (int i = 0; i < 3; i++) {
			Partner p = new Partner();
			String k = "partner." + i + ".";
			p.name = saved.getProperty(k + "name", names[i]);
			p.level = Math.max(1, integer(k + "level", levels[i]));
			p.maxHp = Math.max(1, integer(k + "maxHp", 20 + 6 * p.level));
			p.hp = Math.max(0, Math.min(p.maxHp, integer(k + "hp", p.maxHp)));
			p.maxDs = Math.max(1, integer(k + "maxDs", 30 + 4 * p.level));
			p.ds = Math.max(0, Math.min(p.maxDs, integer(k + "ds", p.maxDs)));
			p.exp = Math.max(0, integer(k + "exp", 0));
			team[i] = p;
		}
		lead = Math.floorMod(integer("lead", 0), 3);
		chapter = Math.max(1, Math.min(QUEST.length, integer("quest.chapter", 1)));
		step = Math.max(1, Math.min(QUEST[chapter - 1].length, integer("quest.step", 1)));
		encounters = Boolean.parseBoolean(saved.getProperty("encounters", "true").trim());
		String seed = saved.getProperty("seed");
		if (seed != null)
			random = new Random(seed.trim().matches("-?\\d{1,18}") ? Long.parseLong(seed.trim()) : seed.hashCode());
		encounterEvery = integer("encounterEvery", -1);
		payments = integer("innPayments", 0);
		stage = stages.get(saved.getProperty("stage", INN).trim());
		if (stage != null && saved.getProperty("x") != null && saved.getProperty("y") != null) {
			x = Double.parseDouble(saved.getProperty("x").trim());
			y = Double.parseDouble(saved.getProperty("y").trim());
			floor = Math.max(0, Math.min(stage.floors() - 1, integer("floor", 0)));
			facing = Math.floorMod(integer("facing", 0), 8);
		} else {
			if (stage == null)
				stage = stages.getOrDefault(INN, stages.values().iterator().next());
			arriveNearDoor();
		}
		nextEncounter = encounterDistance();
	}

	private int integer(String key, int fallback) {
		String v = saved.getProperty(key);
		try {
			return v == null ? fallback : Integer.parseInt(v.trim());
		} catch (NumberFormatException e) {
			return fallback;
		}
	}

	/** Places the player where a door from another stage leads into the current stage. */
	private void arriveNearDoor() {
		for (StageData other : stages.values())
			for (StageData.Door d : other.doors)
				if (d.target().equals(stage.id)) {
					x = d.targetX();
					y = d.targetY();
					facing = d.targetFacing();
					floor = 0;
					return;
				}
		for (int cy = 0; cy < stage.height / 4; cy++)
			for (int cx = 0; cx < stage.width / 4; cx++)
				if (stage.walkable(0, cx, cy)) {
					x = cx * 4 + 2;
					y = cy * 4 + 2;
					return;
				}
	}

	synchronized void save() {
		saved.setProperty("stage", stage.id);
		saved.setProperty("x", "" + (int) Math.floor(x));
		saved.setProperty("y", "" + (int) Math.floor(y));
		saved.setProperty("floor", "" + floor);
		saved.setProperty("facing", "" + facing);
		saved.setProperty("lead", "" + lead);
		for (int i = 0; i < 3; i++) {
			Partner p = team[i];
			String k = "partner." + i + ".";
			saved.setProperty(k + "name", p.name);
			saved.setProperty(k + "level", "" + p.level);
			saved.setProperty(k + "hp", "" + p.hp);
			saved.setProperty(k + "maxHp", "" + p.maxHp);
			saved.setProperty(k + "ds", "" + p.ds);
			saved.setProperty(k + "maxDs", "" + p.maxDs);
			saved.setProperty(k + "exp", "" + p.exp);
		}
		saved.setProperty("quest.chapter", "" + chapter);
		saved.setProperty("quest.step", "" + step);
		saved.setProperty("innPayments", "" + payments);
		try {
			Files.createDirectories(prefix);
			try (OutputStream out = Files.newOutputStream(saveFile)) {
				saved.store(out, "DW3 Online stand-in saved character");
			}
		} catch (IOException e) {
			System.err.println("stand-in game: cannot save " + saveFile + ": " + e.getMessage());
		}
	}

	// ---- start: server, window, game loop ----

	void start(boolean windowed) throws IOException {
		ServerSocket server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		Runtime.getRuntime().addShutdownHook(new Thread(() -> {
			try {
				Files.deleteIfExists(portFile);
			} catch (IOException ignored) {
			}
			save();
		}, "stand-in game exit"));
		Files.createDirectories(prefix);
		Files.writeString(portFile, server.getLocalPort() + "\n");
		Thread accept = new Thread(() -> {
			while (true) {
				try {
					Socket socket = server.accept();
					Thread t = new Thread(() -> serve(socket), "stand-in game connection");
					t.setDaemon(true);
					t.start();
				} catch (IOException e) {
					return;
				}
			}
		}, "stand-in game server");
		accept.start();
		if (windowed)
			try {
				SwingUtilities.invokeAndWait(this::openWindow);
			} catch (Throwable e) {
				System.err.println("stand-in game: no window: " + e);
				window = null;
			}
		Thread loop = new Thread(this::loop, "stand-in game loop");
		loop.start();
	}

	private void loop() {
		long last = System.nanoTime();
		while (true) {
			try {
				Thread.sleep(5);
			} catch (InterruptedException e) {
				return;
			}
			long now = System.nanoTime();
			double dt = Math.min(100, (now - last) / 1e6);
			last = now;
			synchronized (this) {
				tick(dt, now);
			}
		}
	}

	// ---- input ----

	synchronized void setHeld(Object source, Set<Integer> codes) {
		if (codes.isEmpty())
			held.remove(source);
		else
			held.put(source, new HashSet<>(codes));
		updateKeys();
	}

	synchronized void physical(int code, boolean down) {
		if (down)
			physical.add(code);
		else
			physical.remove(code);
		updateKeys();
	}

	private void updateKeys() {
		Set<Integer> now = new HashSet<>(physical);
		for (Set<Integer> s : held.values())
			now.addAll(s);
		Set<Integer> before = keys;
		keys = Set.copyOf(now);
		for (int k : now)
			if (!before.contains(k))
				press(k);
	}

	synchronized boolean pressed(int code) {
		return keys.contains(code) || code == ENTER && keys.contains(10);
	}

	private boolean down(int code) {
		return keys.contains(code);
	}

	/** A key-down edge (from any source) or a tap. */
	synchronized void press(int code) {
		if (code == 10)
			code = ENTER;
		switch (mode) {
			case RESULT -> {
				if (code == Z) {
					mode = Mode.WORLD;
					result = null;
					walkSince = System.nanoTime();
				}
			}
			case BATTLE -> battleKey(code);
			case WORLD -> worldKey(code);
		}
	}

	private void worldKey(int code) {
		if (chat) {
			if (code == ESC || code == ENTER)
				chat = false;
			return;
		}
		if (innOffer) {
			if (code == Z) {
				payments++;
				innOffer = false;
				talk("Please take your rest", () -> {
					for (Partner p : team) {
						p.hp = p.maxHp;
						p.ds = p.maxDs;
					}
				});
			} else if (code == X)
				innOffer = false;
			return;
		}
		if (dialogue != null) {
			if (code == Z) {
				Runnable after = afterDialogue;
				dialogue = null;
				afterDialogue = null;
				if (after != null)
					after.run();
			}
			return;
		}
		if (menu || teamPanel) {
			if (code == ESC) {
				menu = false;
				teamPanel = false;
			}
			return;
		}
		switch (code) {
			case ENTER -> chat = true;
			case TAB -> {
				for (int i = 1; i <= 2; i++)
					if (team[(lead + i) % 3].hp > 0) {
						lead = (lead + i) % 3;
						break;
					}
			}
			case Z -> interact();
			default -> {
			}
		}
	}

	private void talk(String text, Runnable after) {
		dialogue = text;
		afterDialogue = after;
	}

	static double metric(double dx, double dy) {
		return Math.hypot(dx, 2 * dy);
	}

	private void interact() {
		for (StageData.Door d : stage.doors)
			if (metric(d.x() - x, d.y() - y) <= 16) {
				StageData target = stages.get(d.target());
				if (target == null)
					continue;
				stage = target;
				x = d.targetX();
				y = d.targetY();
				facing = Math.floorMod(d.targetFacing(), 8);
				floor = 0;
				walkSince = System.nanoTime();
				return;
			}
		StageData.Actor best = null;
		double bestDistance = 50;
		double face = Math.atan2(Walking.DIRECTIONS[facing][1], Walking.DIRECTIONS[facing][0]);
		for (StageData.Actor a : stage.actors) {
			double d = metric(a.x() - x, a.y() - y);
			if (d > bestDistance)
				continue;
			double angle = Math.abs(Math.atan2(a.y() - y, a.x() - x) - face) % (2 * Math.PI);
			if (angle > Math.PI)
				angle = 2 * Math.PI - angle;
			if (d >= 1 && Math.toDegrees(angle) > 70)
				continue;
			best = a;
			bestDistance = d;
		}
		if (best == null)
			return;
		String[] quest = chapter <= QUEST.length && step <= QUEST[chapter - 1].length ? QUEST[chapter - 1][step - 1] : null;
		if (quest != null && quest[0].equals(stage.id) && Integer.parseInt(quest[1]) == best.id())
			talk("Thank you", () -> {
				if (++step > QUEST[chapter - 1].length && chapter < QUEST.length) {
					chapter++;
					step = 1;
				}
				step = Math.min(step, QUEST[chapter - 1].length);
			});
		else if (best.id() == 20)
			innOffer = true;
		else
			talk("Hello", null);
	}

	synchronized void click(int cx, int cy) {
		if (mode == Mode.WORLD) {
			if (cx >= 1552 && cx < 1576 && cy >= 851 && cy < 875) {
				if (dialogue == null && !innOffer && !menu)
					menu = true;
				else {
					menu = false;
					teamPanel = false;
				}
				return;
			}
			if (menu && !teamPanel && Math.abs(cx - 940) <= 15 && cy >= 826 && cy <= 893)
				teamPanel = true;
		} else if (mode == Mode.BATTLE && sub != Sub.FAINTED) {
			if (cx >= 816 && cx < 852 && cy >= 802 && cy < 830) {
				int next = nextLiving(active, active);
				if (next >= 0) {
					sub = Sub.SWITCH;
					choice = next;
				}
			} else if (cx >= 958 && cx < 994 && cy >= 802 && cy < 830) {
				sub = Sub.NONE;
				action = 3;
			}
		}
	}

	synchronized void cursor(int[] at) {
		cursor = at;
	}

	synchronized int[] cursor() {
		return cursor;
	}

	// ---- world simulation ----

	private void tick(double dt, long now) {
		if (mode != Mode.WORLD)
			return;
		int dx = (down(RIGHT) ? 1 : 0) - (down(LEFT) ? 1 : 0), dy = (down(DOWN) ? 1 : 0) - (down(UP) ? 1 : 0);
		if (dialogue != null || innOffer || menu || teamPanel || chat)
			dx = dy = 0;
		if (dx != walkDx || dy != walkDy) {
			walkDx = dx;
			walkDy = dy;
			walkSince = now;
		}
		if (dx == 0 && dy == 0)
			return;
		for (int i = 0; i < Walking.DIRECTIONS.length; i++)
			if (Walking.DIRECTIONS[i][0] == dx && Walking.DIRECTIONS[i][1] == dy)
				facing = i;
		// At a climb's entry, holding its direction keeps the player there and climbs after 150 ms.
		for (StageData.Climb c : stage.climbs) {
			int[] d = Walking.DIRECTIONS[Math.floorMod(c.direction(), Walking.DIRECTIONS.length)];
			if (d[0] != dx || d[1] != dy || metric(c.fromX() - x, c.fromY() - y) > 10
					|| !stage.walkable(floor, c.fromX() / 4, c.fromY() / 4))
				continue;
			if (now - walkSince >= 150_000_000L)
				climb(c, now);
			return;
		}
		int[] v = Walking.vector(1, dx, dy);
		double nx = x + v[0] / 4096.0 * 0.24 * dt, ny = y + v[1] / 4096.0 * 0.24 * dt;
		if (nx >= 0 && ny >= 0 && nx < stage.width && ny < stage.height
				&& stage.walkable(floor, (int) nx / 4, (int) ny / 4)) {
			int oldCell = (int) x / 4 + 1000 * ((int) y / 4);
			walked += Math.hypot(nx - x, ny - y);
			x = nx;
			y = ny;
			int sw = stage.switchTo((int) x / 4, (int) y / 4);
			if (oldCell != (int) x / 4 + 1000 * ((int) y / 4) && sw > 0 && sw <= stage.floors())
				floor = sw - 1;
		}
		if (stage.training && encounters && walked >= nextEncounter)
			startBattle();
	}

	/** Moves to the climb's far end, on the floor its switch cell names, else the floor with terrain there. */
	private void climb(StageData.Climb c, long now) {
		x = c.toX();
		y = c.toY();
		int cx = c.toX() / 4, cy = c.toY() / 4, sw = stage.switchTo(cx, cy);
		if (sw > 0 && sw <= stage.floors())
			floor = sw - 1;
		else
			for (int f = 0; f < stage.floors(); f++)
				if (stage.terrain(f, cx, cy) && (f == 0 || c.up() || !stage.terrain(0, cx, cy)))
					floor = f;
		walkSince = now;
	}

	private double encounterDistance() {
		return encounterEvery > 0 ? encounterEvery : 180 + random.nextInt(181);
	}

	// ---- battle ----

	void startBattle() {
		walked = 0;
		nextEncounter = encounterDistance();
		int lo = Math.max(1, stage.enemyMin), hi = Math.max(lo, stage.enemyMax);
		enemyLevel = lo + random.nextInt(hi - lo + 1);
		enemyMaxHp = enemyHp = 12 + 6 * enemyLevel;
		active = team[lead].hp > 0 ? lead : nextLiving(-1, -1);
		if (active < 0) {
			defeat();
			return;
		}
		action = 0;
		sub = Sub.NONE;
		message = team[active].shown() + "'s turn.";
		mode = Mode.BATTLE;
	}

	/** The next living partner after slot {@code after} (cyclic), other than {@code except}; -1 if none. */
	int nextLiving(int after, int except) {
		for (int i = 1; i <= 3; i++) {
			int k = Math.floorMod(after + i, 3);
			if (k != except && team[k].hp > 0)
				return k;
		}
		return -1;
	}

	private void battleKey(int code) {
		Partner p = team[active];
		switch (sub) {
			case NONE -> {
				if (code == LEFT)
					action = (action + 3) % 4;
				else if (code == RIGHT)
					action = (action + 1) % 4;
				else if (code == Z)
					switch (action) {
						case 0 -> attack(p);
						case 1 -> sub = Sub.EVOLVE;
						case 2 -> message = "No items";
						default -> endBattle(new String[] {"You escaped the fight", "Z Enter"});
					}
			}
			case EVOLVE -> {
				if (code == X) {
					sub = Sub.NONE;
					action = 1;
				} else if (code == Z) {
					int cost = (int) Math.round(p.maxDs * 0.4);
					if (p.evolved || !FORMS.containsKey(p.name))
						message = p.shown() + " cannot evolve";
					else if (p.ds < cost)
						message = "Not enough DS";
					else {
						p.ds -= cost;
						message = p.name + " evolves to " + FORMS.get(p.name);
						p.evolved = true;
					}
					sub = Sub.NONE;
					action = 0;
				}
			}
			case SWITCH, FAINTED -> {
				if (code == LEFT || code == RIGHT) {
					int next = nextLiving(choice, active);
					if (next >= 0)
						choice = next;
				} else if (code == X && sub == Sub.SWITCH) {
					sub = Sub.NONE;
				} else if (code == Z) {
					active = choice;
					sub = Sub.NONE;
					action = 0;
					message = team[active].shown() + "'s turn.";
				}
			}
		}
	}

	private void attack(Partner p) {
		enemyHp = Math.max(0, enemyHp - (4 + 2 * p.level) * (p.evolved ? 2 : 1));
		message = p.shown() + " attacks";
		if (enemyHp == 0) {
			victory();
			return;
		}
		p.hp = Math.max(0, p.hp - (2 + 2 * enemyLevel));
		if (p.hp > 0)
			return;
		p.evolved = false;
		int next = nextLiving(active, active);
		if (next < 0) {
			defeat();
			return;
		}
		sub = Sub.FAINTED;
		choice = next;
		message = p.name + " fainted";
	}

	private void victory() {
		String[] lines = new String[5];
		lines[0] = "Victory";
		for (int i = 0; i < 3; i++) {
			Partner p = team[i];
			int gained = p.hp > 0 ? 12 : 0;
			p.exp += gained;
			while (p.exp >= 20) {
				p.exp -= 20;
				p.level++;
				p.maxHp += 6;
				p.maxDs += 4;
				p.hp = Math.min(p.maxHp, p.hp + 6);
			}
			lines[i + 1] = p.name + " EXP " + gained + " HP " + p.hp + "/" + p.maxHp;
		}
		lines[4] = "Z Enter";
		endBattle(lines);
	}

	private void defeat() {
		StageData inn = stages.get(INN);
		if (inn != null) {
			stage = inn;
			floor = 0;
			healerSpot(inn);
		}
		for (Partner p : team) {
			p.hp = p.maxHp;
			p.ds = p.maxDs;
		}
		endBattle(new String[] {"You wake up at the inn", "Z Enter"});
	}

	/** Stands the player on the nearest walkable cell 18..44 px (metric) from the healer, facing it. */
	private void healerSpot(StageData inn) {
		StageData.Actor healer = inn.actors.stream().filter(a -> a.id() == 20).findFirst().orElse(null);
		if (healer == null) {
			arriveNearDoor();
			return;
		}
		double best = Double.MAX_VALUE;
		for (int d = -24; d <= 24; d += 4)
			for (int s = -44; s <= 44; s += 4) {
				int px = (healer.x() + s) / 4 * 4 + 2, py = (healer.y() + d) / 4 * 4 + 2;
				double m = metric(px - healer.x(), py - healer.y());
				if (m < 18 || m > 44 || !inn.walkable(0, px / 4, py / 4) || m >= best)
					continue;
				best = m;
				x = px;
				y = py;
				int fx = healer.x() - px, fy = healer.y() - py, ix = Integer.signum(fx), iy = Integer.signum(fy);
				if (Math.abs(fx) > 2 * Math.abs(fy))
					iy = 0;
				else if (Math.abs(fy) > 2 * Math.abs(fx))
					ix = 0;
				for (int i = 0; i < Walking.DIRECTIONS.length; i++)
					if (Walking.DIRECTIONS[i][0] == ix && Walking.DIRECTIONS[i][1] == iy)
						facing = i;
			}
		if (best == Double.MAX_VALUE)
			arriveNearDoor();
	}

	private void endBattle(String[] lines) {
		for (Partner p : team)
			p.evolved = false;
		result = lines;
		mode = Mode.RESULT;
		sub = Sub.NONE;
		walked = 0;
	}

	// ---- frames ----

	synchronized BufferedImage render() {
		return GameScreen.render(this);
	}

	synchronized BufferedImage picture(StageData s) {
		return pictures.computeIfAbsent(s.id, k -> s.picture());
	}

	// ---- protocol ----

	private void serve(Socket socket) {
		Object me = new Object();
		try (socket;
				DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
				DataOutputStream out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream(), 1 << 16))) {
			socket.setTcpNoDelay(true);
			out.writeInt(MAGIC);
			out.flush();
			while (true) {
				int op;
				try {
					op = in.readUnsignedByte();
				} catch (EOFException e) {
					break;
				}
				try {
					switch (op) {
						case 1, 2 -> reply(out, true);
						case 3 -> {
							out.writeBoolean(true);
							out.writeUTF("DW3 Online stand-in \u00b7 pid " + ProcessHandle.current().pid());
						}
						case 4 -> {
							JFrame w = window;
							if (w != null)
								SwingUtilities.invokeLater(() -> {
									w.setExtendedState(JFrame.NORMAL);
									w.toFront();
									w.requestFocus();
								});
							reply(out, true);
						}
						case 5 -> {
							in.readBoolean();
							reply(out, true);
						}
						case 6 -> capture(out);
						case 7 -> {
							int count = in.readInt();
							if (count < 0 || count > 256)
								throw new IOException("Invalid held-key count: " + count);
							Set<Integer> codes = new HashSet<>();
							for (int i = 0; i < count; i++)
								codes.add(in.readInt());
							setHeld(me, codes);
							reply(out, true);
						}
						case 8 -> {
							setHeld(me, Set.of());
							reply(out, true);
						}
						case 9 -> {
							press(in.readInt());
							reply(out, true);
						}
						case 10 -> {
							JFrame w = window;
							reply(out, w != null && w.isFocused());
						}
						case 11 -> reply(out, pressed(in.readInt()));
						case 12 -> {
							int[] c = cursor();
							out.writeBoolean(true);
							out.writeBoolean(c != null);
							if (c != null) {
								out.writeInt(c[0]);
								out.writeInt(c[1]);
							}
						}
						case 13 -> {
							int cx = in.readInt(), cy = in.readInt();
							click(cx, cy);
							reply(out, true);
						}
						case 14 -> {
							reply(out, true);
							out.flush();
							return;
						}
						default -> throw new IOException("Unknown game-window opcode: " + op);
					}
				} catch (EOFException e) {
					break;
				} catch (IOException | RuntimeException e) {
					if (socket.isClosed())
						break;
					out.writeBoolean(false);
					String text = e.getClass().getSimpleName() + ": " + e.getMessage();
					out.writeUTF(text.substring(0, Math.min(text.length(), 4000)));
				}
				out.flush();
			}
		} catch (IOException ignored) {
		} finally {
			setHeld(me, Set.of());
		}
	}

	private static void reply(DataOutputStream out, boolean value) throws IOException {
		out.writeBoolean(true);
		out.writeBoolean(value);
	}

	private void capture(DataOutputStream out) throws IOException {
		BufferedImage frame = render();
		int[] pixels = frame.getRGB(0, 0, WIDTH, HEIGHT, null, 0, WIDTH);
		out.writeBoolean(true);
		out.writeInt(WIDTH);
		out.writeInt(HEIGHT);
		ByteBuffer buffer = ByteBuffer.allocate(pixels.length * 4);
		buffer.asIntBuffer().put(pixels);
		out.write(buffer.array());
	}

	// ---- window ----

	private void openWindow() {
		JFrame frame = new JFrame("DW3 Online");
		JPanel panel = new JPanel() {
			@Override
			protected void paintComponent(Graphics g) {
				g.drawImage(render(), 0, 0, getWidth(), getHeight(), null);
			}
		};
		panel.setPreferredSize(new Dimension(WIDTH, HEIGHT));
		panel.setFocusable(true);
		panel.setFocusTraversalKeysEnabled(false);
		frame.setFocusTraversalKeysEnabled(false);
		KeyAdapter keysIn = new KeyAdapter() {
			@Override
			public void keyPressed(KeyEvent e) {
				physical(e.getKeyCode() == KeyEvent.VK_ENTER ? ENTER : e.getKeyCode(), true);
			}

			@Override
			public void keyReleased(KeyEvent e) {
				physical(e.getKeyCode() == KeyEvent.VK_ENTER ? ENTER : e.getKeyCode(), false);
			}
		};
		panel.addKeyListener(keysIn);
		MouseAdapter mouse = new MouseAdapter() {
			private int[] at(MouseEvent e) {
				return new int[] {e.getX() * WIDTH / Math.max(1, panel.getWidth()), e.getY() * HEIGHT / Math.max(1, panel.getHeight())};
			}

			@Override
			public void mouseMoved(MouseEvent e) {
				cursor(at(e));
			}

			@Override
			public void mouseDragged(MouseEvent e) {
				cursor(at(e));
			}

			@Override
			public void mouseExited(MouseEvent e) {
				cursor(null);
			}

			@Override
			public void mousePressed(MouseEvent e) {
				panel.requestFocusInWindow();
				int[] p = at(e);
				cursor(p);
				if (e.getButton() == MouseEvent.BUTTON1) {
					physical(1, true);
					click(p[0], p[1]);
				}
			}

			@Override
			public void mouseReleased(MouseEvent e) {
				if (e.getButton() == MouseEvent.BUTTON1)
					physical(1, false);
			}
		};
		panel.addMouseListener(mouse);
		panel.addMouseMotionListener(mouse);
		frame.addWindowFocusListener(new java.awt.event.WindowAdapter() {
			@Override
			public void windowLostFocus(java.awt.event.WindowEvent e) {
				synchronized (Game.this) {
					physical.clear();
					updateKeys();
				}
			}
		});
		frame.setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
		frame.setContentPane(panel);
		frame.pack();
		frame.setLocationRelativeTo(null);
		frame.setVisible(true);
		panel.requestFocusInWindow();
		new Timer(33, e -> panel.repaint()).start();
		window = frame;
	}

	/** Used by GameScreen: the quest steps of the current chapter. */
	int steps() {
		return QUEST[chapter - 1].length;
	}

	String objective() {
		return QUEST[chapter - 1][step - 1][2];
	}
}
