/*
 * Keeps a by-name record of the player's three partners and steers which one leads while walking.
 * The team is learned from a roster request to the bridge when that works. Otherwise it is learned
 * by switching the lead repeatedly and recording each lead that appears, and battle rosters and
 * walking frames also refresh it through observe. Once the team is complete, tick moves the lead
 * toward the weakest usable partner or a quest travel lead, one confirmed bridge switch at a time.
 * Static helpers apply the health and DS thresholds to any partner list, and instance methods
 * share state under this object's monitor.
 */
package dw3;

import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

public final class PartyTraining {
    public record Member(ClientBridge.Partner partner, long seen) { }

    private final ClientBridge bridge;
    private final Consumer<String> log;
    /**
     * Insertion-ordered, and put on an existing name keeps its place, so ties in weakest resolve
     * to the partner recorded first.
     */
    private final LinkedHashMap<String, Member> members = new LinkedHashMap<>();
    private boolean enabled = true;
    private boolean complete, scanning;
    /**
     * origin is the lead when a scan began. switchedFrom is the lead at the last sent switch and
     * is non-empty while that switch awaits confirmation. target is the lead being sought.
     */
    private String origin = "", switchedFrom = "", target = "";
    private long switchSentAt, lastCheck;
    private int attempts;
    private boolean triedRoster;
    /**
     * Time of the pending roster request; 0 means none is pending.
     */
    private long rosterRequestedAt;
    private boolean recoverDs;
    private int dsThreshold;
    /**
     * rosterAt of the last battle roster copied into members, so the same roster is taken only
     * once.
     */
    private long battleRosterAt;
    private String lastWorldLead = "";

    public PartyTraining(ClientBridge bridge, Consumer<String> log) {
        this.bridge = bridge;
        this.log = log;
    }

    public synchronized void enabled(boolean value) {
        enabled = value;
        if (!value) scanning = false;
        // complete is kept, so re-enabling resumes training without a new scan.
        if (!value) target = switchedFrom = "";
    }

    public synchronized boolean enabled() {
        return enabled;
    }

    public synchronized List<ClientBridge.Partner> partners() {
        return members.values().stream().map(Member::partner).toList();
    }

    public synchronized boolean complete() {
        return complete;
    }

    public synchronized void afterInn() {
        // Each member keeps its health but gets DS -1 with maximum 0. usable treats that as no DS
        // limit, and it lets the next roster's DS values replace them in tick.
        members.replaceAll((name, member) -> new Member(new ClientBridge.Partner(
                member.partner.slot(), member.partner.name(), member.partner.level(),
                member.partner.hp(), member.partner.maxHp(), -1, 0), member.seen));
        rescan();
    }

    public synchronized boolean recovered(int healthPercent, boolean requireDs, int dsPercent) {
        // Long products keep the DS test from overflowing int; for example, ds 30, maxDs 120 and a
        // 25 percent threshold give 3000 >= 3000 and pass.
        return complete && !members.isEmpty() && members.values().stream().allMatch(member ->
                member.partner.hp() > 0
                        && member.partner.health() * 100 >= healthPercent
                        && (!requireDs || member.partner.maxDs() <= 0
                        || (long) member.partner.ds() * 100 >= (long) member.partner.maxDs() * dsPercent));
    }

    public synchronized void rescan() {
        // Members stay; only the scan and roster-request state is reset, so tick asks for the
        // roster again.
        complete = scanning = triedRoster = false;
        rosterRequestedAt = 0;
        origin = switchedFrom = target = "";
        attempts = 0;
    }

    public synchronized void observe(ClientBridge.Frame frame) {
        // A ready battle team of three whose roster is newer than the last one used overwrites
        // those members and completes the team.
        if (frame.battle() && frame.ready() && bridge.battleTeamReady() && bridge.roster().size() == 3
                && bridge.rosterAt() > battleRosterAt) {
            battleRosterAt = bridge.rosterAt();
            for (ClientBridge.Partner partner : bridge.roster()) {
                members.put(partner.name(), new Member(partner, System.nanoTime()));
            }
            complete = true;
        }
        if (!frame.ready() || frame.party().isEmpty()) return;
        ClientBridge.Partner lead = frame.party().get(0);
        // Placeholder, blank or unlevelled leads are ignored as readings.
        if (lead.level() < 1 || lead.name().equals("Active partner") || lead.name().isBlank()) return;
        if (!frame.battle() && frame.walkingReady()) {
            // Any change of the walking lead, including one this class requested, clears complete
            // and rearms the roster request for the next tick.
            if (!lastWorldLead.isEmpty() && !lastWorldLead.equals(lead.name())) {
                complete = false;
                triedRoster = false;
                rosterRequestedAt = 0;
            }
            lastWorldLead = lead.name();
        }

        Member known = members.get(lead.name());
        // A reading below the stored level is treated as stale and dropped.
        if (known != null && lead.level() < known.partner.level()) {
            return;
        }

        members.put(lead.name(), new Member(lead, System.nanoTime()));
    }

    public synchronized int weakestLevel() {
        return members.values().stream().mapToInt(member -> member.partner.level())
                .filter(level -> level > 0).min().orElse(0);
    }

    public synchronized int strongestLevel() {
        return members.values().stream().mapToInt(member -> member.partner.level()).max().orElse(0);
    }

    public synchronized boolean questReady(
            QuestJournal.Snapshot journal,
            int healthPercent,
            boolean requireDs,
            int dsPercent
    ) {
        return complete && questReady(partners(), journal, healthPercent, requireDs, dsPercent);
    }

    public static boolean questReady(
            List<ClientBridge.Partner> partners,
            QuestJournal.Snapshot journal,
            int healthPercent,
            boolean requireDs,
            int dsPercent
    ) {
        // Before chapter 1 step 3, three known partners are enough; from then on each must also be
        // usable.
        boolean fountainTestReady = journal != null && journal.chapter() == 1 && journal.step() >= 3;
        return partners.size() == 3
                && (!fountainTestReady
                || partners.stream().allMatch(partner ->
                usable(partner, healthPercent, requireDs, dsPercent)));
    }

    public synchronized void recoverySettings(boolean requireDs, int dsPercent) {
        recoverDs = requireDs;
        dsThreshold = dsPercent;
    }

    public static boolean usable(ClientBridge.Partner partner, int minimumHealth,
            boolean requireDs, int minimumDs) {
        return partner.hp() > 0 && partner.health() * 100 >= minimumHealth
                && (!requireDs || partner.maxDs() <= 0
                || (long) partner.ds() * 100 >= (long) partner.maxDs() * minimumDs);
    }

    public static boolean allNeedRecovery(List<ClientBridge.Partner> partners, int minimum,
            boolean requireDs, int minimumDs) {
        // An empty list returns false, so an unknown team never reports that all need recovery.
        return !partners.isEmpty() && partners.stream().noneMatch(partner ->
                usable(partner, minimum, requireDs, minimumDs));
    }

    public synchronized String strongest(int minimum) {
        return partners().stream()
                .filter(partner -> usable(partner, minimum, recoverDs, dsThreshold))
                .max(Comparator.comparingInt(ClientBridge.Partner::level))
                .map(ClientBridge.Partner::name).orElse("");
    }

    public synchronized boolean needsHealing(int minimum, boolean requireDs, int minimumDs) {
        return complete && allNeedRecovery(partners(), minimum, requireDs, minimumDs);
    }

    public synchronized String usablePartner(String fallback, int minimum) {
        return weakest(partners(), fallback, minimum, recoverDs, dsThreshold);
    }

    public static String survivor(List<ClientBridge.Partner> partners, String fallback) {
        // The fallback wins whenever it is alive. Otherwise the living partner with the highest
        // health is chosen, and the fallback again if none is alive.
        if (partners.stream().anyMatch(partner -> partner.name().equals(fallback)
                && partner.hp() > 0)) return fallback;
        return partners.stream().filter(partner -> partner.hp() > 0)
                .max(Comparator.comparingDouble(ClientBridge.Partner::health))
                .map(ClientBridge.Partner::name).orElse(fallback);
    }

    public synchronized String survivor(String fallback) {
        return survivor(partners(), fallback);
    }

    public synchronized String recoveryTarget(int minimum, boolean requireDs, int minimumDs) {
        return partners().stream()
                .filter(partner -> partner.hp() > 0
                        && (partner.health() * 100 < minimum
                        || (requireDs && partner.maxDs() > 0
                        && (long) partner.ds() * 100 < (long) partner.maxDs() * minimumDs)))
                .min(Comparator.comparingDouble(ClientBridge.Partner::health))
                .map(ClientBridge.Partner::name).orElse("");
    }

    public static String weakest(List<ClientBridge.Partner> partners, String current, int minimum) {
        return weakest(partners, current, minimum, false, 0);
    }

    public static String weakest(List<ClientBridge.Partner> partners, String current, int minimum,
            boolean requireDs, int minimumDs) {
        List<ClientBridge.Partner> eligible = partners.stream()
                .filter(partner -> partner.level() > 0
                        && usable(partner, minimum, requireDs, minimumDs)).toList();
        int weakest = eligible.stream().mapToInt(ClientBridge.Partner::level).min().orElse(0);
        // Keeping the current lead when it ties for lowest avoids needless switches: with levels A
        // 12, B 10 and C 10, current C stays and current A gives B. With no eligible partner,
        // weakest is 0 and current is returned.
        if (eligible.stream().anyMatch(partner -> partner.name().equals(current)
                && partner.level() == weakest)) return current;
        return eligible.stream().filter(partner -> partner.level() == weakest)
                .map(ClientBridge.Partner::name).findFirst().orElse(current);
    }

    public synchronized boolean tick(ClientBridge.Frame frame, long now, int healAt) {
        return tick(frame, now, healAt, "");
    }

    /**
     * Returns true while a roster request or lead switch is being issued or awaited, and false
     * when nothing is pending.
     */
    public synchronized boolean tick(ClientBridge.Frame frame, long now, int healAt, String questTravelLead) {
        observe(frame);
        if (!enabled || frame.battle() || !frame.walkingReady() || frame.party().isEmpty()) {
            return false;
        }
        ClientBridge.Partner lead = frame.party().get(0);
        if (lead.level() < 1 || lead.name().equals("Active partner")) return false;
        // The roster request is tried once until rescan or a lead change rearms it; if the bridge
        // refuses it, tick falls through to a lead-switch scan.
        if (!complete && !scanning && !triedRoster) {
            triedRoster = true;
            if (bridge.scanTeam()) {
                rosterRequestedAt = now;
                return true;
            }
        }
        if (rosterRequestedAt != 0) {
            if (bridge.rosterAt() >= rosterRequestedAt) {
                // Only a full three-partner roster prunes members no longer on the team; a smaller
                // one just updates members and still completes the team.
                if (bridge.roster().size() == 3) {
                    Set<String> current = new HashSet<>();
                    for (ClientBridge.Partner partner : bridge.roster()) current.add(partner.name());
                    members.keySet().retainAll(current);
                }
                for (ClientBridge.Partner partner : bridge.roster()) {
                    Member previous = members.get(partner.name());
                    int ds = partner.ds();
                    int maxDs = partner.maxDs();
                    // Stored DS values take precedence over the roster's while the stored maximum
                    // is positive, which afterInn resets to 0.
                    if (previous != null && previous.partner.maxDs() > 0) {
                        ds = previous.partner.ds();
                        maxDs = previous.partner.maxDs();
                    }
                    members.put(partner.name(), new Member(new ClientBridge.Partner(
                            partner.slot(), partner.name(), partner.level(), partner.hp(), partner.maxHp(),
                            ds, maxDs), now));
                }
                bridge.mergePartyStats(partners());
                rosterRequestedAt = 0;
                complete = true;
                log.accept("Full team read · " + members.size() + " partners, including fainted partners");
            } else {
                // Waits while the bridge reports scanning or for up to 2,000,000,000. After that
                // the request is dropped and, with complete still false, a lead-switch scan
                // starts.
                if (bridge.teamScanning() || now - rosterRequestedAt < 2_000_000_000L) return true;
                rosterRequestedAt = 0;
            }
        }
        // When every partner needs healing, lead changes stop unless a quest travel lead is set.
        if (complete && needsHealing(healAt, recoverDs, dsThreshold)
                && questTravelLead.isEmpty()) return false;
        if (!switchedFrom.isEmpty()) {
            bridge.release();
            // A switch counts as confirmed once the lead name differs and more than 550,000,000
            // has passed since sending.
            if (!lead.name().equals(switchedFrom) && now - switchSentAt > 550_000_000L) {
                switchedFrom = "";
                attempts++;
                log.accept("Lead confirmed: " + lead.name() + " · level " + lead.level());
                // A scan ends when the lead cycles back to origin or after three confirmed
                // switches; for a team A, B, C started on A, the switches to B, C and A finish it.
                if (scanning && (lead.name().equals(origin) || attempts >= 3)) {
                    complete = true;
                    scanning = false;
                    attempts = 0;
                    log.accept("Team scanned · " + members.size() + " partners");
                }
                if (!scanning && lead.name().equals(target)) {
                    target = "";
                    attempts = 0;
                    lastCheck = now;
                    return true;
                }
            } else if (now - switchSentAt > 3_000_000_000L) {
                // With only one member ever recorded, an unconfirmed switch ends the scan without
                // the warning below.
                if (scanning && members.size() == 1) {
                    complete = true;
                    scanning = false;
                    switchedFrom = "";
                    lastCheck = now;
                    return false;
                }
                log.accept("Partner switch was not confirmed; keeping the current lead");
                switchedFrom = target = "";
                scanning = false;
                complete = true;
                lastCheck = now;
                return false;
            } else {
                return true;
            }
        }
        if (!complete && !scanning) {
            scanning = true;
            origin = lead.name();
            attempts = 0;
            log.accept("Reading team levels through the game's lead selector");
        }
        if (scanning) {
            send(lead.name(), now);
            return true;
        }
        // Within 2,000,000,000 of the last check nothing happens, unless a quest travel lead is
        // set and is not yet leading.
        if (now - lastCheck < 2_000_000_000L
                && (questTravelLead.isEmpty() || questTravelLead.equals(lead.name()))) return false;
        if (target.isEmpty()) {
            target = questTravelLead.isEmpty()
                    ? weakest(partners(), lead.name(), healAt, recoverDs, dsThreshold)
                    : questTravelLead;
        }
        if (target.equals(lead.name())) {
            target = "";
            lastCheck = now;
            return false;
        }
        // send names no partner, so reaching target can take several confirmed switches; attempts
        // counts them, and past six the try ends.
        if (attempts > 6) {
            target = "";
            attempts = 0;
            lastCheck = now;
            return false;
        }
        log.accept((questTravelLead.isEmpty()
                ? "Training weaker partner: " : "Quest travel lead: ") + target);
        send(lead.name(), now);
        return true;
    }

    private void send(String lead, long now) {
        bridge.release();
        // Nothing is recorded when the bridge refuses the switch, so a later tick tries again.
        if (bridge.switchLead()) {
            switchedFrom = lead;
            switchSentAt = now;
        }
    }
}
