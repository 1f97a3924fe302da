/*
 * Picks patrol waypoints that wander around a center point within a tolerance radius and prefer
 * spots that were not visited recently. `configure` keys the history to grid stage, floor, center
 * and tolerance, and clears it whenever any of these changes. `observe` feeds the movement trail,
 * the heading and the per-region visit counts. `next` runs both of those, searches walking
 * distances from the start cell, and scores reachable cells against the history. `beyondClimbs`
 * runs `next` with a fresh instance from each climb's landing point, to find longer legs that need
 * a climb to reach.
 */
package dw3;

import java.awt.Point;
import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Set;

public final class TrainingPatrol {
    public static final double ARRIVAL_TOLERANCE = 20;

    /**
     * `length` is the walked distance to the target in pixels, with vertical steps counted double;
     * `reachable` is the number of cells the search settled.
     */
    public record Leg(Point target, double length, int reachable) {}
    private record Node(int cell, double distance) {}

    /**
     * Key built from stage, floor, center and tolerance; a changed key discards all history.
     */
    private String scope = "";
    private Point last;
    private Point heading;
    /**
     * Holds at most 180 observed positions, oldest first; `visits` counts them per region, so the
     * two must change together.
     */
    private final Deque<Point> trail = new ArrayDeque<>();
    private final Deque<Point> targets = new ArrayDeque<>();
    private final Map<Long, Integer> visits = new HashMap<>();

    public void configure(Planner.Grid grid, Point target, int tolerance) {
        String next = grid.stage() + ":" + grid.floor() + ":" + target.x + ":" + target.y + ":" + tolerance;
        if (next.equals(scope)) return;
        scope = next;
        last = null;
        heading = null;
        trail.clear();
        targets.clear();
        visits.clear();
    }

    public void observe(Point position) {
        // Moves under 18 units are ignored, so the last point and the heading survive small
        // jitter.
        if (last != null && dist(last, position) < 18) return;
        // A jump of 160 or more is treated as a discontinuity, so no heading is derived from it.
        if (last == null || dist(last, position) >= 160) heading = null;
        else {
            heading = new Point(position.x - last.x, position.y - last.y);
        }
        last = new Point(position);
        Point p = new Point(position);
        trail.addLast(p);
        visits.merge(region(p), 1, Integer::sum);
        // Evicting a point decrements its region count and removes the entry at zero, which keeps
        // `visits` equal to the trail's contents.
        while (trail.size() > 180) {
            long key = region(trail.removeFirst());
            visits.computeIfPresent(key, (__, count) -> count <= 1 ? null : count - 1);
        }
    }

    /**
     * Packs a 48 by 24 pixel cell into one long, with x in the high half. Doubling y before
     * dividing by 48 makes a region 24 pixels tall, which matches the doubled vertical weight of
     * `dist`.
     */
    private static long region(Point p) {
        return ((long) Math.floorDiv(p.x, 48) << 32) | (Math.floorDiv(p.y * 2, 48) & 0xFFFFFFFFL);
    }

    // Vertical offsets count double.
    private static double dist(Point a, Point b) {
        return Math.hypot(a.x - b.x, (a.y - b.y) * 2.0);
    }

    private static boolean inside(Point p, Point c, int r) {
        return dist(p, c) <= r;
    }

    /**
     * A cell counts only if the grid marks it, it is not banned, and its floor transition leaves
     * the current floor unchanged.
     */
    private static boolean open(Planner.Grid grid, int x, int y, Set<Integer> banned) {
        return grid.at(x, y) && !banned.contains(y * grid.width() + x) && grid.transition(grid.floor(), x, y) == grid.floor();
    }

    public Leg beyondClimbs(Atlas atlas, Planner.Grid grid, Point start, Point target, int tolerance,
                            Set<Integer> banned, List<Point> nearby, Leg current) {
        Leg best = null;
        // A climb leg must be at least 320 long, and at least 100 longer than `current` when one
        // is given.
        double need = Math.max(320, current == null ? 0 : current.length() + 100);
        for (Atlas.Climb climb : atlas.climbs(grid.stage())) {
            int floor = grid.transition(grid.floor(),
                climb.to().x / grid.step(),
                climb.to().y / grid.step());
            Point from = Planner.point(climb.to().x, climb.to().y, floor);
            // A fresh instance keeps the search on the other floor away from this patrol's history
            // and scope.
            Leg leg = new TrainingPatrol().next(grid.onFloor(floor), from, target, tolerance, banned, nearby);
            if (leg == null || leg.length() < need || best != null && leg.length() <= best.length()) continue;
            // A non-empty direct path means the target is reachable without climbing, so it is
            // skipped; a lookup failure also skips the climb.
            if (!Planner.path(grid, start, leg.target(), banned).isEmpty()) continue;
            try {
                if (atlas.nextClimb(grid.stage(), start, leg.target(), banned) == null) continue;
            } catch (IOException failed) {
                continue;
            }
            best = leg;
        }
        return best;
    }

    public Leg next(Planner.Grid grid, Point start, Point center, int tolerance,
                    Set<Integer> banned, List<Point> avoid) {
        configure(grid, center, tolerance);
        observe(start);

        int width = grid.width(), height = grid.height(), stride = grid.step();
        int source = -1; double nearestOffset = Double.MAX_VALUE;
        int x0 = Math.floorDiv(start.x, stride), y0 = Math.floorDiv(start.y, stride);
        // Chooses the open cell within three cells of the start whose center is closest to it,
        // measured with the doubled vertical distance.
        for (int y = -3; y <= 3; y++) for (int x = -3; x <= 3; x++) {
            int px = x0 + x, py = y0 + y;
            if (!open(grid, px, py, banned)) continue;
            double offset = Math.hypot(px * stride + stride / 2 - start.x,
                (py * stride + stride / 2 - start.y) * 2.0);
            if (offset < nearestOffset) { nearestOffset = offset; source = py * width + px; }
        }
        if (source < 0) return null;

        boolean[] passable = new boolean[width * height];
        boolean[] eligible = new boolean[width * height];
        // The search radius always covers the tolerance plus 24 and reaches past the start. The y
        // bounds use half the radius because vertical distance counts double.
        double roam = Math.max(tolerance + 24, dist(start, center) + stride * 3.0);
        for (int y = Math.max(0, (int)(center.y - roam / 2) / stride - 1);
             y < Math.min(height, (int)(center.y + roam / 2) / stride + 2); y++)
            for (int x = Math.max(0, (int)(center.x - roam) / stride - 1);
                 x < Math.min(width, (int)(center.x + roam) / stride + 2); x++) {
                if (!open(grid, x, y, banned)) continue;
                Point cellCenter = new Point(x * stride + stride / 2, y * stride + stride / 2);
                if (dist(cellCenter, center) > roam) continue;
                boolean clear = true, compatible = true;
                for (Point avoidPoint : avoid) {
                    double avoidDistance = dist(cellCenter, avoidPoint);
                    if (avoidDistance < 64) clear = false;
                    // A cell is blocked only if it lies closer to an avoid point than the start
                    // does, minus one stride, capped at 28. A start already beside someone can
                    // therefore still move away.
                    if (avoidDistance < Math.min(28, Math.max(0, dist(start, avoidPoint) - stride))) compatible = false;
                }
                passable[y * width + x] = compatible;
                eligible[y * width + x] = clear && inside(cellCenter, center, tolerance);
            }
        // The start cell stays passable even if avoidance marked it blocked.
        passable[source] = true;

        // Dijkstra over passable cells from the start cell.
        double[] walked = new double[width * height];
        Arrays.fill(walked, Double.POSITIVE_INFINITY);
        walked[source] = 0;
        PriorityQueue<Node> queue = new PriorityQueue<>(Comparator.comparingDouble(Node::distance));
        queue.add(new Node(source, 0));
        double farthest = 0;
        int reachable = 0;
        List<Integer> order = new ArrayList<>();
        while (!queue.isEmpty()) {
            Node node = queue.poll();
            // Stale queue entries are skipped, so each cell is settled once, in order of distance.
            if (node.distance() != walked[node.cell()]) continue;
            int x = node.cell() % width, y = node.cell() / width;
            order.add(node.cell());
            reachable++;
            farthest = Math.max(farthest, node.distance());
            for (int dy = -1; dy <= 1; dy++) for (int dx = -1; dx <= 1; dx++) {
                if (dx == 0 && dy == 0) continue;
                int nx = x + dx, ny = y + dy;
                if (nx < 0 || ny < 0 || nx >= width || ny >= height || !passable[ny * width + nx]) continue;
                // Diagonal steps need both orthogonal neighbours passable, so paths do not cut
                // corners.
                if (dx != 0 && dy != 0 && (!passable[y * width + nx] || !passable[ny * width + x])) continue;
                Point fromCell = new Point(x * stride + stride / 2, y * stride + stride / 2);
                Point toCell = new Point(nx * stride + stride / 2, ny * stride + stride / 2);
                boolean crossesAvoidance = false;
                // Within 64 of an avoid point, any step that moves closer to it is dropped, so
                // paths only lead away from it.
                for (Point avoidPoint : avoid) if (dist(fromCell, avoidPoint) < 64 &&
                    dist(toCell, avoidPoint) < dist(fromCell, avoidPoint) - 0.01) {
                    crossesAvoidance = true; break;
                }
                if (crossesAvoidance) continue;
                double alternate = node.distance() + Math.hypot(dx * stride, dy * stride * 2.0);
                if (alternate >= walked[ny * width + nx]) continue;
                walked[ny * width + nx] = alternate;
                queue.add(new Node(ny * width + nx, alternate));
            }
        }

        if (farthest < 16) return null;
        // For example, tolerance 100 and farthest 200 give min(max(60, 65), 140) = 65.
        double minimum = Math.min(Math.max(60, tolerance * 0.65), farthest * 0.70);
        Point chosen = null; double chosenScore = -Double.MAX_VALUE, chosenWalk = 0;
        for (int cell : order) {
            if (!eligible[cell] || walked[cell] < minimum) continue;
            int x = cell % width, y = cell / width;
            Point next = new Point(x * stride + stride / 2, y * stride + stride / 2);
            double line = dist(start, next);
            // With a minimum of 65, the straight-line floor is max(32, min(60, 39)) = 39.
            if (line < Math.max(32, Math.min(60, minimum * 0.60))) continue;

            double returnPenalty = 0; int rank = 0;
            // Runs over past targets, newest first. A target 70 away at rank 0 adds (1 − 0.5) ×
            // 220 = 110; older targets weigh less.
            for (Iterator<Point> previous = targets.descendingIterator(); previous.hasNext(); rank++) {
                double near = Math.max(0, 1 - dist(next, previous.next()) / 140.0);
                returnPenalty += near * 220 / (1 + rank * 0.30);
            }

            int familiarity = 0;
            for (int yy = -1; yy <= 1; yy++) for (int xx = -1; xx <= 1; xx++)
                familiarity += visits.getOrDefault(region(new Point(next.x + xx * 48, next.y + yy * 24)), 0);

            // The factor 4 is the doubled vertical weight, squared. The result is a cosine in that
            // scaled space, so continuing straight scores near +65 and reversing near −65.
            double turn = heading == null ? 0 :
                (heading.x * (next.x - start.x) + 4.0 * heading.y * (next.y - start.y)) /
                    Math.max(1, Math.hypot(heading.x, heading.y * 2.0) * line);

            int clearance = 0;
            for (int yy = -2; yy <= 2; yy++) for (int xx = -2; xx <= 2; xx++)
                if (open(grid, x + xx, y + yy, banned)) clearance++;

            double score = Math.min(walked[cell], tolerance * 1.4) * 0.30 +
                line * 0.20 + turn * 65 + clearance * 2 - returnPenalty - Math.min(240, familiarity * 12);
            // Strict comparison keeps the earliest-settled cell among equal scores.
            if (score > chosenScore) {
                chosenScore = score;
                chosen = next;
                chosenWalk = walked[cell];
            }
        }
        if (chosen == null) return null;
        // Only the last 8 chosen targets are kept for the return penalty.
        targets.addLast(new Point(chosen));
        while (targets.size() > 8) targets.removeFirst();
        return new Leg(Planner.point(chosen.x, chosen.y, grid.floor()), chosenWalk, reachable);
    }

}
