/*
 * Remembers batches of grid cells found blocked, per stage and floor, so later planning can avoid
 * them. Each batch lives for 60,000,000,000 after it is recorded. At most 16 are kept per map,
 * with the oldest dropped first, and forgetOldest lets a caller discard one early.
 */
package dw3;

import java.awt.Point;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public final class ObservedWalls {
    private record Wall(Set<Integer> cells, long expires) {
    }

    private final Map<String, Deque<Wall>> maps = new HashMap<>();

    private static String key(Planner.Grid grid) {
        return grid.stage() + ":" + grid.floor();
    }

    public void remember(Planner.Grid grid, Set<Integer> blockers, long now) {
        if (blockers.isEmpty()) return;
        Deque<Wall> walls = maps.computeIfAbsent(key(grid), ignored -> new ArrayDeque<>());
        walls.addLast(new Wall(new HashSet<>(blockers), now + 60_000_000_000L));
        while (walls.size() > 16) walls.removeFirst();
    }

    public Set<Integer> blocks(Planner.Grid grid, Point position, long now) {
        Deque<Wall> walls = maps.get(key(grid));
        Set<Integer> result = new HashSet<>();
        if (walls == null) return result;
        walls.removeIf(wall -> wall.expires <= now);
        for (Wall wall : walls) {
            // Cells near the current position are dropped, since the player is standing there.
            wall.cells.removeIf(cell -> {
                // Cell indices are row-major: with width 10 and step 8, cell 23 is column 3, row
                // 2, centred at (28, 20).
                double x = cell % grid.width() * grid.step() + grid.step() / 2;
                double y = cell / grid.width() * grid.step() + grid.step() / 2;
                return Math.hypot(x - position.x, 2.0 * (y - position.y)) <= 12.0;
            });
            result.addAll(wall.cells);
        }
        return result;
    }

    public boolean forgetOldest(Planner.Grid grid) {
        Deque<Wall> walls = maps.get(key(grid));
        return walls != null && walls.pollFirst() != null;
    }
}
