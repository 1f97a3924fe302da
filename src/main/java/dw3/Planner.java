/*
 * Plans movement on a cell grid with several floors, where vertical pixel offsets count double in
 * every distance. Grid decides which cells are open on each floor and where switch cells lead to
 * another floor. path runs A* across all floors through those switches and returns pixel cell
 * centres as FloorPoints, and clearLine checks a straight pixel segment against the same rules.
 * waypoint, direction, wallCells and backoff use path and clearLine to pick a point to steer to,
 * an eight-way input, cells to avoid and an escape point; blocked sets hold plane indexes y *
 * width + x and apply on every floor.
 */
package dw3;

import java.awt.Point;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.PriorityQueue;
import java.util.Set;

public final class Planner {
    private static final int RADIUS = 16;
    /**
     * Caps queue polls in path, stale ones included; reaching it ends the search with an empty
     * route.
     */
    private static final int MAX_VISITS = 250_000;

    public static Point point(int x, int y, int floor) { return new FloorPoint(x, y, floor); }

    /// Another floor is suspected when the step is clear on the current floor
    /// but blocked on exactly one other floor whose terrain covers the player's
    /// cell. If more than one floor fits, the result is ambiguous and -1.
    public static int suspectedFloor(Grid grid, Point player, int dx, int dy) {
        // E.g. dx = 1, dy = -1 probes to 16 px right and 8 px up, the vertical part halved to
        // offset the doubled y distances.
        Point candidate = new Point(player.x + dx * RADIUS, player.y + dy * RADIUS / 2);
        if (dx == 0 && dy == 0 || !clearLine(grid, player, candidate, Set.of())) return -1;
        int result = -1;
        for (int z = 0; z < grid.layers(); z++) {
            if (z == grid.floor) continue;
            // Only floors whose terrain byte under the player is nonzero are tried, each judged
            // with its own open array.
            if (grid.cell(z, player.x / grid.step, player.y / grid.step) > 0 && !clearLine(grid.onFloor(z), player, candidate, Set.of())) {
                if (result != -1) return -1;
                result = z;
            }
        }
        return result;
    }
    /**
     * Cells are indexed y * width + x and step is the cell size in pixels; open is the current
     * floor's array, floors holds one per layer, and approach, when set, lets terrain near that
     * point count as open.
     */
    public record Grid(String stage, int width, int height, int step, boolean[] open,
                       boolean[][] floors, byte[][] terrain, byte[] switches, int floor, Point approach) {
        public Grid(String stage, int width, int height, int step, boolean[] open) {
            this(stage, width, height, step, open, null, null, null, 0, null);
        }
        public int layers() { return floors == null ? 1 : floors.length; }
        public boolean at(int x, int y) { return at(floor, x, y); }
        public boolean at(int z, int x, int y) {
            if (x < 0 || y < 0 || x >= width || y >= height || z < 0 || z >= layers()) return false;
            int index = y * width + x;
            if (floors == null) return open[index];
            if (floors[z] == null) return false;
            if (floors[z][index]) return true;
            // Terrain cells count as open on switch cells or close to the approached target.
            return terrain != null && terrain[z] != null && terrain[z][index] != 0 && (switches != null && switches[index] != 0
                    || approach != null && Math.hypot(x * step + step / 2 - approach.x,
                    2d * (y * step + step / 2 - approach.y)) <= 16);
        }
        /**
         * Gives the terrain byte as 0 to 255, or 1 or 0 from at() when there is no terrain for
         * that cell, so callers testing > 0 also work on grids without terrain.
         */
        public int cell(int z, int x, int y) {
            if (x < 0 || y < 0 || x >= width || y >= height || terrain == null || z < 0 || z >= terrain.length || terrain[z] == null)
                return at(z, x, y) ? 1 : 0;
            return terrain[z][y * width + x] & 0xff;
        }
        public int transition(int z, int x, int y) {
            if (switches == null || x < 0 || y < 0 || x >= width || y >= height) return z;
            // A switch byte k in 1..layers() leads to floor k - 1; zero or larger values keep
            // floor z.
            int next = switches[y * width + x] & 0xff;
            return next > 0 && next <= layers() ? next - 1 : z;
        }
        public Grid onFloor(int z) {
            return z < 0 || z >= layers() || floors == null || floors[z] == null ? this
                    : new Grid(stage, width, height, step, floors[z], floors, terrain, switches, z, approach);
        }
        public Grid approaching(Point target) {
            return new Grid(stage, width, height, step, open, floors, terrain, switches, floor, target);
        }
        /**
         * The outer floors array is cloned so this grid keeps its layers, while the inner arrays
         * stay shared.
         */
        public Grid edited(boolean[] open) {
            if (floors == null) return new Grid(stage, width, height, step, open);
            boolean[][] updated = floors.clone(); updated[floor] = open;
            return new Grid(stage, width, height, step, open, updated, terrain, switches, floor, approach);
        }
    }

    /**
     * Point.equals compares only x and y, so points on different floors compare equal; goal is set
     * on route points so clearLine can re-apply the near-target rule.
     */
    public static final class FloorPoint extends Point {
        public final int floor; public final Point goal;
        public FloorPoint(int x, int y, int floor) { this(x, y, floor, null); }
        public FloorPoint(int x, int y, int floor, Point goal) { super(x, y); this.floor = floor; this.goal = goal; }
    }

    /// A* over all floors, following floor transitions; cells next to walls cost extra.
    public static List<Point> path(Grid raw, Point from, Point to, Set<Integer> blocked) {
        // With the target as approach point, terrain near the goal counts as open, so such a goal
        // cell can still be reached.
        Grid grid = raw.approaching(to);
        int startX = Math.floorDiv(from.x, grid.step), startY = Math.floorDiv(from.y, grid.step);
        int goalX = Math.floorDiv(to.x, grid.step), goalY = Math.floorDiv(to.y, grid.step);
        int startZ = from instanceof FloorPoint f ? f.floor : grid.floor;
        int goalZ = to instanceof FloorPoint f ? f.floor : -1;
        int plane = grid.width * grid.height;
        // A closed start snaps to the nearest open, unblocked cell within three cells, y counted
        // twice; e.g. if (1,0) and (0,1) are both open, (1,0) wins at 1 against 2.
        if (!grid.at(startZ, startX, startY)) {
            double best = Double.POSITIVE_INFINITY; int nx = -1, ny = -1;
            for (int y = -3; y <= 3; y++) for (int x = -3; x <= 3; x++) {
                int cx = startX + x, cy = startY + y;
                if (!grid.at(startZ, cx, cy) || blocked.contains(cy * grid.width + cx)) continue;
                double d = Math.hypot(x, y * 2d);
                if (d < best) { best = d; nx = cx; ny = cy; }
            }
            if (nx < 0) return List.of(); startX = nx; startY = ny;
        }
        if (goalX < 0 || goalY < 0 || goalX >= grid.width || goalY >= grid.height
                || blocked.contains(goalY * grid.width + goalX)) return List.of();
        boolean reachable = false;
        for (int z = 0; z < grid.layers(); z++) if ((goalZ < 0 || goalZ == z) && grid.at(z, goalX, goalY)) reachable = true;
        if (!reachable) return List.of();
        // Node indexes stack floors as z * plane + y * width + x, so index % plane is the plane
        // cell and index / plane the floor.
        int start = startZ * plane + startY * grid.width + startX;
        int goal = goalY * grid.width + goalX;
        int cells = plane * grid.layers();
        double[] cost = new double[cells]; Arrays.fill(cost, Double.POSITIVE_INFINITY); cost[start] = 0;
        int[] parent = new int[cells]; Arrays.fill(parent, -1);
        PriorityQueue<Node> open = new PriorityQueue<>(Comparator.comparingDouble(Node::score));
        open.add(new Node(start, 0, heuristic(startX, startY, goalX, goalY)));
        int visits = 0;
        while (!open.isEmpty() && visits++ < MAX_VISITS) {
            Node node = open.poll();
            if (node.cost > cost[node.index]) continue; // lazy decrease-key, avoids Java PQ removal scans
            // A plain Point goal has goalZ -1, so reaching the goal cell on any floor ends the
            // search.
            if (node.index % plane == goal && (goalZ < 0 || node.index / plane == goalZ)) {
                LinkedList<Point> route = new LinkedList<>();
                int at = node.index;
                while (at != -1) {
                    // Emits pixel centres from the goal back to the start, whose parent is -1, so
                    // the start cell is the first point.
                    route.addFirst(new FloorPoint(at % plane % grid.width * grid.step + grid.step / 2,
                            at % plane / grid.width * grid.step + grid.step / 2, at / plane, to));
                    at = parent[at];
                }
                return List.copyOf(route);
            }
            int x = node.index % plane % grid.width, y = node.index % plane / grid.width, z = node.index / plane;
            for (int dy = -1; dy <= 1; dy++) for (int dx = -1; dx <= 1; dx++) {
                if (dx == 0 && dy == 0) continue;
                int nx = x + dx, ny = y + dy, id = ny * grid.width + nx;
                // Diagonals need both side cells open and unblocked, so routes never cut a wall
                // corner.
                if (!grid.at(z, nx, ny) || blocked.contains(id) || (dx != 0 && dy != 0 && (!grid.at(z, x + dx, y)
                        || !grid.at(z, x, y + dy) || blocked.contains(y * grid.width + x + dx)
                        || blocked.contains((y + dy) * grid.width + x)))) continue;
                // Entering a switch cell moves onto the switch's floor, which must be open at that
                // cell too.
                int transitioned = grid.transition(z, nx, ny);
                if (!grid.at(transitioned, nx, ny)) continue;
                int next = transitioned * plane + id;
                // A step costs 1 across, 2 vertically or about 2.24 diagonally, plus 0.8 per
                // closed neighbour on the landing floor; beside a straight wall that adds 2.4.
                double moved = node.cost + Math.hypot(dx, dy * 2d) + wallCost(grid, transitioned, nx, ny);
                if (moved >= cost[next]) continue;
                cost[next] = moved; parent[next] = node.index;
                open.add(new Node(next, moved, moved + heuristic(nx, ny, goalX, goalY)));
            }
        }
        return List.of();
    }
    private static double heuristic(int x, int y, int goalX, int goalY) {
        return Math.hypot(goalX - x, 2d * (goalY - y));
    }
    private static double wallCost(Grid grid, int x, int y) { return wallCost(grid, grid.floor, x, y); }
    private static double wallCost(Grid grid, int z, int x, int y) {
        // Eight neighbours give 0 to 6.4; cells outside the grid count as closed because at()
        // returns false there.
        double cost = 0; for (int dy = -1; dy <= 1; dy++) for (int dx = -1; dx <= 1; dx++)
            if ((dx != 0 || dy != 0) && !grid.at(z, x + dx, y + dy)) cost += 0.8; return cost;
    }
    private record Node(int index, double cost, double score) {}
    public static boolean clearLine(Grid raw, Point from, Point to, Set<Integer> blockedCells) {
        Grid grid = to instanceof FloorPoint goal && goal.goal != null ? raw.approaching(goal.goal) : raw;
        // Samples about every half cell along the longer axis, at least once; e.g. step 8 over 16
        // px gives ceil(32 / 8) = 4 samples 4 px apart.
        int steps = Math.max(1, (int) Math.ceil(Math.max(Math.abs(to.x - from.x), Math.abs(to.y - from.y)) * 2d / grid.step));
        int px = Math.floorDiv(from.x, grid.step), py = Math.floorDiv(from.y, grid.step), pz = from instanceof FloorPoint f ? f.floor : grid.floor;
        // Starting off open cells marks the mover airborne: until it first reaches an open cell it
        // may cross terrain cells whose corner lies within 12 px of the start, y doubled.
        boolean airborne = !grid.at(pz, px, py);
        for (int i = 1; i <= steps; i++) {
            double t = i / (double) steps;
            int x = (int) Math.round(from.x + (to.x - from.x) * t), y = (int) Math.round(from.y + (to.y - from.y) * t);
            int cx = Math.floorDiv(x, grid.step), cy = Math.floorDiv(y, grid.step);
            if (blockedCells.contains(cy * grid.width + cx)) return false;
            boolean onTerrain = grid.at(pz, cx, cy);
            if (!onTerrain && (!airborne || grid.cell(pz, cx, cy) <= 0
                    || Math.hypot(cx * grid.step - from.x, 2d * (cy * grid.step - from.y)) > 12)) return false;
            if (onTerrain) airborne = false;
            // Diagonal cell changes follow the same corner rule as path.
            if (cx != px && cy != py && (!grid.at(pz, cx, py) || !grid.at(pz, px, cy)
                    || blockedCells.contains(py * grid.width + cx) || blockedCells.contains(cy * grid.width + px))) return false;
            // A switch cell changes the floor for later samples, and the new floor must be open
            // there.
            int nz = grid.transition(pz, cx, cy);
            if (nz != pz && !grid.at(nz, cx, cy)) return false;
            px = cx; py = cy; pz = nz;
        }
        // A FloorPoint target must also be reached on its own floor.
        return !(to instanceof FloorPoint goal) || goal.floor == pz;
    }
    /// Choose the farthest node within 160 px that is in clear line of sight,
    /// starting at the node nearest the player. Never look past a node on another floor.
    public static Point waypoint(Grid grid, List<Point> path, Point player, Set<Integer> walls) {
        int index = 0; double nearest = Double.MAX_VALUE;
        for (int i = 0; i < path.size(); i++) {
            Point point = path.get(i);
            // Points on other floors are skipped here; if all are, index stays 0.
            if (point instanceof FloorPoint f && f.floor != grid.floor) continue;
            double d = Math.hypot(point.x - player.x, 2d * (point.y - player.y));
            if (d < nearest) { nearest = d; index = i; }
        }
        Point chosen = null;
        // From the nearest point on, the last visible one wins; the scan stops past 160 px, at a
        // hidden point over 5 px away after a visible one, or just after a point on another floor.
        for (int i = index; i < path.size(); i++) {
            Point point = path.get(i); double d = Math.hypot(point.x - player.x, 2d * (point.y - player.y));
            if (d > 160) break;
            // Points within 3 px are not chosen, so the player is not steered onto where it
            // already stands.
            if (d > 3 && clearLine(grid, player, point, walls)) chosen = point;
            else if (chosen != null && d > 5) break;
            if (point instanceof FloorPoint f && f.floor != grid.floor) break;
        }
        // Without a visible point this falls back to the point after the nearest, or the last one;
        // the path must not be empty.
        return chosen == null ? path.get(Math.min(index + 1, path.size() - 1)) : chosen;
    }
    /// Maps the offset to the target onto one of eight input directions, or none when close.
    public static int[] direction(Point player, Point target) {
        double dx = target.x - player.x, dy = 2d * (target.y - player.y);
        if (Math.abs(dx) <= 2 && Math.abs(dy) <= 2) return new int[] {0, 0};
        // Starts diagonal and drops an axis when the other is over about 2.414 times larger; e.g.
        // offset (10, 3) makes dy 6 and gives (1, 1), while (10, 2) makes dy 4 and 10 > 9.7 gives
        // (1, 0).
        int x = Integer.signum((int) dx), y = Integer.signum((int) dy);
        if (Math.abs(dx) > 2.414d * Math.abs(dy)) y = 0; // tan(67.5 degrees)
        else if (Math.abs(dy) > 2.414d * Math.abs(dx)) x = 0;
        return new int[] {x, y};
    }

    /// Open cells in a band just ahead of the player in the direction of travel,
    /// leaving out those close to the intended target.
    public static Set<Integer> wallCells(Grid grid, Point player, int dx, int dy, int stalls, Point intended) {
        Set<Integer> cells = new HashSet<>();
        double length = Math.hypot(dx, dy); if (length == 0) return cells;
        double fx = dx / length, fy = dy / length;
        // The band's half-width grows with repeated stalls, up to 32.
        double reach = Math.min(32, 14 + stalls * 4);
        // Offsets are sampled every 4 px across and 2 px down, with forward and lateral measured
        // with v doubled; kept samples lie 6 to 18 ahead. Reach is 14 with no stalls, 26 after
        // three and 32 from five on.
        for (int v = -24; v <= 24; v += 2) for (int u = -40; u <= 40; u += 4) {
            int x = player.x + u, y = player.y + v;
            double forward = u * fx + v * 2d * fy, lateral = Math.abs(-u * fy + v * 2d * fx);
            if (forward < 6 || forward > 18 || lateral > reach
                    || Math.hypot(x - intended.x, 2d * (y - intended.y)) < 12) continue;
            int cx = Math.floorDiv(x, grid.step), cy = Math.floorDiv(y, grid.step);
            // Only open cells on the current floor are added, as plane indexes usable as blocked
            // sets for path and clearLine.
            if (grid.at(cx, cy)) cells.add(cy * grid.width + cx);
        }
        return cells;
    }

    /**
     * Tries 16, 24 and 32 px steps in eight directions, y halved, keeping only those with a clear
     * line; returns the best, or null if none is clear.
     */
    public static Point backoff(Grid grid, Point player, Point intended, Set<Integer> blocked) {
        Point best = null; double score = -Double.MAX_VALUE;
        for (int distance : new int[] {16, 24, 32}) for (int dy = -1; dy <= 1; dy++)
            for (int dx = -1; dx <= 1; dx++) {
                if (dx == 0 && dy == 0) continue; Point candidate = new Point(player.x + dx * distance, player.y + dy * distance / 2);
                if (!clearLine(grid, player, candidate, blocked)) continue;
                // Higher is better: far from intended, less distance moved and fewer walls; e.g. a
                // 16 px sideways step loses 4.8, and each closed neighbour of its cell loses 2.4.
                double s = Math.hypot(candidate.x - intended.x, 2d * (candidate.y - intended.y))
                        - Math.hypot(candidate.x - player.x, 2d * (candidate.y - player.y)) * 0.3
                        - wallCost(grid, candidate.x / grid.step, candidate.y / grid.step) * 3;
                if (s > score) { score = s; best = candidate; }
            }
        return best;
    }
}
