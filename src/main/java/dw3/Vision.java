/*
 * Turns each captured game frame into a ClientBridge.Frame for the world or for a battle. Between
 * frames it keeps the stage, the position and a floor per stage, which later reads and the floor
 * rechecks depend on. read first tests for a battle, which reuses the last known stage and
 * position. Otherwise it finds the minimap, its marker and the stage, scales the marker into stage
 * coordinates and hands them to follow, which tracks floor switches. Grids handed out are the
 * atlas grid on the tracked floor with the saved terrain edits applied. The instance lock guards
 * the tracking state, and atlas and lastWorld are volatile so the unsynchronised getters see the
 * latest value.
 */
package dw3;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * Reads captured game frames into {@link ClientBridge.Frame}s.
 *
 * <p>Cues, in 1600x900 design coordinates through {@link ScreenLayout}:
 * <ul>
 * <li>Minimap (top right): the map picture inside a frame of colour 0x39D0C0; the player's marker is
 * the block of 0xFF2E2E pixels on it, whose centre scaled to the stage size gives x, y.</li>
 * <li>Stage: the map title (MapTitle, Atlas.matchTitle), else the minimap picture (Atlas.match).</li>
 * <li>Lead: name and level as HudText reads them; HP from the fill of the gauge at (141..285, 86),
 * DS from the gauge at (82..233, 135), empty gauge cells being 0x0D0419.</li>
 * <li>Battle: the three party slot cells that BattleHud reads, or a readable enemy level; ready when
 * BattleMenuVision reads the command menu.</li>
 * <li>Dialogue: the dialogue box, row 692 from x 260 to 1340 filled with 0x241A3E (bottom centre).</li>
 * <li>Chat: the chat line's outline at row 866 from x 20 to 379 in 0xFFD84A (bottom left).</li>
 * </ul>
 */
public final class Vision {
    /**
     * Pixels are compared with these after the alpha byte is masked off, so only exact RGB matches
     * count.
     */
    private static final int FRAME = 0x39D0C0, MARKER = 0xFF2E2E, EMPTY = 0x0D0419, DIALOGUE = 0x241A3E,
            CHAT = 0xFFD84A;
    /**
     * Any of these three colours counts as filled HP, so the gauge reads the same whichever of
     * them it shows.
     */
    private static final Set<Integer> HP_FILL = Set.of(0x6EE69A, 0xFFD84A, 0xFF6464);
    private static final Set<Integer> DS_FILL = Set.of(0x4FB4FF);

    private final HudText text = new HudText();
    private final MapTitle title = new MapTitle();
    private final BattleMenuVision battleMenu = new BattleMenuVision();
    private final QuestJournal quests = new QuestJournal();
    /**
     * Last known floor per stage id; lookups treat a missing stage as floor 0.
     */
    private final Map<String, Integer> floors = new HashMap<>();
    /**
     * Stage images taken from the current atlas; loadAtlas clears them because they belong to the
     * atlas they came from.
     */
    private final Map<String, BufferedImage> pictures = new HashMap<>();
    /**
     * Terrain overrides keyed "terrain.<stage id>.<cell index>", each with the value "true" or
     * "false".
     */
    private final Properties edits = new Properties();
    private volatile Atlas atlas;
    private volatile ClientBridge.Frame lastWorld;
    /**
     * Empty until the first world frame or restore, so atlas lookups by this id miss until then.
     */
    private String stage = "";
    /**
     * Null until the first world frame or restore; battle frames and both floor rechecks need it.
     */
    private Point position;

    public Vision() {
        // The dw3.atlas property wins; otherwise the atlas folder sits under dw3.companion.home,
        // which defaults to companion-data.
        Path saved = Path.of(System.getProperty("dw3.atlas",
                Path.of(System.getProperty("dw3.companion.home", "companion-data")).resolve("atlas").toString()));
        // Without an index file the atlas stays null, and read returns null until loadAtlas
        // succeeds.
        if (Files.isRegularFile(saved.resolve("index.properties"))) {
            try {
                atlas = new Atlas(saved);
            } catch (IOException | RuntimeException ignored) {
                // An unreadable atlas is prepared again from the disc.
            }
        }
    }

    public Atlas atlas() { return atlas; }

    public synchronized void loadAtlas(Path path) throws IOException {
        atlas = new Atlas(path);
        pictures.clear();
    }

    public QuestJournal quests() { return quests; }

    public ClientBridge.Frame lastWorld() { return lastWorld; }

    /**
     * Returns null when there is no atlas, when a battle comes before any known stage and
     * position, or when the minimap, marker, stage or HP gauge is not found; face is passed
     * through unchanged.
     */
    public synchronized ClientBridge.Frame read(BufferedImage frame, int face) {
        Atlas maps = atlas;
        if (maps == null) return null;
        // Battle frames never reach the minimap search and reuse the stage and position of the
        // last world frame, so the reported place stays put during a battle.
        if (battle(frame)) {
            Atlas.Stage known = maps.stage(stage);
            if (known == null || position == null) return null;
            // Both gauges go in unclamped, so a gauge that is not found shows up here as -1.
            var party = List.of(new ClientBridge.Partner(0, "Active partner", 0,
                    gauge(frame, 141, 86, 145, HP_FILL), 100, gauge(frame, 82, 135, 152, DS_FILL), 100));
            return new ClientBridge.Frame(known.id(), known.name(), position.x, position.y, face,
                    grid(maps, known.id()), npcs(known), party, List.of(), true,
                    battleMenu.read(frame).visible(), false, false);
        }
        Rectangle patch = minimap(frame);
        if (patch == null) return null;
        Point marker = marker(frame, patch);
        if (marker == null) return null;
        // The title is tried before the minimap picture; the current stage is passed to both
        // matchers as a hint.
        Atlas.Stage seen = maps.matchTitle(title.read(frame), patch, stage);
        if (seen == null) seen = maps.match(frame, patch, stage);
        int hp = gauge(frame, 141, 86, 145, HP_FILL);
        // An HP gauge reading of -1 means no gauge was found, and the whole frame is rejected.
        if (seen == null || hp < 0) return null;
        // Scales the marker's offset in the minimap picture to stage pixels: a picture at x 1200
        // that is 200 wide, with the marker at x 1300 on a stage 800 wide, gives 100 * 800 / 200 =
        // 400.
        Point at = new Point((int) Math.round((marker.x - patch.x) * (double) seen.width() / patch.width),
                (int) Math.round((marker.y - patch.y) * (double) seen.height() / patch.height));
        // Runs before grid below, so the frame's grid is already on any floor just switched to.
        follow(maps, seen.id(), at);
        String name = text.partner(frame);
        var lead = new ClientBridge.Partner(0, name, text.level(frame), hp, 100,
                Math.max(0, gauge(frame, 82, 135, 152, DS_FILL)), 100);
        boolean dialogue = dialogue(frame);
        quests.observe(frame, text);
        // The flags read: not a battle, true when a lead name was read, then the dialogue state
        // and its negation.
        ClientBridge.Frame world = new ClientBridge.Frame(seen.id(), seen.name(), at.x, at.y, face,
                grid(maps, seen.id()), npcs(seen), List.of(lead), List.of(), false, !name.isBlank(),
                dialogue, !dialogue);
        // Only world frames are stored here; battle frames leave the last one in place.
        lastWorld = world;
        return world;
    }

    /** Keeps the stage and position, and the floor as the player crosses switch cells. */
    private void follow(Atlas maps, String stageId, Point at) {
        Planner.Grid grid;
        // If the grid cannot be read, stage, position and floor stay as they were.
        try {
            grid = maps.grid(stageId);
        } catch (IOException exception) {
            return;
        }
        int floor = floors.getOrDefault(stageId, 0);
        // On entering a stage, or with no known position, the floor is chosen from the cell under
        // the player rather than traced along a path.
        if (!stageId.equals(stage) || position == null) {
            // With no stored floor, or a stored floor that is not open under the point, the scan
            // runs from the top layer down and keeps the lowest open layer; if none is open, the
            // earlier value stays.
            if (!floors.containsKey(stageId) || !grid.at(floor, at.x / grid.step(), at.y / grid.step()))
                for (int z = grid.layers() - 1; z >= 0; z--)
                    if (grid.at(z, at.x / grid.step(), at.y / grid.step())) floor = z;
            floor = grid.transition(floor, at.x / grid.step(), at.y / grid.step());
        } else {
            // Samples the straight line from the old position about twice per grid cell along the
            // longer axis, so switch cells crossed between frames are not skipped: with step 4 and
            // a move of 10 px in x and 3 in y, ceil(10 * 2 / 4) = 5 samples. No movement gives 0
            // samples and keeps the floor.
            int steps = (int) Math.ceil(Math.max(Math.abs(at.x - position.x), Math.abs(at.y - position.y)) * 2.0 / grid.step());
            for (int i = 1; i <= steps; i++) {
                double t = i / (double) steps;
                floor = grid.transition(floor, (int) Math.round(position.x + (at.x - position.x) * t) / grid.step(),
                        (int) Math.round(position.y + (at.y - position.y) * t) / grid.step());
            }
        }
        floors.put(stageId, floor);
        stage = stageId;
        position = at;
    }

    private Planner.Grid grid(Atlas maps, String id) {
        try {
            // Any failure in here, including a key suffix that is not a number, falls back to the
            // one-cell grid below.
            Planner.Grid grid = maps.grid(id).onFloor(floors.getOrDefault(id, 0));
            String prefix = "terrain." + id + ".";
            boolean[] open = null;
            for (String key : edits.stringPropertyNames()) {
                if (!key.startsWith(prefix)) continue;
                int index = Integer.parseInt(key.substring(prefix.length()));
                // Indexes outside this floor's width * height cells are ignored.
                if (index < 0 || index >= grid.width() * grid.height()) continue;
                // Cloned before the first change, so the array open() returned is never written;
                // with no matching edit the grid is returned as it is.
                if (open == null) open = grid.open().clone();
                open[index] = Boolean.parseBoolean(edits.getProperty(key));
            }
            return open == null ? grid : grid.edited(open);
        } catch (IOException | RuntimeException exception) {
            // Fallback grid of a single cell whose open flag is false, with step 4.
            return new Planner.Grid(id, 1, 1, 4, new boolean[1]);
        }
    }

    private static List<ClientBridge.Npc> npcs(Atlas.Stage stage) {
        List<ClientBridge.Npc> npcs = new ArrayList<>();
        // Every actor becomes an Npc with the fixed value 8 and a label built from its id.
        for (Atlas.Actor actor : stage.actors())
            npcs.add(new ClientBridge.Npc(actor.x(), actor.y(), 8, actor.id(), "Actor " + actor.id()));
        return List.copyOf(npcs);
    }

    private boolean battle(BufferedImage frame) {
        // A battle is any frame where BattleHud finds an active slot (0 or more) or a positive
        // enemy level.
        return BattleHud.read(frame).active() >= 0 || BattleHud.enemyLevel(frame, text) > 0;
    }

    /** The picture inside the minimap frame, or null. */
    private static Rectangle minimap(BufferedImage frame) {
        // Searches a 450x420 design block anchored to the top right, clipped to the frame.
        Rectangle area = ScreenLayout.of(frame).region(new Rectangle(1150, 50, 450, 420), ScreenLayout.Anchor.TOP_RIGHT)
                .intersection(new Rectangle(0, 0, frame.getWidth(), frame.getHeight()));
        // Bounding box of every pixel in the frame colour inside the search area.
        int left = Integer.MAX_VALUE, top = Integer.MAX_VALUE, right = -1, bottom = -1;
        for (int y = area.y; y < area.y + area.height; y++)
            for (int x = area.x; x < area.x + area.width; x++)
                if ((frame.getRGB(x, y) & 0xFFFFFF) == FRAME) {
                    left = Math.min(left, x); right = Math.max(right, x);
                    top = Math.min(top, y); bottom = Math.max(bottom, y);
                }
        // Needs at least a 20 px span both ways; with no frame pixels at all, right - left is
        // hugely negative and fails here too.
        if (right - left < 20 || bottom - top < 20) return null;
        // The border's thickness is measured inward from the left edge on the middle row, and the
        // same thickness is taken off every side.
        int edge = 0, middle = (top + bottom) / 2;
        while (left + edge < right && (frame.getRGB(left + edge, middle) & 0xFFFFFF) == FRAME) edge++;
        // Example: left 1200, right 1399 and a border of 3 give an inside width of 200 - 6 = 194.
        Rectangle inside = new Rectangle(left + edge, top + edge, right - left + 1 - 2 * edge, bottom - top + 1 - 2 * edge);
        return inside.width > 8 && inside.height > 8 ? inside : null;
    }

    private static Point marker(BufferedImage frame, Rectangle patch) {
        // The marker's position is the centroid of all marker-coloured pixels in the picture; long
        // sums avoid int overflow on large blocks.
        long sumX = 0, sumY = 0, count = 0;
        for (int y = patch.y; y < patch.y + patch.height; y++)
            for (int x = patch.x; x < patch.x + patch.width; x++)
                if ((frame.getRGB(x, y) & 0xFFFFFF) == MARKER) { sumX += x; sumY += y; count++; }
        return count == 0 ? null : new Point((int) Math.round((double) sumX / count), (int) Math.round((double) sumY / count));
    }

    /** Filled percentage of a gauge row, or -1 when no gauge is there. */
    private static int gauge(BufferedImage frame, int x, int y, int width, Set<Integer> fill) {
        // Maps the one-pixel design row onto the frame using the top-left anchor.
        Rectangle row = ScreenLayout.of(frame).region(new Rectangle(x, y, width, 1), ScreenLayout.Anchor.TOP_LEFT);
        int filled = 0, empty = 0;
        // The row is clipped at the right edge, and its y is clamped to the last row of the frame.
        for (int px = row.x; px < Math.min(frame.getWidth(), row.x + row.width); px++) {
            int rgb = frame.getRGB(px, Math.min(frame.getHeight() - 1, row.y)) & 0xFFFFFF;
            if (fill.contains(rgb)) filled++;
            else if (rgb == EMPTY) empty++;
        }
        // -1 unless at least half the scaled row is fill or empty colour. Example: width 145 with
        // 50 filled and 30 empty gives 80 >= 72, so round(100 * 50 / 80) = 63.
        return filled + empty < row.width / 2 ? -1 : (int) Math.round(100.0 * filled / (filled + empty));
    }

    public synchronized void restoreWorld(Path file, String identity) {
        if (!Files.isRegularFile(file)) return;
        try (InputStream input = Files.newInputStream(file)) {
            Properties saved = new Properties();
            saved.load(input);
            // Restores only a file written for the same game identity that names a stage; it reads
            // stage, x, y and an optional floor that defaults to 0.
            if (!identity.equals(saved.getProperty("game")) || saved.getProperty("stage", "").isBlank()) return;
            stage = saved.getProperty("stage");
            position = new Point(Integer.parseInt(saved.getProperty("x")), Integer.parseInt(saved.getProperty("y")));
            floors.put(stage, Integer.parseInt(saved.getProperty("floor", "0")));
        } catch (IOException | RuntimeException ignored) {
            // A damaged file restores nothing.
        }
    }

    /** Switches to another floor where the blocked step is clear; true when it did. */
    public synchronized boolean recheckFloor(int dx, int dy) {
        Atlas maps = atlas;
        if (maps == null || position == null || maps.stage(stage) == null) return false;
        // Planner picks the floor; a negative answer or the current floor means nothing changes.
        int floor = Planner.suspectedFloor(grid(maps, stage), position, dx, dy);
        if (floor < 0 || floor == floors.getOrDefault(stage, 0)) return false;
        floors.put(stage, floor);
        return true;
    }

    /** Switches to another floor under the player from which the goal can be reached; true when it did. */
    public synchronized boolean recheckFloorForGoal(Point goal) {
        Atlas maps = atlas;
        if (maps == null || position == null || maps.stage(stage) == null) return false;
        Planner.Grid grid = grid(maps, stage);
        // Tries floors in ascending order, skipping the current one and any floor whose cell under
        // the player is 0 or less; the first floor with a non-empty path to the goal wins.
        for (int z = 0; z < grid.layers(); z++) {
            if (z == grid.floor() || grid.cell(z, position.x / grid.step(), position.y / grid.step()) <= 0) continue;
            if (!Planner.path(grid.onFloor(z), Planner.point(position.x, position.y, z), goal, Set.of()).isEmpty()) {
                floors.put(stage, z);
                return true;
            }
        }
        return false;
    }

    public synchronized BufferedImage mapImage(String id) {
        Atlas maps = atlas;
        // computeIfAbsent records nothing when maps::image returns null, so a missing image is
        // asked for again next time.
        return maps == null || maps.stage(id) == null ? null : pictures.computeIfAbsent(id, maps::image);
    }

    /** Marks the cell under a map point walkable or blocked. */
    public synchronized void paint(String id, int x, int y, boolean free) {
        Atlas.Stage known = atlas == null ? null : atlas.stage(id);
        if (known == null || x < 0 || y < 0 || x >= known.width() || y >= known.height()) return;
        // Cells are a fixed 4 px here, indexed row-major: on a stage 800 wide (200 cells), point
        // (10, 7) becomes 1 * 200 + 2 = 202.
        int step = 4, width = known.width() / step;
        // Drops points that fall in a partial last cell when the stage size is not a multiple of
        // 4.
        if (x / step >= width || y / step >= known.height() / step) return;
        edits.setProperty("terrain." + id + "." + (y / step * width + x / step), Boolean.toString(free));
    }

    public synchronized Properties edits() {
        // A copy, so callers cannot change the live edits.
        Properties copy = new Properties();
        copy.putAll(edits);
        return copy;
    }

    public synchronized void edits(Properties saved) {
        // Replaces every edit, keeping only the keys that start with "terrain." from the saved
        // set.
        edits.clear();
        for (String key : saved.stringPropertyNames())
            if (key.startsWith("terrain.")) edits.setProperty(key, saved.getProperty(key));
    }

    /** An ordinary dialogue box is open. */
    public static boolean dialogue(BufferedImage frame) {
        // At least 90% of the samples must be the dialogue colour.
        return share(frame, 260, 1340, 692, ScreenLayout.Anchor.BOTTOM_CENTER, DIALOGUE) >= 0.9;
    }

    /** The chat input line has focus. */
    public static boolean chatFocused(BufferedImage frame) {
        return share(frame, 20, 379, 866, ScreenLayout.Anchor.BOTTOM_LEFT, CHAT) >= 0.8;
    }

    private static double share(BufferedImage frame, int from, int to, int y, ScreenLayout.Anchor anchor, int colour) {
        ScreenLayout layout = ScreenLayout.of(frame);
        int hits = 0, samples = 0;
        // Samples every 8 design px from from to to inclusive; points off the frame count as
        // misses. 260..1340 gives 136 samples, so a dialogue needs 123 hits; 20..379 gives 45
        // samples, so chat needs 36.
        for (int x = from; x <= to; x += 8) {
            Point pixel = layout.point(x, y, anchor);
            samples++;
            if (pixel.x >= 0 && pixel.y >= 0 && pixel.x < frame.getWidth() && pixel.y < frame.getHeight()
                    && (frame.getRGB(pixel.x, pixel.y) & 0xFFFFFF) == colour) hits++;
        }
        return hits / (double) samples;
    }
}
