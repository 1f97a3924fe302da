/*
 * Starts the game executable from the installation root and waits for its window. On systems other
 * than Windows it runs the executable through the command in the dw3.wine property. open is
 * synchronized, and retryAfter stops a second launch for 45 s after a process has been started.
 */
package dw3;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** Opens this installation's game and waits until its game window exists. */
public final class GameLauncher {
	private final Path root;
	private long retryAfter;

	public GameLauncher(Path root) {
		this.root = root.toAbsolutePath().normalize();
	}

	/**
	 * If a window already exists it is simply shown and nothing is launched.
	 */
	public synchronized String open() throws IOException, InterruptedException {
		GameWindow window = new GameWindow();
		if (window.show()) return "Game window opened.";
		if (System.nanoTime() < retryAfter) return "The game is still starting. Please wait a moment.";
		Path game = root.resolve("DW3 Online.exe");
		if (!Files.isRegularFile(game)) throw new IOException(
			"DW3 Online.exe is missing. Open the companion launcher and choose your extracted game folder.");
		List<String> command = new ArrayList<>();
		// On other systems the configured runner is placed before the executable path.
		if (!System.getProperty("os.name", "").startsWith("Windows")) {
			String wine = System.getProperty("dw3.wine", "");
			if (wine.isBlank()) throw new IOException("Use the Linux companion launcher to configure the game runtime.");
			command.add(wine);
		}
		command.add(game.toString());
		ProcessBuilder builder = new ProcessBuilder(command).directory(root.toFile());
		String prefix = System.getProperty("dw3.wine.prefix", "");
		if (!prefix.isBlank()) builder.environment().put("WINEPREFIX", prefix);
		// Wine debug output is turned off, and the child's output and errors are discarded.
		builder.environment().put("WINEDEBUG", "-all");
		Process launched = builder.redirectOutput(ProcessBuilder.Redirect.DISCARD)
			.redirectError(ProcessBuilder.Redirect.DISCARD).start();
		// The 45 s guard is longer than the 30 s poll, which checks every 250 ms.
		retryAfter = System.nanoTime() + TimeUnit.SECONDS.toNanos(45);
		long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(30);
		while (System.nanoTime() < deadline) {
			if (window.show()) return "Game launched. Log in through the game window.";
			// A successful launcher can hand off and exit. Only an actual non-zero
			// exit is treated as failure; otherwise, wait for the game window.
			if (!launched.isAlive() && launched.exitValue() != 0) {
				// A failed launch clears the guard, so the next call may try again at once.
				retryAfter = 0;
				throw new IOException("The game launcher exited with code " + launched.exitValue()
					+ ". Check your game installation.");
			}
			Thread.sleep(250);
		}
		// A timeout is not treated as failure, and the retry guard stays set.
		return "Game launch requested. Wait for its window, then log in.";
	}

}
