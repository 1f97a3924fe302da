/*
 * Picks a training zone and quest levels for a team from remembered outcomes. trainingResult
 * counts wins per stage and rests a stage after a hard defeat; choose takes the highest unrested
 * zone the team qualifies for and promotes it while the current zone has three wins against
 * enemies well below the team. failedQuest raises a per-quest minimum that requiredQuestLevel
 * combines with questGate. Both records round-trip through Properties; the maps are guarded by
 * this object's lock, while settings and zones are swapped whole through volatile fields.
 */
package dw3;

import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public final class Progression {
    public record Zone(String stage, String name, int minimum) {}
    public record Settings(boolean rotate, boolean areas, boolean quests, int questLevel) {}

    private volatile Settings settings = new Settings(true, true, false, 6);
    private volatile List<Zone> zones = List.of(
        new Zone("wstag330", "Central Park", 1),
        new Zone("wstag335", "Wire Forest Entrance", 2),
        new Zone("wstag350", "West Wire Forest", 3),
        new Zone("wstag355", "East Wire Forest", 4),
        new Zone("wstag370", "Protocol Forest", 7),
        new Zone("wstag380", "Divermon's Lake", 10),
        new Zone("wstag395", "Wind Prairie", 12),
        new Zone("wstag400", "Kicking Forest", 14),
        new Zone("wstag405", "Tyranno Valley", 16));
    /**
     * Stage to the now value until which choose skips it.
     */
    private final Map<String, Long> restUntil = new HashMap<>();
    private final Map<String, Integer> questMinimums = new HashMap<>();
    /**
     * Win count per stage, capped at 3, paired with trainingEnemyLevels, the strongest enemy
     * beaten there.
     */
    private final Map<String, Integer> trainingWins = new HashMap<>();
    private final Map<String, Integer> trainingEnemyLevels = new HashMap<>();

    /// A victory adds a training win for the stage (up to three) and remembers the
    /// strongest enemy. A defeat against an enemy at or above the team level clears
    /// the stage's record and rests the stage.
    public synchronized void trainingResult(BattleResults.Result result, int teamLevel, long now) {
        // Results without positive levels are ignored, as are outcomes other than victory and
        // defeat, and defeats by enemies below the team level.
        if (result == null || result.enemyLevel() < 1 || teamLevel < 1) return;
        if (result.outcome() == GameUi.Kind.VICTORY_RESULT) {
            trainingWins.merge(result.stage(), 1, (a, b) -> Math.min(3, a + b));
            trainingEnemyLevels.merge(result.stage(), result.enemyLevel(), Math::max);
        } else if (result.outcome() == GameUi.Kind.DEFEAT_RESULT && result.enemyLevel() >= teamLevel) {
            trainingWins.remove(result.stage());
            trainingEnemyLevels.remove(result.stage());
            difficult(result.stage(), now);
        }
    }

    public synchronized void saveTraining(Properties properties) {
        // Stored as "wins,level", e.g. "3,12"; keys already present for other stages are left in
        // place.
        trainingWins.forEach((stage, wins) -> properties.setProperty("progression.encounters." + stage,
                wins + "," + trainingEnemyLevels.getOrDefault(stage, 0)));
    }

    public synchronized void loadTraining(Properties properties) {
        trainingWins.clear(); trainingEnemyLevels.clear();
        String prefix = "progression.encounters.";
        for (String key : properties.stringPropertyNames()) {
            if (!key.startsWith(prefix) || !key.substring(prefix.length()).matches("wstag[0-9]+")) continue;
            try {
                // A value without a comma or with non-numbers throws and is skipped; e.g. "5,12"
                // loads as 3 wins at level 12, while "0,12" is dropped.
                String[] parts = properties.getProperty(key).split(",");
                int wins = Integer.parseInt(parts[0]), level = Integer.parseInt(parts[1]);
                if (wins > 0 && level > 0 && level <= 100) { trainingWins.put(key.substring(prefix.length()), Math.min(3, wins)); trainingEnemyLevels.put(key.substring(prefix.length()), level); }
            } catch (RuntimeException ignored) {}
        }
    }

    public synchronized String trainingPlan(int teamLevel, long now) {
        return "Training plan: " + choose(teamLevel, now).name()
                + " \u00b7 adjusts after three wins against enemies well below the team";
    }

    public synchronized int requiredQuestLevel(QuestJournal.Snapshot quest, int teamLevel) {
        return Math.max(questGate(quest, teamLevel),
                quest == null ? 0 : questMinimums.getOrDefault(quest.key(), 0));
    }

    /// Raises the remembered minimum level for the quest to at least two above
    /// the team, capped at 100.
    public synchronized int failedQuest(QuestJournal.Snapshot quest, int teamLevel, int requestedLevel) {
        if (quest == null) return 0;
        // E.g. team 8 asking for 9 proposes 10; a stored 12 is kept and returned.
        int proposed = Math.min(100, Math.max(teamLevel + 2, requestedLevel));
        questMinimums.merge(quest.key(), proposed, Math::max);
        return questMinimums.get(quest.key());
    }
    public synchronized void clearQuestMinimums() { questMinimums.clear(); }

    public synchronized void saveQuestMinimums(Properties properties) {
        // Colons become dots because loading reads only keys of digits, a dot and digits, turning
        // the dot back into a colon.
        questMinimums.forEach((quest, level) -> properties.setProperty(
            "progression.questMinimum." + quest.replace(':', '.'), level.toString()));
    }

    public synchronized void loadQuestMinimums(Properties properties) {
        questMinimums.clear();
        String prefix = "progression.questMinimum.";
        for (String key : properties.stringPropertyNames()) {
            if (!key.startsWith(prefix) || !key.substring(prefix.length()).matches("[0-9]+\\.[0-9]+")) continue;
            try {
                // Values are clamped to 1..100; non-numeric ones are skipped.
                questMinimums.put(key.substring(prefix.length()).replace('.', ':'),
                    Math.max(1, Math.min(100, Integer.parseInt(properties.getProperty(key)))));
            } catch (NumberFormatException ignored) {}
        }
    }

    public Settings settings() { return settings; }
    public void settings(Settings value) { settings = value; }
    public List<Zone> zones() { return zones; }
    /**
     * List.copyOf keeps later changes to the caller's list out of choose.
     */
    public void zones(List<Zone> value) { zones = List.copyOf(value); }
    /**
     * now must use the same unit as in choose, since the rest length is added to it as is.
     */
    public synchronized void difficult(String stage, long now) { restUntil.put(stage, now + 600_000_000_000L); }

    public synchronized Zone choose(int teamLevel, long now) {
        List<Zone> ordered = zones.stream().filter(zone -> zone.minimum > 0).sorted(Comparator.comparingInt(Zone::minimum)).toList();
        // Without a qualifying zone the first listed one is used, so at least one zone is needed.
        Zone selected = ordered.stream()
            .filter(zone -> zone.minimum <= teamLevel && now >= restUntil.getOrDefault(zone.stage, 0L))
            .max(Comparator.comparingInt(Zone::minimum))
            .orElse(zones.get(0));
        // A fallback absent from ordered gets index -1 and is not promoted.
        int index = ordered.indexOf(selected);
        while (index >= 0 && index + 1 < ordered.size()) {
            Zone candidate = ordered.get(index + 1);
            int trainingLevel = trainingEnemyLevels.getOrDefault(selected.stage, 0);
            // Promotion needs three wins here, a strongest beaten enemy of 1 to teamLevel - 3, a
            // next minimum of at most teamLevel + 6 and the next zone not resting; e.g. team 8
            // selects Protocol Forest (7), and three wins there against enemies up to level 5 move
            // on to Divermon's Lake (10), where having no wins stops the loop.
            if (trainingWins.getOrDefault(selected.stage, 0) < 3 || trainingLevel < 1 || trainingLevel > teamLevel - 3
                    || candidate.minimum > teamLevel + 6 || now < restUntil.getOrDefault(candidate.stage, 0L)) break;
            selected = candidate; index++;
        }
        return selected;
    }

    /// Past step 2 of chapter 1 the team needs at least level 10; otherwise the
    /// team level is enough.
    public static int questGate(QuestJournal.Snapshot quest, int teamLevel) {
        if (quest == null) return teamLevel;
        if (quest.chapter() == 1) return quest.step() <= 2 ? teamLevel : Math.max(teamLevel, 10);
        return teamLevel;
    }
}
