/*
 * Judges from successive positions whether the player is stuck, in one of two ways. One is staying
 * within 48 of the current point across a history spanning at least 5,000,000,000. The other is
 * not moving 14 from an anchor for more than 1,800,000,000. Vertical offsets count double in both
 * distance tests.
 */
package dw3;

import java.awt.Point;
import java.util.ArrayDeque;
import java.util.Deque;

public final class MovementWatch {
    private record Sample(Point point, long time) {
    }

    private Point anchor;
    private long anchored;
    private long lastSample;
    private final Deque<Sample> recent = new ArrayDeque<>();
    private boolean looping;

    public boolean looping() {
        return looping;
    }

    public void reset() {
        anchor = null;
        anchored = lastSample = 0;
        recent.clear();
        looping = false;
    }

    public boolean stuck(Point point, long now) {
        if (now - lastSample > 2_000_000_000L) {
            recent.clear();
        }
        recent.addLast(new Sample(new Point(point), now));
        while (recent.size() > 1 && now - recent.peekFirst().time() > 6_000_000_000L) {
            recent.removeFirst();
        }
        looping = now - recent.peekFirst().time() >= 5_000_000_000L
                && recent.stream().allMatch(sample -> Math.hypot(
                sample.point().x - point.x,
                2.0 * (sample.point().y - point.y)) <= 48.0);
        if (looping) {
            lastSample = now;
            return true;
        }
        // A gap of more than 900,000,000 between calls re-anchors, so pauses in sampling never
        // count toward being stuck.
        if (anchor == null || now - lastSample > 900_000_000L) {
            anchor = new Point(point);
            anchored = lastSample = now;
            return false;
        }
        lastSample = now;
        // For example, a move of 5 right and 6 down scores hypot(5, 12) = 13 and stays with the
        // same anchor.
        if (Math.hypot(point.x - anchor.x, 2.0 * (point.y - anchor.y)) >= 14.0) {
            anchor = new Point(point);
            anchored = now;
            return false;
        }
        return now - anchored > 1_800_000_000L;
    }
}
