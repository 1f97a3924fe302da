package dw3;

import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Test helper: the stand-in game in a fresh Wine prefix, and the companion's parts joined as Companion joins them. */
final class StandIn implements AutoCloseable {
  static final Path CLIENT = Path.of(System.getProperty("dw3.client.root", "target/stubs/client"));
  static final Path STUBS = Path.of(System.getProperty("dw3.stubs", "target/stubs"));
  static final Path ATLAS = STUBS.resolve("atlas");
  private static long gamePid;

  final List<String> log = new CopyOnWriteArrayList<>();
  final ClientBridge bridge;
  final Automation automation;
  final String launched;

  /** Starts a new stand-in game whose saved character has the given entries, and the companion behind the check. */
  StandIn(Map<String, String> save) throws Exception {
    launched = launch(save);
    System.setProperty("dw3.companion.home", Files.createTempDirectory("dw3-home").toString());
    bridge = new ClientBridge(frame -> {}, message -> log.add("error: " + message));
    automation = new Automation(bridge, status -> {}, log::add);
    bridge.onEmergency(() -> automation.stop("Stopped with F8"));
    bridge.loadAtlas(ATLAS);
    bridge.enableControls(true);
    bridge.start();
    await("the first world frame", 30, () -> bridge.latest() != null && !bridge.latest().party().isEmpty());
  }

  /** Ends the previous stand-in game and starts a new one through GameLauncher, as Launch Game does. */
  static synchronized String launch(Map<String, String> save) throws Exception {
    stopGame();
    Path prefix = Files.createTempDirectory("dw3-prefix");
    Properties values = new Properties();
    values.setProperty("seed", "7");
    values.putAll(save);
    try (OutputStream out = Files.newOutputStream(prefix.resolve("dw3-save.properties"))) {
      values.store(out, "stand-in save");
    }
    System.setProperty("dw3.wine.prefix", prefix.toString());
    String message = new GameLauncher(CLIENT).open();
    Matcher pid = Pattern.compile("pid (\\d+)").matcher(new GameWindow().identity());
    if (pid.find()) gamePid = Long.parseLong(pid.group(1));
    return message;
  }

  static synchronized void stopGame() throws Exception {
    if (gamePid == 0) return;
    var game = ProcessHandle.of(gamePid);
    gamePid = 0;
    if (game.isPresent()) {
      game.get().destroy();
      game.get().onExit().get();
    }
  }

  /** Waits until the log has a line containing the text; returns that line. */
  String awaitLog(String text, int seconds) throws Exception {
    try {
      await("log line '" + text + "'", seconds, () -> log.stream().anyMatch(line -> line.contains(text)));
    } catch (AssertionError timeout) {
      throw new AssertionError(timeout.getMessage() + " in " + log);
    }
    return log.stream().filter(line -> line.contains(text)).findFirst().orElseThrow();
  }

  static void await(String what, int seconds, BooleanSupplier condition) throws Exception {
    long deadline = System.nanoTime() + seconds * 1_000_000_000L;
    while (!condition.getAsBoolean()) {
      if (System.nanoTime() > deadline) throw new AssertionError("Timed out waiting for " + what);
      Thread.sleep(100);
    }
  }

  @Override
  public void close() throws Exception {
    automation.stop("Test finished");
    bridge.close();
  }
}
