package dw3;

import java.awt.Point;
import java.util.Set;

/**
 * A state in the search over chains of climbs.
 */
record Route(Point at, Atlas.Climb first, Set<Integer> visited)
{
}
