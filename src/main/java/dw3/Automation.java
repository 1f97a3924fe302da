/*
 * Drives a game client through ClientBridge so that it trains, travels, follows quests and
 * recovers at an inn without manual input. The bridge calls tick for each frame. tick first runs
 * observe, which tracks battle results, defeats, floor changes and stage changes, and records each
 * new stage change as a learned Exit. tick then picks the work for the current Mode: battle
 * actions, inn recovery, quest steps, plain travel or the training patrol. Every movement goes
 * through navigate, which plans grid paths with Planner, crosses stages by a breadth-first search
 * over learned exits, and falls back to climbs, two-exit passages and backing away when
 * MovementWatch reports no progress. Public start methods enqueue their work on the bridge behind
 * a generation counter, so a later start or stop cancels a request still pending; per-route state
 * is cleared by reset whenever the mode or stage changes.
 */
package dw3;

import java.awt.Point;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;

public final class Automation {
    /**
     * healBelow and recoverTo are percentages compared with each partner's health() times 100, and
     * dsBelow and dsTo are percentages of maxDs. minutes of 0 or less turns off both session time
     * checks in tick. radius is the patrol radius in map pixels and is replaced by a whole-map
     * radius when wholeMap is set.
     */
    public record Settings(int healBelow, int recoverTo, int radius, int minutes, boolean items,
                           boolean ds, int dsBelow, int dsTo, boolean resume, boolean innTravel,
                           boolean digivolve, boolean wholeMap) {
        /**
         * The shorter constructors chain down to the canonical one, each filling one trailing flag
         * with true: this one sets wholeMap, the ten-argument form sets digivolve, and the
         * nine-argument form sets innTravel.
         */
        public Settings(int healBelow, int recoverTo, int radius, int minutes, boolean items,
                        boolean ds, int dsBelow, int dsTo, boolean resume, boolean innTravel,
                        boolean digivolve)
        { this(healBelow, recoverTo, radius, minutes, items, ds, dsBelow, dsTo,
                resume, innTravel, digivolve, true); }

        public Settings(int healBelow, int recoverTo, int radius, int minutes, boolean items,
                        boolean ds, int dsBelow, int dsTo, boolean resume, boolean innTravel)
        { this(healBelow, recoverTo, radius, minutes, items, ds, dsBelow, dsTo,
                resume, innTravel, true); }

        public Settings(int healBelow, int recoverTo, int radius, int minutes, boolean items,
                        boolean ds, int dsBelow, int dsTo, boolean resume)
        { this(healBelow, recoverTo, radius, minutes, items, ds, dsBelow, dsTo,
                resume, true); }
    }

    /**
     * facing is a direction index; it is passed to bridge.face and, for the previous frame,
     * reduced with floorMod over Walking.DIRECTIONS.
     */
    public record Place(String stage, String label, int x, int y, int facing) {
        public static Place here(ClientBridge.Frame frame) {
            return new Place(frame.stage(), frame.label(), frame.x(), frame.y(), frame.facing());
        }
        @Override public String toString() { return label + " · " + x + ", " + y; }
    }

    /**
     * from is taken from the last frame on the old stage and to from the first frame on the new
     * stage. dx and dy are unit steps (-1, 0 or 1) that bridge.enterExit receives to walk through
     * the exit again. Record equality lets navigate tell whether it is still pushing into the same
     * exit.
     */
    public record Exit(Place from, Place to, int dx, int dy) {}

    private enum Mode { STOPPED, TRAVEL, TRAIN, RECOVER, QUEST }

    private final ClientBridge bridge;
    private final java.util.function.Consumer<String> status;
    private final java.util.function.Consumer<String> log;
    /**
     * Each start method and stop increments this counter; a queued job that finds a different
     * value on the counter does nothing.
     */
    private final java.util.concurrent.atomic.AtomicLong generation = new java.util.concurrent.atomic.AtomicLong();
    /**
     * Guarded by synchronizing on the list itself; readers outside firstExit work on the copy
     * returned by exits().
     */
    private final List<Exit> exits = new ArrayList<>();
    private final TrainingPatrol patrol = new TrainingPatrol();
    private final Progression progression = new Progression();
    private final PartyTraining party;
    private final InnVisit innVisit = new InnVisit();
    /**
     * The payment lock lives in a properties file under the directory given by the
     * dw3.companion.home system property, or companion-data when that property is unset.
     */
    private final InnGuard innGuard = new InnGuard(java.nio.file.Path.of(
            System.getProperty("dw3.companion.home", "companion-data"))
            .resolve("inn-payment.properties"));
    /**
     * The journal snapshot being followed in QUEST mode; its key tells followQuest when the game
     * has moved to another step.
     */
    private QuestJournal.Snapshot quest;
    private Place questSpot;
    /**
     * Key of a quest that failed or could not be routed; tick skips it until questRetry, which is
     * set five minutes ahead.
     */
    private String blockedQuest = "";
    /**
     * questStarted bounds a quest at ten minutes. questArrived, once it is non-zero, bounds the
     * time at the destination at two minutes.
     */
    private long questStarted;
    private long questArrived;
    private long questRetry;
    private long lastQuestInteraction;
    /**
     * Set once the player has reached questSpot and faced it; after that, followQuest only
     * interacts.
     */
    private boolean questFacing;
    /**
     * Highest enemy level seen in battles on the quest stage; progression.failedQuest uses it to
     * raise the required level.
     */
    private int questEnemyLevel;
    /**
     * The climb or drop that the planner chose when no walkable path exists; climbing turns true
     * once the entry push has started, and climbStarted times out that push after 20 seconds.
     */
    private Atlas.Climb climb;
    private boolean climbing;
    private long climbStarted;
    private final ObservedWalls observedWalls = new ObservedWalls();
    private boolean healerDialogueSeen;
    /**
     * Makes the inn VERIFY step call party.afterInn only once per visit before checking the party.
     */
    private boolean recoveryRescan;
    private String recoveryLead = "";
    /**
     * Cached choice of exit off the current stage; selectedFor holds the target stage it was
     * chosen for, so a new target stage forces a new choice.
     */
    private Exit selectedExit;
    private String selectedFor = "";
    /**
     * The exit currently being pushed into; exitEntered starts its 8-second timeout and is
     * refreshed during battles so that fighting does not count against it.
     */
    private Exit enteringExit;
    private long exitEntered;
    /**
     * 0 means no detour. 1 means walking to the tower balcony exit. 2 means that exit was reached
     * and the balcony on the quest stage is the next target.
     */
    private int questDetour;
    /**
     * Two exits queued by findPassage: leave this stage by the first and come back by the second,
     * so that an unreachable part of the stage can be reached.
     */
    private final Deque<Exit> passage = new ArrayDeque<>();
    private final MovementWatch movement = new MovementWatch();
    private final Steering steering = new Steering();
    /**
     * Point to retreat to after getting stuck; navigate steers only toward it until backoffStage
     * changes, backoffUntil passes, or the player is within 7 pixels.
     */
    private Point backoff;
    /**
     * Where the current run of stalls began; stalled is reset only after the player has moved more
     * than 64 pixels from it.
     */
    private Point blockedAt;
    private String backoffStage = "";
    private long backoffUntil;
    private volatile Mode mode = Mode.STOPPED;
    /**
     * Default settings use the ten-argument constructor, so digivolve and wholeMap start as true.
     */
    private volatile Settings settings = new Settings(35, 90, 360, 60, true, false, 15, 70, true, true);
    private volatile Place training;
    private volatile Place healer;
    // Stage chosen with startTrainingHere; automatic zone and quest selection is skipped while on it.
    private String localTrainingStage = "";
    private Place destination;
    /**
     * Target for which path was planned; a different target forces navigate to replan.
     */
    private Place walkingTo;
    /**
     * Frame from the previous tick; observe compares it with the new frame to detect battle ends,
     * stage changes and floor changes.
     */
    private ClientBridge.Frame previous;
    private long lastPositionSample;
    private long lastMovement;
    /**
     * Time of the last battle command, used to space commands at least 650 ms apart.
     */
    private long lastBattle;
    /**
     * Besides inn timing, this also spaces exit-entry pushes 900 ms apart and starts the 12-second
     * party check after the inn rescan.
     */
    private long lastHeal;
    private long started;
    /**
     * Zero until the healer spot is reached; after that, heal works through the inn dialogue
     * rather than walking.
     */
    private long atHealer;
    /**
     * recoveredDefeat, trainingResultSeen and returnedDefeatResult hold the last defeat time or
     * result sequence already handled, so each event acts only once.
     */
    private long recoveredDefeat;
    private long trainingResultSeen;
    private long returnedDefeatResult;
    /**
     * Count of stuck detections since blockedAt was set; eight of them end the route attempt.
     */
    private int stalled;
    private int itemRetries;
    private int healthBefore;
    private boolean itemPending;
    private boolean healerFacing;
    private boolean forcedRecovery;

    /**
     * Position sampled about every 180 ms; observe uses the difference from it to infer which way
     * the player walked through an exit.
     */
    private Point lastPosition;
    /**
     * Planned grid route toward walkingTo; planned holds the planning time, and navigate replans
     * after two seconds.
     */
    private List<Point> path = List.of();
    private int pathIndex;
    private long planned;
    private volatile String message = "Stopped";
    private Point previousMotion;

    public Automation(ClientBridge bridge, java.util.function.Consumer<String> status,
                      java.util.function.Consumer<String> log) {
        this.bridge = bridge;
        this.status = status;
        this.log = log;
        this.party = new PartyTraining(bridge, log);
        // tick runs for every frame the bridge delivers, including while stopped, so that
        // observation continues.
        bridge.onTick(this::tick);
        bridge.onBattleAction(action -> say("Battle · " + action));
    }

    public Progression progression() { return progression; }
    public PartyTraining party() { return party; }
    public void rescanParty() { party.rescan(); }
    public boolean running() { return mode != Mode.STOPPED; }
    public String message() { return message; }
    public void settings(Settings settings) { this.settings = settings; }
    public void training(Place place) { training = place; }
    public void healer(Place place) { healer = place; }
    public Place training() { return training; }
    public Place healer() { return healer; }
    /**
     * Returns an immutable copy so that callers can loop over it while tick adds exits.
     */
    public List<Exit> exits() { synchronized (exits) { return List.copyOf(exits); } }
    /**
     * Replaces all exits learned so far; the start methods call this with the atlas exits when
     * automatic data is ready.
     */
    public void exits(List<Exit> learned) { synchronized (exits) { exits.clear(); exits.addAll(learned); } }

    /**
     * Incrementing the generation voids queued start jobs before the input is released and any inn
     * or recovery flow is cancelled.
     */
    public void stop(String reason) {
        generation.incrementAndGet();
        mode = Mode.STOPPED;
        bridge.active(false);
        bridge.cancelRecovery();
        bridge.endInn();
        bridge.release();
        say(reason);
    }

    public void startTraining() { startTraining(false); }

    /** Begins training at the player's current position and keeps that stage as a local training stage. */
    public void startTrainingHere() { startTraining(true); }

    /**
     * With fromPlayer, the current position always becomes the training spot and its stage is kept
     * local, which skips automatic zone and quest switching there. Otherwise an existing training
     * spot is kept and only a missing one is set from the current position.
     */
    private void startTraining(boolean fromPlayer) {
        long current = generation.incrementAndGet();
        bridge.enqueue(() -> {
            // A newer start or a stop has happened since this job was queued.
            if (current != generation.get()) return;
            ClientBridge.Frame frame = bridge.latest();
            if (!valid(frame)) return;
            if (fromPlayer || training == null) training = Place.here(frame);
            localTrainingStage = fromPlayer ? frame.stage() : "";
            if (bridge.automaticReady()) {
                // The healer and the exit list come from the atlas only when automatic data is
                // ready; otherwise the earlier values stay.
                healer = bridge.nearestHealer(frame);
                exits(bridge.atlas().exits());
            }
            bridge.active(true);
            forcedRecovery = false;
            mode = Mode.TRAIN;
            destination = training;
            party.rescan();
            // reset runs after the mode is set and before started is stamped, so the session timer
            // begins with a clean route.
            reset();
            started = System.nanoTime();
            say("Travelling to training spot");
        });
    }

    /**
     * Leaves the training spot unchanged; tick stops automation as soon as navigate reports
     * arrival in TRAVEL mode.
     */
    public void travel(Place place) {
        long current = generation.incrementAndGet();
        bridge.enqueue(() -> {
            if (current != generation.get()) return;
            if (!valid(bridge.latest())) return;
            if (bridge.automaticReady()) exits(bridge.atlas().exits());
            bridge.active(true);
            forcedRecovery = false;
            mode = Mode.TRAVEL;
            destination = place;
            reset();
            started = System.nanoTime();
            say("Travelling to " + place.label());
        });
    }

    public void recoverNow() {
        long current = generation.incrementAndGet();
        bridge.enqueue(() -> {
            if (current != generation.get()) return;
            if (!valid(bridge.latest())) return;
            if (bridge.automaticReady()) {
                healer = bridge.nearestHealer(bridge.latest());
                exits(bridge.atlas().exits());
            }
            bridge.active(true);
            // forcedRecovery makes heal go to the inn even when partners are still healthy, and
            // keeps tick from cancelling recovery when inn travel is off.
            forcedRecovery = true;
            mode = Mode.RECOVER;
            reset();
            started = System.nanoTime();
            say("Healing requested");
        });
    }

    /**
     * An empty party means the client is not in the world; stop also voids any queued request.
     */
    private boolean valid(ClientBridge.Frame frame) {
        if (frame == null || frame.party().isEmpty()) {
            stop("Log in and enter the world first");
            return false;
        }
        return true;
    }

    /**
     * Clears only per-route and per-visit state; mode, destination, training and quest fields are
     * left to the caller. lastMovement is set to now so that a fresh route does not look stalled
     * at once.
     */
    private void reset() {
        path = List.of();
        walkingTo = null;
        selectedExit = null;
        enteringExit = null;
        passage.clear();
        climb = null;
        climbing = false;
        backoff = null;
        blockedAt = null;
        movement.reset();
        steering.reset();
        itemPending = false;
        itemRetries = 0;
        stalled = 0;
        lastPosition = null;
        previousMotion = null;
        atHealer = 0;
        innVisit.reset();
        healerFacing = false;
        healerDialogueSeen = false;
        recoveryRescan = false;
        lastHeal = 0;
        lastMovement = System.nanoTime();
    }

    /**
     * Only a changed message reaches the status and log consumers, so repeated per-tick messages
     * are not flooded.
     */
    private void say(String value) {
        if (!value.equals(message)) {
            message = value;
            status.accept(value);
            log.accept(value);
        }
    }

    private void tick(ClientBridge.Frame frame) {
        long now = System.nanoTime();
        // Observation runs before the STOPPED check, so result sequences, exits and floor changes
        // stay current while automation is idle.
        observe(frame, now);
        party.observe(frame);
        innGuard.observe(frame.stage(), frame.battle());
        if (mode == Mode.STOPPED) return;
        try {
        // One read of the volatile field gives a consistent Settings for the whole tick, even if
        // the UI replaces it meanwhile.
        var settings = this.settings;
        party.recoverySettings(settings.ds, settings.dsBelow);
        // Automatic recovery is cancelled when inn travel has been turned off; a recovery
        // requested through recoverNow is kept.
        if (mode == Mode.RECOVER && !forcedRecovery && !settings.innTravel()) {
            if (bridge.ui().kind() == GameUi.Kind.INN_OFFER) bridge.cancelDialogue();
            bridge.endInn();
            reset();
            mode = Mode.TRAIN;
            destination = training;
            say("Inn travel disabled · continuing training");
            return;
        }
        // The dw3.stopAt system property gives an absolute stop time in epoch milliseconds; with
        // no property, Long.MAX_VALUE never triggers.
        if (settings.minutes() > 0 && System.currentTimeMillis()
                >= Long.getLong("dw3.stopAt", Long.MAX_VALUE)) {
            stop("24-hour session complete");
            return;
        }
        // Minutes are converted to nanoseconds, for example 60 minutes gives 3,600,000,000,000 ns
        // since started.
        if (settings.minutes() > 0 && now - started > settings.minutes() * 60_000_000_000L) { stop("Session time reached"); return; }
        if (frame.party().isEmpty()) { stop("Party status is unavailable"); return; }

        // True when no party member is usable under the heal and DS thresholds; it allows a
        // reserve partner to be swapped in during battle.
        boolean knockedOut = frame.party().stream().allMatch(p -> !PartyTraining.usable(
                p, settings.healBelow(), settings.ds(), settings.dsBelow()));
        // party.complete() guards against acting on a partial scan.
        boolean mustHeal = party.complete()
                && party.needsHealing(settings.healBelow(), settings.ds(), settings.dsBelow());
        // After switching to RECOVER the tick goes on, so a battle in progress is fought in
        // recovery mode and otherwise heal starts on this same tick.
        if (settings.innTravel() && mustHeal
                && (mode == Mode.TRAIN || mode == Mode.QUEST)) {
            if (bridge.automaticReady()) healer = bridge.nearestHealer(frame);
            mode = Mode.RECOVER;
            reset();
            say("All partners need recovery · returning to the inn");
        }

        if (frame.battle()) {
            if (mode == Mode.QUEST && quest != null && frame.stage().equals(quest.stage())) {
                questEnemyLevel = Math.max(questEnemyLevel, bridge.enemyLevel());
            }
            bridge.release();
            movement.reset();
            steering.reset();
            lastMovement = now;
            // A battle interrupts a climb entry, so the climb is dropped and planned again from
            // the position after the battle.
            if (climbing) { climb = null; climbing = false; path = List.of(); walkingTo = null;
                log.accept("Rechecking the ladder route after battle"); }
            if (enteringExit != null) exitEntered = now;
            // Commands are sent only when the client reports a ready turn or a dialogue.
            if (!(frame.ready() || frame.dialogue())) { say("Battle · waiting for a recognized turn"); return; }
            if (now - lastBattle < 650_000_000L) return;
            lastBattle = now;
            // Swaps only when every partner is unusable, not while recovering, and when the bridge
            // reports a reserve; the swap replaces the normal battle action for this turn.
            if (knockedOut && mode != Mode.RECOVER && bridge.battleHasReserve()) {
                String reserve = party.usablePartner(frame.party().get(0).name(), settings.healBelow());
                if (!reserve.equals(frame.party().get(0).name())) {
                    say(bridge.switchBattlePartner(reserve)); return;
                }
            }
            say("Battle · " + bridge.battleAction(mode == Mode.RECOVER, settings.healBelow(),
                    settings.digivolve(), settings.dsBelow()));
            return;
        }

        if (mode == Mode.RECOVER) {
            heal(frame, now, settings);
            return;
        }

        if (mode == Mode.QUEST) {
            // Unlike the check above, this one does not need a complete party scan, so a quest is
            // abandoned for the inn as soon as healing is needed.
            if (settings.innTravel() && party.needsHealing(settings.healBelow(), settings.ds(),
                    settings.dsBelow())) {
                healer = bridge.nearestHealer(frame);
                mode = Mode.RECOVER;
                reset();
                say("All partners need recovery");
                return;
            }
            followQuest(frame, now);
            return;
        }

        // In TRAIN and TRAVEL, game dialogues are left to the player, and lastMovement is
        // refreshed so that the pause does not count as stuck.
        if (frame.dialogue()) {
            bridge.release();
            say("Paused for a dialogue — close it in the game");
            lastMovement = now;
            return;
        }
        if (!frame.walkingReady()) {
            bridge.release();
            lastMovement = now;
            return;
        }

        if (mode == Mode.TRAIN) {
            party.enabled(true);
            // With inn travel off, healing has to happen on site: the top-up threshold drops to 1
            // and the survivor is preferred as lead.
            boolean siteNeedsHealing = !settings.innTravel()
                    && party.needsHealing(settings.healBelow(), settings.ds(), settings.dsBelow());
            int topUp = siteNeedsHealing ? 1 : settings.healBelow();
            // Lead choice, in order: the survivor when healing on site; no preference when
            // rotation is on; the current lead if usable; otherwise a usable partner.
            String preferred = siteNeedsHealing
                    ? party.survivor(frame.party().get(0).name())
                    : progression.settings().rotate() ? ""
                    : PartyTraining.usable(frame.party().get(0), settings.healBelow(),
                    settings.ds(), settings.dsBelow())
                    ? frame.party().get(0).name()
                    : party.usablePartner(frame.party().get(0).name(), settings.healBelow());
            // True means party management used this tick, for example a switch or an item, so
            // movement waits.
            if (party.tick(frame, now, topUp, preferred)) { lastMovement = now; return; }
            if (settings.innTravel() && party.enabled() && party.needsHealing(
                    settings.healBelow(), settings.ds(), settings.dsBelow())) {
                mode = Mode.RECOVER;
                reset();
                say("All partners need recovery");
                return;
            }
            // Zone choice follows the weakest partner, while quest eligibility below uses the
            // strongest.
            int level = party.enabled() ? party.weakestLevel() : frame.party().get(0).level();
            QuestJournal.Snapshot journal = bridge.quests().latest();
            int questPartyLevel = party.enabled() ? party.strongestLevel() : level;
            // A quest starts only off the local training stage, with a fresh journal, enough party
            // level, a party ready for the quest, and any earlier block expired.
            if (!frame.stage().equals(localTrainingStage)
                    && progression.settings().quests() && journal != null && journal.fresh()
                    && questPartyLevel >= progression.requiredQuestLevel(journal, progression.settings().questLevel())
                    && party.questReady(journal, settings.recoverTo(), settings.ds(), settings.dsTo())
                    && (!journal.key().equals(blockedQuest) || now >= questRetry)) {
                quest = journal;
                questSpot = null;
                questDetour = 0;
                questStarted = now;
                questArrived = 0;
                questEnemyLevel = 0;
                questFacing = false;
                lastQuestInteraction = 0;
                mode = Mode.QUEST;
                reset();
                say("Following " + quest.label());
                return;
            }
            if (progression.settings().areas() && level > 0
                    && !frame.stage().equals(localTrainingStage)) {
                var zone = progression.choose(level, now);
                // The training spot changes only when the chosen zone lies on another stage and
                // the atlas knows a spot there; otherwise the current spot stays.
                if (training == null || !training.stage().equals(zone.stage())) {
                    Place spot = bridge.atlas().trainingSpot(zone.stage());
                    if (spot != null) {
                        training = spot;
                        destination = spot;
                        reset();
                        say("Level " + level + " training · " + zone.name());
                    }
                }
            }
        }

        if (mode == Mode.TRAVEL) {
            // Arrival uses the default 9-pixel tolerance and ends the session.
            if (navigate(frame, destination, now)) stop("Arrived at " + destination.label());
            return;
        }

        int radius = patrolRadius(frame);
        // The patrol is configured only on the training stage, because its grid and centre belong
        // to that stage.
        if (frame.stage().equals(training.stage())) {
            patrol.configure(frame.grid(), new Point(training.x(), training.y()), radius);
            patrol.observe(new Point(frame.x(), frame.y()));
        }
        // The 1.2 factor gives slack around the radius, for example 432 pixels for a 360 radius,
        // before the player is walked back toward the centre.
        if (!frame.stage().equals(training.stage()) || distance(frame, training) > radius * 1.2) {
            say("Travelling to training spot");
            navigate(frame, training, now);
            return;
        }
        // While backing away, navigate handles only the retreat, and no new patrol point is
        // picked.
        if (backoff != null) {
            navigate(frame, destination == null ? training : destination, now);
            return;
        }
        // Pick a new patrol point once the current one is reached or lies on another stage.
        boolean needRoam = destination == null || !destination.stage().equals(training.stage());
        // navigate with the patrol tolerance returns true on arrival, which asks for the next
        // patrol point.
        if (!needRoam) needRoam = navigate(frame, destination, now, TrainingPatrol.ARRIVAL_TOLERANCE);
        // navigate may have stopped automation, for example when no route exists.
        if (mode == Mode.STOPPED) return;
        if (needRoam) {
            // A fresh patrol point needs fresh path and steering state, so that the old route is
            // not followed toward it.
            destination = roam(frame, training, radius);
            if (destination == null) {
                recoverTrainingRoute(frame, now, "No reachable patrol point near the training spot");
                return;
            } else { path = List.of(); walkingTo = null; movement.reset();
                steering.reset(); }
        }
        say("Training · walking for encounters");
        } catch (Throwable failure) {
            // Any failure in a tick ends automation and reports the exception type and message
            // instead of throwing back into the bridge.
            stop("Stopped: " + failure.getClass().getSimpleName() + " · " + failure.getMessage());
        }
    }

    private void observe(ClientBridge.Frame frame, long now) {
        var result = bridge.battleResult();
        // A defeat result counts once, and only after the player is walking again with no dialogue
        // open.
        boolean sawDefeat = result != null
                && result.outcome() == GameUi.Kind.DEFEAT_RESULT
                && result.sequence() > returnedDefeatResult && frame.walkingReady()
                && !frame.dialogue();
        if (sawDefeat) returnedDefeatResult = result.sequence();
        // Each battle result is handled once by its sequence number, whatever the mode.
        if (result != null && result.sequence() > trainingResultSeen) {
            trainingResultSeen = result.sequence();
            if (mode == Mode.QUEST && quest != null && questFacing
                    && result.stage().equals(quest.stage())
                    && result.outcome() == GameUi.Kind.DEFEAT_RESULT) {
                // Records the failure at the higher of the tracked and reported enemy levels; the
                // returned level is the one the team must reach before trying again.
                int level = progression.failedQuest(quest, party.strongestLevel(),
                        Math.max(questEnemyLevel, result.enemyLevel()));
                party.afterInn();
                deferQuest(now, "team defeated; preparing to level " + level);
            } else if (mode == Mode.TRAIN && training != null
                    && result.stage().equals(training.stage())) {
                progression.trainingResult(result, party.weakestLevel(), now);
                if (result.enemyLevel() > 0)
                    log.accept("Training result · " + result.outcome().name().replace("_RESULT", "")
                            .toLowerCase(java.util.Locale.ROOT) + " · enemy Lv " + result.enemyLevel());
            }
        }
        // A whole-team defeat during a quest leaves the player walking on another stage.
        if (mode == Mode.QUEST && quest != null && questArrived != 0 && previous != null
                && previous.battle() && !frame.battle() && frame.walkingReady()
                && !frame.stage().equals(quest.stage()) && bridge.roster().size() == 3
                && bridge.roster().stream().allMatch(partner -> partner.hp() <= 0)) {
            // Catches a defeat that moved the player to another stage without a defeat result: a
            // battle just ended, the roster has three partners and all of them have zero HP.
            int level = progression.failedQuest(quest, party.strongestLevel(), questEnemyLevel);
            party.afterInn();
            deferQuest(now, "team defeated; preparing to level " + level);
        }
        // Either a new defeat result or a newer defeat time from the bridge resets routing;
        // recoveredDefeat then prevents this from repeating.
        if (frame.walkingReady() && !frame.dialogue() && (sawDefeat || bridge.defeatAt() > recoveredDefeat)) {
            recoveredDefeat = bridge.defeatAt();
            party.afterInn();
            path = List.of(); walkingTo = null; climb = null; climbing = false;
            log.accept("Woke after defeat · checking restored team and resuming training");
        }
        // Re-read the party once walking resumes after a battle.
        if (previous != null && previous.battle() && !frame.battle() && frame.walkingReady()
                && party.enabled()) party.rescan();

        if (previous != null && !previous.stage().equals(frame.stage())) {
            // Leaving the local training stage ends its exemption from automatic zone and quest
            // choice.
            if (!frame.stage().equals(localTrainingStage)) localTrainingStage = "";
            // Take the exit direction from recent motion, falling back to the facing.
            int dx = 0;
            // For example, previous at 100,50 and a sampled position of 96,50 give dx 1 and dy 0.
            int dy = 0;
            if (lastPosition != null) {
                dx = Integer.signum(previous.x() - lastPosition.x);
                dy = Integer.signum(previous.y() - lastPosition.y);
            }
            if (dx == 0 && dy == 0) {
                // floorMod maps negative facing values into the table range.
                int[] facingStep = Walking.DIRECTIONS[Math.floorMod(previous.facing(), Walking.DIRECTIONS.length)];
                dx = facingStep[0];
                dy = facingStep[1];
            }
            Exit exit = new Exit(Place.here(previous), Place.here(frame), dx, dy);
            // Learn exits only from transitions outside battle, dialogue and defeat.
            if (!sawDefeat && !previous.battle() && !previous.dialogue()) {
                // An exit is new unless one joining the same two stages already starts within 40
                // pixels, which limits duplicates from repeated crossings.
                synchronized (exits) {
                    boolean known = exits.stream().anyMatch(existing ->
                            existing.from().stage().equals(exit.from().stage())
                                    && existing.to().stage().equals(exit.to().stage())
                                    && Math.hypot(existing.from().x() - exit.from().x(),
                                    existing.from().y() - exit.from().y()) < 40);
                    if (!known) { exits.add(exit);
                        log.accept("Learned exit: " + previous.label() + " → " + frame.label()); }
                }
            }
            // Every route, exit, climb and backoff value belongs to the old stage, so all of them
            // are cleared on arrival.
            path = List.of();
            walkingTo = null;
            selectedExit = null;
            enteringExit = null;
            climb = null;
            climbing = false;
            backoff = null;
            blockedAt = null;
            movement.reset();
            steering.reset();
            stalled = 0;
            lastPosition = null;
            lastMovement = now;
        }
        // Sample the position periodically for the exit direction above.
        if (previous != null && now - lastPositionSample > 180_000_000L) {
            // The sample is taken from the previous frame, so at a stage change lastPosition lags
            // the last position on the old stage by at most one sampling interval.
            lastPosition = new Point(previous.x(), previous.y());
            lastPositionSample = now;
        }
        // A floor change on the same stage invalidates grid paths, the cached exit and the
        // backoff.
        if (previous != null && previous.stage().equals(frame.stage())
                && previous.grid().floor() != frame.grid().floor()) {
            path = List.of(); walkingTo = null; selectedExit = null;
            backoff = null; movement.reset(); steering.reset();
            log.accept("Floor routing updated · " + frame.label() + " level "
                    + frame.grid().floor());
        }
        previous = frame;
    }

    /**
     * Clears the payment lock before anything else, then resumes training only when resume is set
     * and a training spot exists.
     */
    private void recoveryFinished(Settings settings) throws Exception {
        innGuard.recovered();
        forcedRecovery = false;
        bridge.release();
        bridge.endInn();
        reset();
        if (settings.resume() && training != null) {
            mode = Mode.TRAIN;
            destination = training;
            say("Recovered · returning to training");
        } else stop("Recovery complete");
    }

    private void heal(ClientBridge.Frame frame, long now, Settings settings) throws Exception {
        bridge.release();
        // The dw3.trainOnly system property turns low health into a pause instead of an inn trip.
        if (Boolean.getBoolean("dw3.trainOnly")) { stop("Low health · training paused"); return; }
        if (bridge.healingBusy()) return;
        // Computed per tick from the frame alone. For DS the check is ds*100 >= maxDs*dsTo, for
        // example maxDs 80 and dsTo 70 need ds of at least 56; partners with no DS pool pass.
        boolean alreadyRecovered = frame.ready() && !frame.dialogue() && frame.walkingReady()
                && frame.party().stream().allMatch(p -> p.hp() > 0
                && p.health() * 100.0 >= settings.recoverTo()
                && (!settings.ds() || p.maxDs() <= 0
                || p.ds() * 100L >= (long) p.maxDs() * settings.dsTo()));
        // Before reaching the healer, an unforced recovery is dropped if a complete scan shows
        // that healing is no longer needed.
        if (atHealer == 0 && !forcedRecovery
                && party.complete() && !party.needsHealing(settings.healBelow(),
                settings.ds(), settings.dsBelow())) {
            bridge.release();
            bridge.endInn();
            reset();
            mode = Mode.TRAIN;
            destination = training;
            say("Healthy partners remain · continuing training");
            return;
        }
        if (healer == null) { stop("No reachable healer is available"); return; }
        if (atHealer == 0) {
            // The healer spot uses a tight 3.5-pixel tolerance so that the interaction faces the
            // inn keeper.
            if (!navigate(frame, healer, now, 3.5)) {
                // The return runs even when automation was stopped inside navigate; the message is
                // only skipped.
                if (mode != Mode.STOPPED) say("Returning to " + healer.label()); return;
            }
            // Arrival starts a fresh inn visit; the next tick reads the inn dialogue state.
            atHealer = now;
            innVisit.reset();
            recoveryRescan = false;
            bridge.innRecovery();
            bridge.face(healer.facing());
            return;
        }
        GameUi.State ui = bridge.ui();
        // Leaves without paying when the frame and the party scan already meet the recovery
        // targets and no dialogue is open.
        if (alreadyRecovered && ui.kind() == GameUi.Kind.NONE
                && party.recovered(settings.recoverTo(), settings.ds(), settings.dsTo())) {
            recoveryFinished(settings);
            return;
        }
        // InnVisit turns the current dialogue kind and walking state into the next step; this
        // switch carries it out.
        InnVisit.Action action = innVisit.next(ui.kind(), frame.walkingReady() && !frame.dialogue(), now);
        switch (action) {
            case OPEN -> {
                // The guard is checked before the offer is even opened, so a payment still locked
                // stops the visit.
                if (!innGuard.mayPay(System.currentTimeMillis())) {
                    stop("Inn payment locked · verify the previous recovery before another charge");
                    return;
                }
                bridge.interact();
                say("Opening inn offer · one purchase maximum");
            }
            case ACCEPT -> {
                // The offer is declined when the party is already recovered, so no charge is made.
                if (party.recovered(settings.recoverTo(), settings.ds(), settings.dsTo())) {
                    bridge.cancelDialogue();
                    recoveryFinished(settings);
                    return;
                }
                if (!innGuard.mayPay(System.currentTimeMillis())) {
                    bridge.cancelDialogue();
                    stop("Duplicate inn purchase blocked");
                    return;
                }
                // The payment is committed to the guard before confirming, so the lock holds even
                // if confirm fails.
                innGuard.commit(frame.stage(), System.currentTimeMillis());
                bridge.confirm();
                log.accept("Inn purchase confirmed once · waiting for recovery");
            }
            case ADVANCE -> { bridge.confirm(); say("Closing inn dialogue · checking the party"); }
            case CANCEL -> {
                bridge.cancelDialogue();
                log.accept("Repeated inn offer declined · no additional payment");
            }
            case VERIFY -> {
                // Rescan the party once after the inn, then confirm recovery or stop without paying again.
                bridge.endInn();
                // The first VERIFY tick only rescans and starts the 12-second check window in
                // lastHeal; the next ticks check the party.
                if (!recoveryRescan) {
                    party.afterInn();
                    recoveryRescan = true;
                    lastHeal = now;
                    return;
                }
                // The lead name is passed as the preferred partner, so party management keeps the
                // current lead while checking.
                if (party.tick(frame, now, settings.healBelow(), frame.party().get(0).name())) return;
                if (party.complete()) {
                    // Both the frame check and the party scan must pass; anything else stops,
                    // keeping the lock so that a second charge is blocked.
                    if (alreadyRecovered && party.recovered(settings.recoverTo(),
                            settings.ds(), settings.dsTo())) recoveryFinished(settings);
                    else stop("Inn party check did not confirm recovery · further purchases blocked");
                } else if (now - lastHeal > 12_000_000_000L) {
                    stop("Inn team check timed out · further purchases blocked");
                }
            }
            case FAILED -> stop("Inn visit did not complete · no repeat purchase");
        }
    }

    private int totalHealth(ClientBridge.Frame frame) {
        // Sums HP and DS over every party member in the frame.
        return frame.party().stream().mapToInt(p -> p.hp() + p.ds()).sum();
    }

    private void followQuest(ClientBridge.Frame frame, long now) throws Exception {
        // Top up the team only while walking and not in the middle of a climb.
        if (frame.walkingReady() && climb == null && party.enabled()
                && party.tick(frame, now, settings.healBelow(),
                party.strongest(settings.healBelow()))) { lastMovement = now; return; }
        var snapshot = bridge.quests().latest();
        // A fresh journal with another key means the game moved past the step being followed, so
        // the quest counts as done.
        if (snapshot != null && snapshot.fresh() && !snapshot.key().equals(quest.key())) {
            log.accept("Quest step confirmed by the game: " + snapshot.label());
            bridge.endInn();
            questSpot = null;
            mode = Mode.TRAIN;
            reset();
            return;
        }
        // Ten minutes in total, or two minutes after arriving, with no new step defers the quest.
        if (now - questStarted > 600_000_000_000L || (questArrived != 0
                && now - questArrived > 120_000_000_000L)) {
            deferQuest(now, "no new quest step confirmed");
            return;
        }

        if (questDetour == 1) {
            // Route step: walk to Seiryu Tower's balcony exit.
            Place exit = new Place("wstag430", "Seiryu Tower balcony exit", 184, 428, 1);
            // Reaching the tower exit switches to phase 2, and the path and exit cache are cleared
            // so the next target is planned from scratch.
            if (navigate(frame, exit, now)) {
                questDetour = 2;
                path = List.of();
                selectedExit = null;
            }
            return;
        }
        // Reaching the quest stage through the detour ends it and requires a new approach spot.
        if (questDetour == 2 && frame.stage().equals(quest.stage())) {
            questDetour = 0;
            questSpot = null;
            // Restart the arrival timer for the balcony objective.
            questArrived = now;
        }
        if (!frame.stage().equals(quest.stage())) {
            // In detour phase 2 the target is the fixed balcony place; otherwise it is the atlas
            // training spot for the quest stage.
            Place questTarget = questDetour == 2
                    ? new Place("wstag420", "Seiryu City balcony", 488, 164, 1)
                    : bridge.atlas().trainingSpot(quest.stage());
            // Without a known spot the quest is blocked for five minutes and training resumes
            // without a log entry.
            if (questTarget == null) {
                blockedQuest = quest.key();
                questRetry = now + 300_000_000_000L;
                mode = Mode.TRAIN;
                reset();
                return;
            }
            say("Quest · travelling to " + questTarget.label());
            navigate(frame, questTarget, now);
            return;
        }
        if (questArrived == 0) { questArrived = now;
            log.accept("Quest destination reached: " + frame.label()); }
        // Quest dialogues are advanced by interacting, at most once every 900 ms.
        if (frame.dialogue()) {
            bridge.release();
            if (now - lastQuestInteraction > 900_000_000L) {
                bridge.interact();
                lastQuestInteraction = now;
            }
            return;
        }
        if (!frame.walkingReady()) {
            bridge.release();
            return;
        }

        // Approach radius of the objective for the known chapter 1 steps.
        int radius = quest.chapter() == 1 ? switch (quest.step()) { case 1 -> 45;
            // For example, step 3 approaches within 90 pixels; any other step or chapter returns
            // -1, which waits in place.
            case 2 -> 60; case 3 -> 90; case 4 -> 60; default -> -1; } : -1;
        if (radius < 0) {
            bridge.release();
            say("Quest destination reached · waiting for the next step");
            return;
        }
        // Computed once per arrival and kept until the stage changes or the detour ends.
        if (questSpot == null) questSpot = bridge.atlas()
                .approach(frame.stage(), radius, Planner.point(
                        frame.x(), frame.y(), frame.grid().floor()));
        if (questSpot == null && quest.chapter() == 1 && quest.step() == 4) {
            // No direct approach: reach the balcony through Seiryu Tower.
            questDetour = 1;
            // Clearing the arrival time means the two-minute timer starts over when the quest
            // stage is reached again through the detour.
            questArrived = 0;
            path = List.of();
            selectedExit = null;
            say("Quest · reaching the leader's balcony through Seiryu Tower");
            return;
        }
        if (questSpot == null) {
            bridge.release();
            say("Quest · no reachable approach to the objective");
            return;
        }
        if (!questFacing) {
            // Uses a 7.5-pixel tolerance; once arrived, the player faces the spot and interaction
            // starts on later ticks.
            if (!navigate(frame, questSpot, now, 7.5)) return;
            bridge.face(questSpot.facing());
            questFacing = true;
            lastQuestInteraction = now;
            return;
        }
        bridge.release();
        // Interacts at most once per second while standing at the objective.
        if (now - lastQuestInteraction > 1_000_000_000L) {
            bridge.innRecovery();
            bridge.interact();
            lastQuestInteraction = now;
            say("Quest · interacting with the objective");
        }
    }

    private void deferQuest(long now, String detail) {
        // Blocks the quest for five minutes and goes back to training at the current training
        // spot.
        blockedQuest = quest.key();
        questRetry = now + 300_000_000_000L;
        log.accept("Quest needs attention: " + quest.label() + " · " + detail
                + "; resuming training");
        bridge.endInn();
        mode = Mode.TRAIN;
        destination = training;
        reset();
    }

    /** Moves training to another zone, or to the current position, when the route fails. */
    private boolean recoverTrainingRoute(ClientBridge.Frame frame, long now, String detail) {
        // Outside TRAIN this returns false and changes nothing, so callers then defer the quest or
        // stop.
        if (mode != Mode.TRAIN) return false;
        bridge.release();

        Place chosen = null;
        if (progression.settings().areas() && training != null && bridge.atlas() != null) {
            // Marks the failing stage as difficult before choosing, so that progression.choose can
            // avoid it.
            progression.difficult(training.stage(), now);
            var zone = progression.choose(party.weakestLevel(), now);
            chosen = bridge.atlas().trainingSpot(zone.stage());
        }
        // Fall back to training where the player stands.
        if (chosen == null) {
            // The current position becomes the local training stage, so zone progression does not
            // move away from it at once.
            chosen = Place.here(frame);
            localTrainingStage = frame.stage();
        }
        training = chosen;
        destination = chosen;
        reset();
        log.accept("Training route recovery · " + detail
                + " · continuing at " + chosen.label());
        say("Training · replanning to reachable ground");
        return true;
    }

    private double distance(ClientBridge.Frame frame, Place place) {
        // Vertical distance counts double, for example an offset of 30,20 gives hypot(30,40) = 50.
        return Math.hypot(frame.x() - place.x(), (frame.y() - place.y()) * 2.0);
    }

    private int patrolRadius(ClientBridge.Frame frame) {
        // The configured radius applies unless wholeMap is on and the player is on the training
        // stage.
        if (!settings.wholeMap() || training == null || !training.stage().equals(frame.stage())) {
            return settings.radius();
        }
        int width = frame.grid().width() * frame.grid().step();
        int height = frame.grid().height() * frame.grid().step();
        // Reaches the farthest map corner with y doubled. For example, an 800 by 400 pixel map
        // with the spot at 200,100 gives hypot(600, 600) ≈ 848.5, which becomes 849 plus a
        // 32-pixel margin, 881.
        double farthest = Math.hypot(Math.max(training.x(), width - training.x()),
                2.0 * Math.max(training.y(), height - training.y()));
        return (int) Math.ceil(farthest) + 32;
    }

    private boolean navigate(ClientBridge.Frame frame, Place target, long now) throws Exception {
        // Default arrival tolerance of 9 pixels in the y-doubled distance.
        return navigate(frame, target, now, 9);
    }

    /**
     * Returns true only on arrival at the final target; every other call sends one movement step
     * or recovery action and returns false. It may change mode, training or destination, or stop
     * automation, on the way.
     */
    private boolean navigate(ClientBridge.Frame frame, Place target, long now, double arrivalLimit) throws Exception {
        if (target == null) throw new IllegalStateException("No destination selected");
        Point current = Planner.point(frame.x(), frame.y(), frame.grid().floor());
        if (backoff != null) {
            if (!backoffStage.equals(frame.stage()) || now >= backoffUntil
                    || Math.hypot(frame.x() - backoff.x, (frame.y() - backoff.y) * 2.0) < 7) {
                bridge.release();
                backoff = null;
                path = List.of();
                movement.reset();
                steering.reset();
            } else {
                // Steers straight at the backoff point around NPC obstacles only, without the
                // remembered walls.
                Steering.Command direction = steering.command(
                        frame.grid(), current, backoff, obstacles(frame), now);
                bridge.direction(direction.dx(), direction.dy(), direction.milliseconds());
                return false;
            }
        }
        Place activeTarget = target;
        Exit activeExit = null;
        if (!passage.isEmpty()) {
            // The first passage exit is dropped once its destination stage is reached, and the
            // whole passage is dropped if the player is on neither of its stages.
            if (!passage.peekFirst().from().stage().equals(frame.stage())) {
                if (passage.peekFirst().to().stage().equals(frame.stage())) {
                    passage.removeFirst();
                } else {
                    passage.clear();
                }
            }
        }
        if (!passage.isEmpty()) { activeExit = passage.peekFirst(); activeTarget = activeExit.from(); }
        else if (!frame.stage().equals(target.stage())) {
            // firstExit returns the first hop of a breadth-first route through the learned exits.
            activeExit = firstExit(frame.stage(), target.stage());
            if (activeExit == null) {
                if (!recoverTrainingRoute(frame, now, "No route to " + target.label())) {
                    stop("No disc route to " + target.label() + " from this map.");
                }
                return false;
            }
            // The exit choice is redone only when there is no cache, it belongs to another stage,
            // or the target stage changed; this stops the choice from flipping between ticks.
            if (selectedExit == null || !selectedExit.from().stage().equals(frame.stage())
                    || !selectedFor.equals(target.stage())) {
                Exit selected = activeExit;
                int bestLength = Integer.MAX_VALUE;
                Set<Integer> blocked = obstacles(frame);
                String onward = selected.to().stage();
                // Among exits leading to the same next stage, the one with the shortest walkable
                // path here is taken, provided that its landing also connects onward.
                for (Exit candidate : exits()) {
                    if (!candidate.from().stage().equals(frame.stage())
                            || !candidate.to().stage().equals(onward)) continue;
                    List<Point> route = Planner.path(frame.grid(), Planner.point(
                            frame.x(), frame.y(), frame.grid().floor()),
                            new Point(candidate.from().x(), candidate.from().y()), blocked);
                    if (!route.isEmpty() && route.size() < bestLength
                            && connectedBeyond(candidate, target)) {
                        selected = candidate;
                        bestLength = route.size();
                    }
                }
                activeExit = selected;
                selectedExit = activeExit;
                selectedFor = target.stage();
            } else {
                activeExit = selectedExit;
            }
            activeTarget = activeExit.from();
        }
        if (climb != null) {
            // Landing ends the climb, and the next tick plans from the new floor.
            if (Walking.landed(climb, frame.grid(), current)) {
                bridge.release();
                log.accept((climb.drop() ? "Drop landing observed · " : "Climb landing observed · ")
                        + frame.label());
                climb = null;
                climbing = false;
                path = List.of();
                walkingTo = null;
                lastMovement = now;
                return false;
            }
            if (climbing) {
                // A missed climb entry is abandoned and replanned from the observed position.
                if (Walking.missedEntry(climb, current)) {
                    bridge.release(); climb = null; climbing = false; path = List.of();
                    walkingTo = null; movement.reset(); steering.reset();
                    log.accept("Climb entry missed · replanning from observed X/Y "
                            + frame.x() + "," + frame.y());
                    return false;
                }
                // A climb push that has not landed after 20 seconds counts as refused.
                if (now - climbStarted > 20_000_000_000L) {
                    if (!recoverTrainingRoute(frame, now,
                            "Climb entry was not accepted on " + frame.label())) {
                        if (mode == Mode.QUEST) deferQuest(now, "climb entry was not accepted");
                        else stop("Climb was not confirmed on " + frame.label());
                    }
                    return false;
                }
                // While climbing, the entry direction is pushed for 350 ms on each tick until
                // landing or a missed entry.
                int[] entry = Walking.climbEntry(climb);
                bridge.direction(entry[0], entry[1], 350);
                lastMovement = now;
                return false;
            }
            // Before the climb starts, the walk target becomes the climb's start point, carrying
            // its direction as the facing.
            activeTarget = new Place(frame.stage(), "Climb", climb.from().x,
                    climb.from().y, climb.direction());
        }
        // Exits always use the 9-pixel tolerance, whatever arrivalLimit the caller gave.
        if (distance(frame, activeTarget) <= (activeExit == null ? arrivalLimit : 9)) {
            path = List.of();
            bridge.release();
            if (climb != null) {
                int[] entry = Walking.climbEntry(climb);
                bridge.direction(entry[0], entry[1], 350);
                log.accept((climb.drop() ? "Drop entry" : "Ladder entry") + " · "
                        + frame.x() + "," + frame.y() + " → "
                        + climb.to().x + "," + climb.to().y + " on " + frame.label());
                climbing = true;
                climbStarted = now;
                return false;
            }
            if (activeExit != null) {
                if (!activeExit.equals(enteringExit)) { enteringExit = activeExit; exitEntered = now; }
                // Re-sends the exit push at most every 900 ms until the stage change clears the
                // exit state.
                if (now - lastHeal > 900_000_000L) { bridge.enterExit(activeExit.dx(), activeExit.dy());
                    lastHeal = now; }
                // Eight seconds without crossing counts as a failed exit.
                if (now - exitEntered > 8_000_000_000L) {
                    if (!recoverTrainingRoute(frame, now, "Map exit did not complete"))
                        stop("Map exit did not complete");
                }
                return false;
            }
            lastMovement = now;
            return true;
        }
        enteringExit = null;
        Set<Integer> blocked = obstacles(frame);
        blocked.addAll(observedWalls.blocks(frame.grid(), current, now));
        // The player's own cell is removed so that the planner's start is never blocked. The index
        // is row times width plus column; for example, with step 8 and width 100, position 83,45
        // gives 5*100+10 = 510.
        blocked.remove(frame.y() / frame.grid().step() * frame.grid().width()
                + frame.x() / frame.grid().step());
        // Replans on a new target, an exhausted path, or every two seconds so that moving NPCs are
        // taken into account.
        if (!activeTarget.equals(walkingTo) || path.isEmpty()
                || now - planned > 2_000_000_000L) {
            path = Planner.path(frame.grid(), Planner.point(
                    frame.x(), frame.y(), frame.grid().floor()),
                    new Point(activeTarget.x(), activeTarget.y()), blocked);
            pathIndex = 0; walkingTo = activeTarget; planned = now;
            // Without a route on this floor, recheck the floor before giving up.
            if (path.isEmpty() && bridge.recheckFloorForGoal(
                    new Point(activeTarget.x(), activeTarget.y()))) {
                bridge.release();
                walkingTo = null;
                log.accept("Rechecking the floor for a reachable stair route on "
                        + frame.label());
                return false;
            }
            // With no path, fallbacks are tried in order: a climb, a new patrol point on training
            // ground, a two-exit passage, deferring a quest, recovering the training route, and
            // finally stopping.
            if (path.isEmpty()) {
                climb = bridge.atlas() == null ? null : bridge.atlas().nextClimb(frame.stage(), Planner.point(
                        frame.x(), frame.y(), frame.grid().floor()),
                        new Point(activeTarget.x(), activeTarget.y()), blocked);
                if (climb != null) { walkingTo = null; say("Travelling via a climb on " + frame.label());
                    return false; }
                if (mode == Mode.TRAIN && frame.stage().equals(training.stage())
                        && target.stage().equals(training.stage())
                        && distance(frame, training) <= patrolRadius(frame) * 1.2) {
                    bridge.release();
                    destination = roam(frame, training, patrolRadius(frame));
                    walkingTo = null;
                    passage.clear();
                    if (destination == null)
                        recoverTrainingRoute(frame, now,
                                "No reachable patrol point near the training spot");
                    else say("Patrol point blocked · choosing clear ground");
                    return false;
                }
                if (passage.isEmpty() && findPassage(frame, activeTarget)) { walkingTo = null;
                    selectedExit = null;
                    say("Travelling through a connected entrance on " + frame.label()); return false; }
                if (mode == Mode.QUEST) {
                    deferQuest(now, "route blocked on " + frame.label());
                    return false;
                }
                if (!recoverTrainingRoute(frame, now,
                        "Destination is blocked or unreachable on " + frame.label())) {
                    stop("Destination is blocked or unreachable on " + frame.label());
                }
                return false;
            }
        }
        // Follows the planned path one waypoint at a time, with steering choosing the actual
        // direction and hold time.
        Point next = Planner.waypoint(frame.grid(), path, current, blocked);
        Steering.Command direction = steering.command(frame.grid(), current, next, blocked, now);
        int dx = direction.dx();
        int dy = direction.dy();
        bridge.direction(dx, dy, direction.milliseconds());
        // Moving more than 64 pixels (y doubled) from where the stalls began counts as real
        // progress and clears the stall count.
        if (blockedAt != null && Math.hypot(frame.x() - blockedAt.x,
                2.0 * (frame.y() - blockedAt.y)) > 64) { stalled = 0; blockedAt = null; }
        if (movement.stuck(current, now)) {
            boolean looping = movement.looping();
            bridge.release();
            path = List.of();
            walkingTo = null;
            lastMovement = now;
            movement.reset();
            steering.reset();
            // The bridge may first reread the floor in the blocked direction; when it does, this
            // attempt ends without counting a stall.
            if (bridge.recheckFloor(dx, dy)) {
                log.accept("Rechecking the elevated floor after blocked movement on " + frame.label());
                return false;
            }
            if (blockedAt == null) blockedAt = new Point(current);
            backoff = Planner.backoff(frame.grid(), current, next, blocked);
            // When no backoff point exists, the oldest remembered walls are forgotten one at a
            // time until a backoff is found or none are left.
            while (backoff == null && observedWalls.forgetOldest(frame.grid())) {
                Set<Integer> widened = obstacles(frame);
                widened.addAll(observedWalls.blocks(frame.grid(), current, now));
                backoff = Planner.backoff(frame.grid(), current, next, widened);
            }
            // Wall cells are inferred from the blocked direction and the stall count and kept with
            // a time stamp for later planning.
            observedWalls.remember(frame.grid(), Planner.wallCells(
                    frame.grid(), current, dx, dy, stalled,
                    new Point(activeTarget.x(), activeTarget.y())), now);
            backoffStage = frame.stage();
            backoffUntil = now + 1_100_000_000L;
            log.accept((looping ? "Repeated local X/Y movement" : "Wall detected")
                    + " · " + frame.x() + "," + frame.y()
                    + " · backing away and finding a clear route on " + frame.label());
            // On training ground a new patrol point is picked at once, instead of returning to the
            // one that blocked.
            if (mode == Mode.TRAIN && frame.stage().equals(training.stage())
                    && distance(frame, training) <= patrolRadius(frame) * 1.2) {
                destination = roam(frame, training, patrolRadius(frame));
            }
            // The eighth stall in a row defers a quest, or otherwise moves training elsewhere, and
            // stops if that is not possible.
            if (++stalled >= 8) {
                if (mode == Mode.QUEST) deferQuest(now, "objective approach blocked on " + frame.label());
                else if (!recoverTrainingRoute(frame, now,
                        "No clear movement after eight approaches"))
                    stop("No clear movement after eight different approaches · paused");
            }
        }
        return false;
    }

    /**
     * Checks on the atlas grid, ignoring obstacles, that from the exit's landing point either the
     * final target or the next exit toward it can be reached by walking or climbing. Without an
     * atlas it accepts the exit.
     */
    private boolean connectedBeyond(Exit candidate, Place finalTarget) throws Exception {
        Place landing = finalTarget;
        if (!candidate.to().stage().equals(finalTarget.stage())) {
            Exit onward = firstExit(candidate.to().stage(), finalTarget.stage());
            if (onward == null) return false;
            landing = onward.from();
        }
        if (bridge.atlas() == null) return true;
        var nextGrid = bridge.atlas().grid(candidate.to().stage());
        Point start = new Point(candidate.to().x(), candidate.to().y());
        Point end = new Point(landing.x(), landing.y());
        return !Planner.path(nextGrid, start, end, Set.of()).isEmpty()
                || bridge.atlas().nextClimb(candidate.to().stage(), start, end, Set.of()) != null;
    }

    /**
     * Searches for a detour that leaves this stage by one exit and comes back by another, landing
     * where the destination can be reached on foot. The shortest total of the three path lengths
     * wins, and both exits are queued in passage.
     */
    private boolean findPassage(ClientBridge.Frame frame, Place destination) throws Exception {
        if (bridge.atlas() == null) return false;
        List<Exit> known = exits();
        Exit first = null;
        Exit second = null;
        int bestLength = Integer.MAX_VALUE;
        for (Exit outward : known) {
            if (!outward.from().stage().equals(frame.stage())) continue;
            List<Point> toOutward = Planner.path(frame.grid(), Planner.point(
                    frame.x(), frame.y(), frame.grid().floor()),
                    new Point(outward.from().x(), outward.from().y()), obstacles(frame));
            if (toOutward.isEmpty()) continue;
            var middleGrid = bridge.atlas().grid(outward.to().stage());
            for (Exit arrival : known) {
                if (!arrival.from().stage().equals(outward.to().stage())
                        || !arrival.to().stage().equals(frame.stage())) continue;
                List<Point> acrossMap = Planner.path(middleGrid, new Point(
                        outward.to().x(), outward.to().y()),
                        new Point(arrival.from().x(), arrival.from().y()), Set.of());
                if (acrossMap.isEmpty()) continue;
                List<Point> toDestination = Planner.path(frame.grid(), new Point(
                        arrival.to().x(), arrival.to().y()),
                        new Point(destination.x(), destination.y()), obstacles(frame));
                if (toDestination.isEmpty()) continue;
                // Path lengths are counts of waypoints, so the comparison favours routes with the
                // fewest steps.
                int length = toOutward.size() + acrossMap.size() + toDestination.size();
                if (length < bestLength) {
                    bestLength = length;
                    first = outward;
                    second = arrival;
                }
            }
        }
        if (first == null) return false;
        passage.add(first);
        passage.add(second);
        return true;
    }

    public static Set<Integer> obstacles(ClientBridge.Frame frame) {
        Set<Integer> blocked = new HashSet<>();
        Planner.Grid grid = frame.grid();
        // Each NPC blocks a diamond of cells whose radius is its own radius plus 7, and at least
        // 8. The diamond is halved vertically: a radius of 12 covers cells where |dx| + 2|dy| <
        // 12.
        for (var npc : frame.npcs()) {
            // Block a diamond-shaped footprint around each NPC, halved vertically.
            int radius = Math.max(8, npc.radius() + 7);
            int left = Math.max(0, (npc.x() - radius) / grid.step());
            int right = Math.min(grid.width() - 1, (npc.x() + radius) / grid.step());
            // The row range is half the column range because vertical distance counts double.
            int top = Math.max(0, (npc.y() - radius / 2) / grid.step());
            int bottom = Math.min(grid.height() - 1, (npc.y() + radius / 2) / grid.step());
            for (int row = top; row <= bottom; row++) {
                for (int column = left; column <= right; column++) {
                    if (Math.abs(column * grid.step() - npc.x())
                            + 2 * Math.abs(row * grid.step() - npc.y()) >= radius) continue;
                    blocked.add(row * grid.width() + column);
                }
            }
        }
        // The player's own cell is never blocked, even when standing next to an NPC.
        blocked.remove(frame.y() / grid.step() * grid.width() + frame.x() / grid.step());
        return blocked;
    }

    private Place roam(ClientBridge.Frame frame, Place center, int radius) {
        // Combine current NPC occupancy with recently observed walls to pick the next patrol leg.
        Set<Integer> obstacles = obstacles(frame);
        Point current = Planner.point(frame.x(), frame.y(), frame.grid().floor());
        long now = System.nanoTime();
        obstacles.addAll(observedWalls.blocks(frame.grid(), current, now));
        Atlas.Stage loadedStage = bridge.atlas() == null ? null
                : bridge.atlas().stage(frame.stage());
        List<Point> doorways = loadedStage == null ? List.of() : loadedStage.doors().stream()
                .map(door -> new Point(door.x(), door.y())).toList();
        TrainingPatrol.Leg generated = patrol.next(frame.grid(), current,
                new Point(center.x(), center.y()), radius, obstacles, doorways);
        boolean refreshed = false;
        // A missing leg or one shorter than 32 pixels triggers forgetting old wall observations
        // and trying again, until none are left.
        while ((generated == null || generated.length() < 32)
                && observedWalls.forgetOldest(frame.grid())) {
            obstacles = obstacles(frame);
            obstacles.addAll(observedWalls.blocks(frame.grid(), current, now));
            generated = patrol.next(frame.grid(), current,
                    new Point(center.x(), center.y()), radius, obstacles, doorways);
            refreshed = true;
        }
        // With wholeMap, a leg shorter than 320 pixels may be replaced by one that crosses the
        // map's climbs.
        if (settings.wholeMap() && bridge.atlas() != null
                && (generated == null || generated.length() < 320)) {
            TrainingPatrol.Leg beyond = patrol.beyondClimbs(bridge.atlas(), frame.grid(),
                    current, new Point(center.x(), center.y()), radius, obstacles,
                    doorways, generated);
            if (beyond != null) {
                generated = beyond;
                log.accept("Whole-map patrol · leaving the small entrance area via the map's ladders");
            }
        }
        if (refreshed) log.accept("Rechecking temporary wall observations for a reachable patrol");
        Point chosen = generated == null ? null : generated.target();
        // Returns null when no leg exists, so that callers recover the training route.
        if (generated == null) return null;
        log.accept("Training patrol · " + frame.x() + "," + frame.y()
                + " → " + chosen.x + "," + chosen.y + " · "
                + Math.round(generated.length()) + " map pixels");
        // The patrol target keeps the current stage and label, with facing 0.
        return new Place(frame.stage(), frame.label(), chosen.x, chosen.y, 0);
    }

    /**
     * Breadth-first search over stages using the exits list. reachedVia keeps the exit that first
     * reached each stage, and walking it back gives the hop out of from. For example, with A→B and
     * B→C, firstExit(A, C) returns A→B. It returns null when from and toStage are equal or no
     * chain exists.
     */
    private Exit firstExit(String from, String toStage) {
        synchronized (exits) {
            Queue<String> queue = new ArrayDeque<>();
            queue.add(from);
            Map<String, Exit> reachedVia = new HashMap<>();
            Set<String> seen = new HashSet<>();
            seen.add(from);
            while (!queue.isEmpty()) {
                String stage = queue.remove();
                for (Exit exit : exits) {
                    // seen.add fails for stages already reached, so each stage is entered by one
                    // exit only and the search ends.
                    if (exit.from().stage().equals(stage) && seen.add(exit.to().stage())) {
                        reachedVia.put(exit.to().stage(), exit);
                        if (exit.to().stage().equals(toStage)) {
                            Exit step = exit;
                            while (!step.from().stage().equals(from))
                                step = reachedVia.get(step.from().stage());
                            return step;
                        }
                        queue.add(exit.to().stage());
                    }
                }
            }
            return null;
        }
    }
}
