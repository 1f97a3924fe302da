/*
 * Drives each Automation job end to end against a StandIn game. Each test writes a save map that
 * StandIn turns into the game's starting state, sets Automation.Settings and starts one job. It
 * then waits on the shared log for phrases the job writes and checks the latest ClientBridge frame
 * and the Automation state once they appear. Every StandIn is closed by try-with-resources at the
 * end of its test, but the game process outlives the tests and is ended only in the AfterAll hook.
 * awaitLog times out in seconds and attaches the whole log to the failure, so the phrases asserted
 * here must match the job's wording exactly.
 */
package dw3;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

/** Each automation job started as Companion starts it, behind the client check, against the stand-in game. */
class AutomationTest {
  /** Companion's default settings, with inn travel as given. */
  private static Automation.Settings settings(boolean innTravel) {
    // Only the tenth argument varies between tests. Every other value is fixed here, so changing
    // one changes the starting settings of every test in this class.
    return new Automation.Settings(20, 90, 360, 60, false, true, 20, 70, true, innTravel, true, true);
  }

  /**
   * Builds the entries StandIn writes into the save file: stage, x and y always, then more read as
   * key, value pairs. For example, save("wstag330", 46, 122, "encounters", "false") gives four
   * entries. A more of odd length throws ArrayIndexOutOfBoundsException at its last key.
   */
  private static Map<String, String> save(String stage, int x, int y, String... more) {
    // Map.of is immutable, so it is copied into a HashMap before the extra pairs go in. A key in
    // more that repeats stage, x or y overwrites that entry.
    Map<String, String> save = new HashMap<>(Map.of("stage", stage, "x", "" + x, "y", "" + y));
    for (int i = 0; i < more.length; i += 2) save.put(more[i], more[i + 1]);
    return save;
  }

  /**
   * Each StandIn launch ends the previous game, so only the last one is still running here.
   * stopGame returns at once when no pid was recorded.
   */
  @AfterAll
  static void end() throws Exception {
    StandIn.stopGame();
  }

  @Test
  void travelsAcrossExitsToASavedSpot() throws Exception {
    try (StandIn run = new StandIn(save("wstag310", 280, 122, "encounters", "false"))) {
      run.automation.settings(settings(false));
      run.automation.travel(new Automation.Place("wstag420", "Seiryu City", 162, 122, 0));
      run.awaitLog("Arrived at Seiryu City", 60);
      ClientBridge.Frame at = run.bridge.latest();
      assertEquals("wstag420", at.stage());
      // y is doubled before taking the distance, the same weighting RulesTest uses for the walking
      // metric, and arrival is accepted within 9. For example, a frame at (166, 125) gives
      // hypot(4, 6) ≈ 7.2, which passes.
      assertTrue(Math.hypot(at.x() - 162, 2.0 * (at.y() - 122)) <= 9);
      // No stop call comes before this check, so the travel job must have ended by itself on
      // arrival.
      assertFalse(run.automation.running());
    }
  }

  @Test
  void autoLevelingTrainsTheWeakestInTheAreaForTheTeamLevelUntilTheSessionLimit() throws Exception {
    try (StandIn run = new StandIn(save("wstag330", 162, 122, "encounterEvery", "60"))) {
      run.automation.settings(settings(false));
      run.automation.startTraining();
      run.awaitLog("Full team read · 3 partners", 20);
      run.awaitLog("Lead confirmed: Guilmon", 20);
      run.awaitLog("Level 2 training · Wire Forest Entrance", 20);
      run.awaitLog("Training result · victory · enemy Lv", 90);
      // The training stage differs from the saved start wstag330, so the job chose another map and
      // travelled there before the battle result was logged.
      assertEquals("wstag335", run.automation.training().stage());
      assertEquals(3, run.automation.party().partners().size());
      assertTrue(run.automation.party().weakestLevel() >= 2);
      // The job is expected to read dw3.stopAt as the session end, so setting it to now ends the
      // session within the 10-second wait. The property is cleared in finally so that it cannot
      // end jobs in later tests in the same JVM.
      System.setProperty("dw3.stopAt", "" + System.currentTimeMillis());
      try {
        run.awaitLog("24-hour session complete", 10);
      } finally {
        System.clearProperty("dw3.stopAt");
      }
      assertFalse(run.automation.running());
    }
  }

  @Test
  void trainsOnTheCurrentMap() throws Exception {
    try (StandIn run = new StandIn(save("wstag355", 162, 122, "encounterEvery", "60"))) {
      run.automation.settings(settings(false));
      // startTrainingHere is expected to keep the saved stage. Both the job's training target and
      // the game's latest frame must still name it.
      run.automation.startTrainingHere();
      run.awaitLog("Training result · victory · enemy Lv", 90);
      assertEquals("wstag355", run.automation.training().stage());
      assertEquals("wstag355", run.bridge.latest().stage());
    }
  }

  @Test
  void healNowPaysTheInnOnceAndBlocksASecondPurchase() throws Exception {
    // All three partners start at hp 5, so every one of them needs recovery before the inn is
    // used.
    try (StandIn run = new StandIn(save("wstag330", 46, 122, "encounters", "false",
        "partner.0.hp", "5", "partner.1.hp", "5", "partner.2.hp", "5"))) {
      run.automation.settings(settings(false));
      run.automation.recoverNow();
      run.awaitLog("Inn purchase confirmed once", 60);
      run.awaitLog("Recovery complete", 40);
      // The game's frame and the companion's own party record must both show full hp. This checks
      // the game state and also what the companion read of it.
      assertEquals(100, run.bridge.latest().party().get(0).hp());
      assertTrue(run.automation.party().partners().stream().allMatch(partner -> partner.hp() == 100));
      // A second launch replaces the game with a hurt team while this StandIn keeps its bridge and
      // automation. The wait below holds until the bridge reports the low hp, so the second
      // recoverNow sees a team that needs healing.
      StandIn.launch(save("wstag310", 182, 62, "encounters", "false",
          "partner.0.hp", "5", "partner.1.hp", "5", "partner.2.hp", "5"));
      StandIn.await("the hurt team", 20, () -> run.bridge.latest() != null
          && run.bridge.latest().party().get(0).hp() < 20);
      run.automation.recoverNow();
      run.awaitLog("Inn payment locked", 30);
      // Exactly one confirmation line in the whole log shows that the second request was blocked
      // and not paid again.
      assertEquals(1, run.log.stream().filter(line -> line.contains("Inn purchase confirmed once")).count());
    }
  }

  @Test
  void recoversAtTheInnWhenAllPartnersNeedItAndResumesTraining() throws Exception {
    try (StandIn run = new StandIn(save("wstag330", 100, 122, "encounters", "false",
        "partner.0.hp", "5", "partner.1.hp", "5", "partner.2.hp", "5"))) {
      // settings(true) turns inn travel on, the opposite of the next test, which fights on without
      // it.
      run.automation.settings(settings(true));
      run.automation.startTrainingHere();
      run.awaitLog("All partners need recovery", 30);
      run.awaitLog("Inn purchase confirmed once", 60);
      run.awaitLog("Recovered · returning to training", 40);
      // The job is still running after recovery because training resumes instead of ending.
      assertTrue(run.automation.running());
    }
  }

  @Test
  void withoutInnTravelFightsOnAndResumesAfterWakingAtTheInn() throws Exception {
    // With level 1 partners at hp 3 and encounterEvery 30, the test expects a defeat, after which
    // the wake-up line below is logged.
    try (StandIn run = new StandIn(save("wstag355", 162, 122, "encounterEvery", "30",
        "partner.0.level", "1", "partner.1.level", "1", "partner.2.level", "1",
        "partner.0.hp", "3", "partner.1.hp", "3", "partner.2.hp", "3"))) {
      run.automation.settings(settings(false));
      run.automation.startTrainingHere();
      run.awaitLog("Woke after defeat · checking restored team and resuming training", 90);
      // After the defeat the player is on wstag310, not the training map wstag355, so the job must
      // travel back, as the next log line confirms.
      assertEquals("wstag310", run.bridge.latest().stage());
      run.awaitLog("Travelling to training spot", 30);
      assertTrue(run.automation.running());
    }
  }

  @Test
  void digivolvesWhenHurtAndSendsALivingPartnerAfterAFaint() throws Exception {
    try (StandIn run = new StandIn(save("wstag355", 162, 122, "encounterEvery", "30",
        "partner.0.level", "3", "partner.1.level", "3", "partner.2.level", "3", "partner.0.hp", "21"))) {
      run.automation.settings(settings(false));
      run.automation.startTrainingHere();
      run.awaitLog("Battle · Digivolution requested · Greymon", 60);
      run.awaitLog("Battle · Sending a living partner after faint", 60);
    }
    // This part needs no game. It draws a 1600x900 frame with three slot bars centred at x 32, 54
    // and 78, puts outlines on only the first two, and checks how BattleHud reads it.
    BufferedImage slots = new BufferedImage(1600, 900, BufferedImage.TYPE_INT_RGB);
    Graphics2D g = slots.createGraphics();
    for (int centre : new int[] {32, 54, 78}) {
      g.setColor(new Color(0xF4F6FF));
      // The slot at 78 gets only the filled bar and no outline. The outlines are what the
      // assertion message calls highlighting.
      if (centre != 78) g.drawRect(centre - 10, 204, 19, 19);
      g.setColor(new Color(0x6EE69A));
      g.fillRect(centre - 8, 208, 16, 12);
    }
    g.dispose();
    BattleHud.State state = BattleHud.read(slots);
    // With two outlined slots, active is -1 and not either index. The bars in all three slots must
    // still read as alive, including the unoutlined third one.
    assertEquals(-1, state.active(), "two highlighted slots name no active partner");
    assertArrayEquals(new boolean[] {true, true, true}, state.alive(), "the slot after them is read too");
  }

  @Test
  void teachingThatEndsAtTheTimeLimitWithoutKeysKeepsTheSavedRecoverySteps() throws Exception {
    try (StandIn run = new StandIn(save("wstag330", 162, 122, "encounters", "false"))) {
      // The recipe is set before teaching starts. After teaching ends on its time limit with no
      // keys, the same list must come back, compared with equals.
      List<ClientBridge.Step> saved = List.of(new ClientBridge.Step(60, KeyEvent.VK_Z, true, 0, 0));
      run.bridge.recipe(saved);
      run.bridge.beginTeaching();
      StandIn.await("teaching to begin", 5, run.bridge::teaching);
      // The wait allows 75 seconds, which leaves 15 seconds of margin over the one-minute limit
      // before the test fails.
      StandIn.await("the one-minute teaching limit", 75, () -> !run.bridge.teaching());
      assertEquals(saved, run.bridge.recipe());
    }
  }

  @Test
  void readsTheTeamAgainAndSwitchesTheLeadOnce() throws Exception {
    try (StandIn run = new StandIn(save("wstag330", 162, 122, "encounters", "false",
        "partner.0.level", "3", "partner.1.level", "3", "partner.2.level", "3"))) {
      run.automation.settings(settings(false));
      run.automation.startTrainingHere();
      run.awaitLog("Full team read · 3 partners", 20);
      // Clearing the log makes the next awaitLog match only the line written after rescanParty,
      // not the one from the job's start.
      run.log.clear();
      run.automation.rescanParty();
      run.awaitLog("Full team read · 3 partners", 20);
      // Automation is stopped before switchLead is queued on the bridge, so the lead change comes
      // from that one queued action and not from the training job.
      run.automation.stop("Stopped to switch lead");
      String lead = run.bridge.latest().party().get(0).name();
      run.bridge.enqueue(run.bridge::switchLead);
      // The lead name is compared with the value read before the switch. The wait polls every 100
      // ms for up to 10 seconds.
      StandIn.await("a new lead", 10, () -> !run.bridge.latest().party().get(0).name().equals(lead));
      assertNotEquals(lead, run.bridge.latest().party().get(0).name());
    }
  }

  @Test
  void followsTheMainQuestToItsNextStep() throws Exception {
    try (StandIn run = new StandIn(save("wstag330", 162, 122, "encounters", "false",
        "partner.0.level", "6", "partner.1.level", "6", "partner.2.level", "6"))) {
      run.automation.settings(settings(false));
      // The Progression settings are given before startTraining, so the job begins by following
      // the quest instead of only training.
      run.automation.progression().settings(new Progression.Settings(true, true, true, 6));
      run.automation.startTraining();
      run.awaitLog("Following Main quest 1/2 · step 1/4", 30);
      run.awaitLog("Quest destination reached: Seiryu City", 60);
      run.awaitLog("Quest step confirmed by the game: Main quest 1/2 · step 2/4", 60);
    }
  }

  @Test
  void f8InTheGameAndTheStopButtonHaltAllInput() throws Exception {
    // Try-with-resources closes the window first and then the StandIn, which stops the automation
    // and closes the bridge.
    try (StandIn run = new StandIn(save("wstag330", 162, 122, "encounters", "false"));
        WineGameWindow player = new WineGameWindow()) {
      run.automation.settings(settings(false));
      run.automation.startTrainingHere();
      run.awaitLog("Training · walking for encounters", 30);
      assertTrue(player.connect());
      // Holding F8 in the game window is expected to reach the bridge's emergency handler. StandIn
      // wires that handler to stop the automation with the text awaited below.
      player.held(Set.of(KeyEvent.VK_F8));
      run.awaitLog("Stopped with F8", 10);
      // The test releases its own held F8 before checking for stillness, so only keys the
      // companion might still hold are tested.
      player.release();
      assertStill(run, player);
      run.automation.startTrainingHere();
      run.awaitLog("Training · walking for encounters", 30);
      // The second case stops through the same call a stop button would use, and it must leave the
      // player just as still as F8 does.
      run.automation.stop("Stopped");
      assertStill(run, player);
    }
  }

  /**
   * Checks that a stopped job leaves the player still. After a 500 ms settle, the positions in two
   * frames a second apart must match, and none of the arrow keys or Z may be pressed in the
   * window. Positions are compared as "x,y" strings so that a failure shows both points.
   */
  private static void assertStill(StandIn run, WineGameWindow player) throws Exception {
    assertFalse(run.automation.running());
    Thread.sleep(500);
    ClientBridge.Frame before = run.bridge.latest();
    Thread.sleep(1000);
    ClientBridge.Frame after = run.bridge.latest();
    assertEquals(before.x() + "," + before.y(), after.x() + "," + after.y());
    for (int key : new int[] {KeyEvent.VK_LEFT, KeyEvent.VK_UP, KeyEvent.VK_RIGHT, KeyEvent.VK_DOWN, KeyEvent.VK_Z})
      assertFalse(player.pressed(key));
  }
}
