package dw3;

import java.awt.Point;

/** Held-key movement on the map: directions, their map vectors and climb checks. */
public final class Walking {
  /** The eight held-key combinations {dx, dy}, in the facing order used across the code. */
  public static final int[][] DIRECTIONS = {{0, 1}, {-1, 1}, {-1, 0}, {-1, -1}, {0, -1}, {1, -1}, {1, 0}, {1, 1}};

  private Walking() {}

  /**
   * Map movement of the held keys in 1/4096 units: 4096 per unit of speed along the map's
   * metric (x, 2y), so vertical movement covers half the pixels of horizontal movement.
   */
  public static int[] vector(int speed, int dx, int dy) {
    if (dx == 0 && dy == 0)
      return new int[] {0, 0};
    double length = Math.hypot(dx, dy);
    return new int[] {(int) Math.round(4096.0 * speed * dx / length), (int) Math.round(2048.0 * speed * dy / length)};
  }

  /** The keys that enter a climb, from its direction. */
  public static int[] climbEntry(Atlas.Climb climb) {
    return DIRECTIONS[Math.floorMod(climb.direction(), DIRECTIONS.length)].clone();
  }

  /** The player stands at the climb's far end, on terrain of the current floor. */
  public static boolean landed(Atlas.Climb climb, Planner.Grid grid, Point point) {
    Point end = climb.to();
    return distance(point, end) <= 12
        && grid.cell(grid.floor(), Math.floorDiv(end.x, grid.step()), Math.floorDiv(end.y, grid.step())) > 0;
  }

  /** The player has left the climb's entry without reaching its far end. */
  public static boolean missedEntry(Atlas.Climb climb, Point point) {
    return distance(point, climb.from()) > 24 && distance(point, climb.to()) > 12;
  }

  private static double distance(Point a, Point b) {
    return Math.hypot(a.x - b.x, 2.0 * (a.y - b.y));
  }
}
