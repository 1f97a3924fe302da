package dw3;

/**
 * Tracks the enemy level seen during a battle and records the battle's result
 * once a result screen is confirmed.
 */
public final class BattleResults {
  public record Result(long sequence, String stage, int enemyLevel, GameUi.Kind outcome) { }

  private String stage = "";
  private int enemyLevel;
  private int candidate;
  private int samples;
  private boolean finished;
  private long sequence;
  private Result latest;

  /** The enemy level is accepted only after three consecutive equal readings
      within the battle's stage. */
  public void observe(ClientBridge.Frame frame, int readLevel) {
    if (frame == null) return;
    if (frame.walkingReady() && !frame.battle() && !frame.dialogue()) {
      // A return to field movement ends the battle and resets its state.
      stage = ""; samples = 0; candidate = 0; enemyLevel = 0; finished = false;
      return;
    }
    if (!frame.battle() || finished) return;
    if (stage.isEmpty()) stage = frame.stage();
    if (!stage.equals(frame.stage()) || readLevel <= 0 || readLevel > 100
        || enemyLevel != 0) return;
    if (candidate == readLevel) samples++;
    else { candidate = readLevel; samples = 1; }
    if (samples >= 3) enemyLevel = candidate;
  }

  /** Records the result once per battle, for victory, defeat or escape screens. */
  public void confirm(GameUi.Kind result) {
    if (finished || stage.isEmpty()) return;
    if (result != GameUi.Kind.VICTORY_RESULT && result != GameUi.Kind.DEFEAT_RESULT
        && result != GameUi.Kind.ESCAPE_RESULT) return;
    latest = new Result(++sequence, stage, enemyLevel, result);
    finished = true;
  }

  public Result latest() { return latest; }

  /** Current enemy Lv, without waiting for the result screen. */
  public int enemyLevel() { return enemyLevel; }
}
