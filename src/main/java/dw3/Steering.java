/*
 * Turns a target point into one Command holding a key direction and a hold time. It remembers the
 * last heading and its timestamp between calls, so small changes in the target do not flip the
 * direction. Vertical offsets are doubled in the target vector, the move vectors and the
 * distances, so all comparisons share that scaled space.
 */
package dw3;

import java.awt.Point;
import java.util.Set;

/** Converts a selected waypoint into one held movement command. */
public final class Steering {
  private int dx;
  private int dy;
  private long sampled;

  public void reset() {
    dx = dy = 0;
    sampled = 0;
  }

  /**
   * Returns the cosine, from -1 to 1, between the move direction and the target vector; the caller
   * has already doubled targetY.
   */
  private static double alignment(int speed, int dx, int dy, double targetX, double targetY) {
    var vector = Walking.vector(speed, dx, dy);
    double moveX = vector[0];
    double moveY = vector[1] * 2;
    double x = moveX / Math.hypot(moveX, moveY);
    double y = moveY / Math.hypot(moveX, moveY);
    return (x * targetX + y * targetY) / Math.hypot(targetX, targetY);
  }

  /**
   * Picks the direction best aligned with the target, keeps the previous heading
   * while it stays within 0.07 of the best, and sizes the hold time by the clear
   * distance ahead.
   */
  public Command command(Planner.Grid grid, Point player, Point target, Set<Integer> blocked, long timestamp) {
    if (target instanceof Planner.FloorPoint floor && floor.goal != null)
      grid = grid.approaching(floor.goal);
    double x = target.x - player.x;
    double y = 2.0 * (target.y - player.y);
    double distance = Math.hypot(x, y);
    // Below 3 scaled units the command is a 25 ms stop, and the heading is cleared so the next
    // call starts fresh.
    if (distance < 3) {
      reset();
      return new Command(0, 0, 25);
    }
    int speed = 1;
    int[] best = {0, 1};
    double bestAlignment = -Double.MAX_VALUE;
    for (int[] keys : Walking.DIRECTIONS) {
      double alignment = alignment(speed, keys[0], keys[1], x, y);
      if (alignment > bestAlignment) {
        bestAlignment = alignment;
        best = keys.clone();
      }
    }
    int[] bestOnly = best.clone();
    // If the last command is recent and the best direction scores 0.95 while the previous heading
    // scores 0.90, the previous heading is kept because 0.90 >= 0.88.
    if (timestamp - sampled < 600_000_000L && (dx != 0 || dy != 0)
        && alignment(speed, dx, dy, x, y) >= bestAlignment - 0.07) {
      best[0] = dx;
      best[1] = dy;
    }
    double reach = clearance(grid, player, best[0], best[1], Math.min(176, distance), blocked);
    // If the kept heading is nearly blocked, the unbiased best direction replaces it when it
    // clears further.
    if (reach < 8) {
      double alternative = clearance(grid, player, bestOnly[0], bestOnly[1], Math.min(176, distance), blocked);
      if (alternative > reach) {
        best = bestOnly;
        reach = alternative;
      }
    }
    dx = best[0];
    dy = best[1];
    sampled = timestamp;
    var held = Walking.vector(speed, dx, dy);
    // Hold long enough to cover the clear distance, less an 8px margin.
    int milliseconds = (int) Math.max(20, Math.min(650, (reach - 8) / (Math.hypot(held[0], held[1] * 2) / 4096 * 0.24)));
    return new Command(dx, dy, milliseconds);
  }

  private static double clearance(Planner.Grid grid, Point start, int dx, int dy, double limit, Set<Integer> blocked) {
    if (dx == 0 && dy == 0)
      return 0;
    int speed = 1;
    double x = start.x;
    double y = start.y;
    double result = 0;
    // Steps of 2 scaled units along the heading; the result is the last step whose straight line
    // from start stays clear, or 0 if the first step fails.
    for (double distance = 2; distance <= limit; distance += 2) {
      var held = Walking.vector(speed, dx, dy);
      double unit = Math.hypot(held[0], held[1] * 2);
      x += held[0] * 2 / unit;
      y += held[1] * 2 / unit;
      var sample = new Point((int) Math.round(x), (int) Math.round(y));
      if (!Planner.clearLine(grid, start, sample, blocked))
        break;
      result = distance;
    }
    return result;
  }

  public record Command(int dx, int dy, int milliseconds) {}
}
