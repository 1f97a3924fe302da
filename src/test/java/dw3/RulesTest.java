/*
 * Unit checks of the rules the automation builds on. They use hand-made grids, climbs, frames and
 * properties, and the prepared atlas only for the terrain edits. They cover walking vectors and
 * climb checks, Vision's terrain edits as Properties, Progression's choice of training stage,
 * InnGuard's payment record on disk, and how BattleResults reads enemy levels and records results.
 * The times passed to Progression and InnGuard are plain numbers chosen by the test, so each case
 * is timed exactly.
 */
package dw3;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Point;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.Test;

/** The rules the jobs rest on: walking, terrain edits, area progression, the inn guard and battle results. */
class RulesTest {
  @Test
  void walkingMovesAtOneSpeedInTheMapMetricAndChecksClimbs() {
    for (int[] keys : Walking.DIRECTIONS) {
      int[] vector = Walking.vector(1, keys[0], keys[1]);
      // Each direction gives a vector of length 4096, within 2, once y is doubled, so diagonal
      // steps are no faster than straight ones. The signs of the vector follow the keys.
      assertEquals(4096, Math.hypot(vector[0], vector[1] * 2), 2);
      assertEquals(Integer.signum(keys[0]), Integer.signum(vector[0]));
      assertEquals(Integer.signum(keys[1]), Integer.signum(vector[1]));
    }
    assertArrayEquals(new int[] {0, 0}, Walking.vector(1, 0, 0));
    Atlas.Climb climb = new Atlas.Climb(new Point(40, 40), new Point(40, 20), 4, true);
    assertArrayEquals(new int[] {0, -1}, Walking.climbEntry(climb));
    boolean[] open = new boolean[20 * 20];
    // Only cell (10, 5) is open in the 20x20 grid. Point (42, 21) falls in it, since 42/4 = 10 and
    // 21/4 = 5, while (40, 40) falls in closed cell (10, 10).
    open[5 * 20 + 10] = true;
    Planner.Grid grid = new Planner.Grid("s", 20, 20, 4, open);
    assertTrue(Walking.landed(climb, grid, new Point(42, 21)));
    assertFalse(Walking.landed(climb, grid, new Point(40, 40)));
    // (44, 42) is 4 and 2 away from the climb's entry and counts as on it. (70, 40) is 30 to the
    // side and counts as a miss.
    assertFalse(Walking.missedEntry(climb, new Point(44, 42)));
    assertTrue(Walking.missedEntry(climb, new Point(70, 40)));
  }

  @Test
  void terrainEditsChangeTheGridAndRoundTripThroughAProfile() throws Exception {
    Vision vision = new Vision();
    vision.loadAtlas(StandIn.ATLAS);
    vision.paint("wstag330", 162, 122, false);
    // The off-map coordinates and the unknown stage are ignored, so only the first paint becomes
    // an edit.
    vision.paint("wstag330", 5000, 5000, false);
    vision.paint("wstag999", 1, 1, false);
    Properties saved = vision.edits();
    assertEquals(1, saved.size());
    // The key is terrain.<stage>.<cell>, where cell is row times 80 plus column. Here 122/4 = 30
    // and 162/4 = 40, so the cell is 30 * 80 + 40 = 2440.
    assertEquals("false", saved.getProperty("terrain.wstag330." + (122 / 4 * 80 + 162 / 4)));
    // An unrelated property is added before loading. The loaded edits must still equal the
    // original single entry, so the round trip keeps only terrain keys.
    saved.setProperty("healBelow", "20");
    Vision loaded = new Vision();
    loaded.loadAtlas(StandIn.ATLAS);
    loaded.edits(saved);
    assertEquals(vision.edits(), loaded.edits());
    // Loading an empty Properties clears the earlier edits instead of merging with them.
    loaded.edits(new Properties());
    assertTrue(loaded.edits().isEmpty());
  }

  @Test
  void progressionMovesOnAfterThreeEasyWinsAndRestsAStageAfterADefeat() {
    Progression progression = new Progression();
    // choose takes the team level and a time. Level 6 starts at wstag355 and level 0 at wstag330.
    assertEquals("wstag355", progression.choose(6, 0).stage());
    assertEquals("wstag330", progression.choose(0, 0).stage());
    for (int i = 0; i < 3; i++)
      progression.trainingResult(new BattleResults.Result(i, "wstag355", 2, GameUi.Kind.VICTORY_RESULT), 6, 0);
    assertEquals("wstag370", progression.choose(6, 0).stage(), "three wins against Lv 2 with team Lv 6 move on");
    Properties saved = new Properties();
    progression.saveTraining(saved);
    Progression restored = new Progression();
    restored.loadTraining(saved);
    assertEquals("wstag370", restored.choose(6, 0).stage());
    restored.trainingResult(new BattleResults.Result(4, "wstag355", 7, GameUi.Kind.DEFEAT_RESULT), 6, 0);
    // A defeat at time 0 leaves wstag355 resting at time 1, so the choice falls back to wstag350.
    // At 600,000,000,001, one past ten minutes counted in nanoseconds, wstag355 is chosen again.
    assertEquals("wstag350", restored.choose(6, 1).stage(), "a defeat rests the stage for ten minutes");
    assertEquals("wstag355", restored.choose(6, 600_000_000_001L).stage());
    // Replacing the zones with a single Central Park zone changes which area the plan text names.
    restored.zones(List.of(new Progression.Zone("wstag330", "Central Park", 5)));
    assertTrue(restored.trainingPlan(3, 0).startsWith("Training plan: Central Park"));
  }

  @Test
  void theInnGuardAllowsOnePaymentUntilANewRecoveryIsNeeded() throws Exception {
    Path file = Files.createTempDirectory("dw3-inn").resolve("inn-payment.properties");
    InnGuard guard = new InnGuard(file);
    // Times passed to mayPay and commit are in milliseconds, as the two-minute case below shows.
    assertTrue(guard.mayPay(1_000));
    guard.commit("wstag310", 1_000);
    assertFalse(new InnGuard(file).mayPay(500_000), "a restart keeps the payment");
    // A second commit while the first payment stands throws instead of recording a second payment.
    assertThrows(IOException.class, () -> guard.commit("wstag310", 2_000));
    guard.recovered();
    // After recovered, a false then true observation marks a new need for recovery. Payment still
    // waits two minutes from the payment at 1,000, so 60,000 is refused and 121,000, exactly two
    // minutes later, is allowed.
    guard.observe("wstag330", false);
    guard.observe("wstag330", true);
    assertFalse(guard.mayPay(60_000), "not within two minutes");
    assertTrue(guard.mayPay(121_000));
    Files.writeString(file, "paidAt=garbage");
    // With an unparsable paidAt the guard refuses payment, even at a time close to Long.MAX_VALUE.
    assertFalse(new InnGuard(file).mayPay(Long.MAX_VALUE - 1), "an unreadable guard blocks payments");
  }

  @Test
  void battleResultsTakeTheEnemyLevelAfterThreeEqualReadingsAndRecordOnce() {
    BattleResults results = new BattleResults();
    ClientBridge.Frame battle = new ClientBridge.Frame("wstag330", "Central Park", 1, 1, 0,
        new Planner.Grid("wstag330", 1, 1, 4, new boolean[1]), List.of(), List.of(), List.of(),
        true, true, false, false);
    // The enemy level is taken only after three equal readings in a row. 4, 5, 5 leave it at 0,
    // and the third 5 sets it to 5.
    results.observe(battle, 4);
    results.observe(battle, 5);
    results.observe(battle, 5);
    assertEquals(0, results.enemyLevel());
    results.observe(battle, 5);
    assertEquals(5, results.enemyLevel());
    // A dialogue records nothing. A victory records one result with id 1, the stage and the enemy
    // level, and a repeated victory does not record a second one.
    results.confirm(GameUi.Kind.DIALOGUE);
    assertNull(results.latest());
    results.confirm(GameUi.Kind.VICTORY_RESULT);
    results.confirm(GameUi.Kind.VICTORY_RESULT);
    assertEquals(new BattleResults.Result(1, "wstag330", 5, GameUi.Kind.VICTORY_RESULT), results.latest());
  }
}
