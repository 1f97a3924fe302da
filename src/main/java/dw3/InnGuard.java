/*
 * Persists a guard that allows one inn payment, then blocks the next until the player has
 * recovered, left the stage where they paid, and entered a battle. The constructor restores the
 * state from a properties file. observe and recovered set the flags during play, mayPay checks
 * them, and commit records a payment and clears them. Every change is written back through save.
 */
package dw3;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Properties;

public final class InnGuard {
    private final Path file;
    private long paidAt;
    private String stage = "";
    private boolean recovered;
    private boolean left;
    private boolean battle;

    public InnGuard(Path file) {
        this.file = file;
        // A missing file leaves paidAt at 0, which mayPay treats as never paid; missing keys
        // likewise read as 0, empty and false.
        if (!Files.isRegularFile(file)) return;
        try (InputStream input = Files.newInputStream(file)) {
            Properties properties = new Properties();
            properties.load(input);
            paidAt = Long.parseLong(properties.getProperty("paidAt", "0"));
            stage = properties.getProperty("stage", "");
            recovered = Boolean.parseBoolean(properties.getProperty("recovered"));
            left = Boolean.parseBoolean(properties.getProperty("left"));
            battle = Boolean.parseBoolean(properties.getProperty("battle"));
        } catch (Exception ignored) {
            // An unreadable guard file blocks further payments.
            paidAt = Long.MAX_VALUE;
        }
    }

    public boolean mayPay(long now) {
        // && binds tighter than ||, so after a payment all three flags and a gap of at least
        // 120,000 are needed. With paidAt at Long.MAX_VALUE the difference is negative for any
        // non-negative now.
        return paidAt == 0 || recovered && left && battle && now - paidAt >= 120_000L;
    }

    public void commit(String currentStage, long now) throws IOException {
        if (!mayPay(now)) {
            throw new IOException("Another inn payment is blocked until a new recovery is needed after leaving and battling");
        }
        // Fields change before save runs, so a failing write still blocks this instance until the
        // flags are earned again.
        paidAt = now;
        stage = currentStage;
        recovered = left = battle = false;
        save();
    }

    public void observe(String currentStage, boolean inBattle) {
        if (paidAt == 0) return;
        boolean changed = false;
        if (!currentStage.equals(stage) && !left) {
            left = true;
            changed = true;
        }
        // Tested after the stage check so one call can set both left and battle; battle counts
        // only once recovered and left hold.
        if (recovered && left && inBattle && !battle) {
            battle = true;
            changed = true;
        }
        if (changed) {
            try {
                save();
            } catch (IOException ignored) {
            }
        }
    }

    public void recovered() throws IOException {
        recovered = true;
        save();
    }

    private void save() throws IOException {
        Files.createDirectories(file.toAbsolutePath().getParent());
        Properties properties = new Properties();
        properties.setProperty("paidAt", paidAt + "");
        properties.setProperty("stage", stage);
        properties.setProperty("recovered", recovered + "");
        properties.setProperty("left", left + "");
        properties.setProperty("battle", battle + "");
        // Writing a sibling temp file and moving it over the target leaves the old file intact if
        // the write fails part way.
        Path temporary = file.resolveSibling(file.getFileName() + ".tmp");
        try (OutputStream output = Files.newOutputStream(temporary)) {
            properties.store(output, "Inn payment guard");
        }
        Files.move(temporary, file, StandardCopyOption.REPLACE_EXISTING);
    }
}
