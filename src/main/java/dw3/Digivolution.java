/*
 * Runs one battle turn as a small state machine. turn decides from the visible menu and the
 * partner's stats whether to try a digivolution or a normal attack. advance then sends at most one
 * key per call until the phase is back to IDLE. The per-partner sets and maps last across turns
 * until reset: each partner key is checked for digivolution at most once, its first-seen HP and
 * attack count feed needed, and form-to-partner aliases build up. Keys are spaced by nextInputAt,
 * so callers must keep calling advance with a fresh menu reading and a nanosecond clock.
 */
package dw3;

import java.awt.event.KeyEvent;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Partner digivolution during an automated battle.
 *
 * <p>Scans the battle menu for Evolve, accepts only a readable unlocked form,
 * and then returns to normal attacks.</p>
 */
public final class Digivolution {
	/**
	 * SCAN moves the cursor looking for Evolve. OPEN waits for the submenu. FORM accepts the
	 * highlighted form. WAIT waits for the action menu to come back. ATTACK moves the cursor to
	 * Attack.
	 */
	private enum Phase { IDLE, SCAN, OPEN, FORM, WAIT, ATTACK }

	/** A key to press and a status message. */
	public record Action(int key, String message) {
		/**
		 * Key 0 with an empty message means no input is sent on this call.
		 */
		public static final Action WAIT = new Action(0, "");
	}

	private Phase phase = Phase.IDLE;
	/**
	 * Partner keys already considered for digivolution. Only reset clears this set, so a cancelled
	 * or failed attempt is not retried for the same key.
	 */
	private final Set<String> checked = new HashSet<>();
	/**
	 * Normalized labels passed during the current scan. A label seen twice means the cursor has
	 * gone all the way round.
	 */
	private final Set<String> seen = new HashSet<>();
	private final Map<String, Integer> attacks = new HashMap<>();
	/**
	 * HP percent recorded the first time each partner key appears.
	 */
	private final Map<String, Integer> initialHp = new HashMap<>();
	private final Map<String, String> aliases = new HashMap<>();
	private String partner = "";
	private String partnerKey = "";
	private String form = "";
	/**
	 * Both are nanosecond timestamps. phaseChangedAt drives the phase timeouts, and nextInputAt
	 * throttles key presses.
	 */
	private long phaseChangedAt;
	private long nextInputAt;
	/**
	 * Cursor moves made in the current phase. phase() resets it to zero.
	 */
	private int steps;

	public boolean pending() {
		return phase != Phase.IDLE;
	}

	public Map<String, String> aliases() {
		return Map.copyOf(aliases);
	}

	/** Records the link between a form name and its partner. */
	public void observeForm(String form, String partner) {
		if (!form.isBlank() && !partner.isBlank()) aliases.put(form, partner);
	}

	public void reset() {
		phase = Phase.IDLE;
		checked.clear();
		seen.clear();
		attacks.clear();
		initialHp.clear();
		aliases.clear();
		form = "";
		partnerKey = "";
		partner = "";
		nextInputAt = 0;
		steps = 0;
	}

	/**
	 * Unlike reset, this keeps checked, the attack counts, the first-seen HP and the aliases, so
	 * the partner in progress is not checked again.
	 */
	public void cancel() {
		phase = Phase.IDLE;
		seen.clear();
		nextInputAt = 0;
	}

	public static boolean needed(ClientBridge.Partner partner, int startHp, int attacks, int enemyHp, int minDigisoulPercent) {
		// Returns false with no partner, a fainted partner, no Digisoul capacity, Digisoul at or
		// below the minimum percent (multiplied as long to avoid overflow), or a known enemy HP (0
		// or more) of at most 15. For example, ds 30 of maxDs 100 with a minimum of 30 gives 3000
		// <= 3000, so the result is false.
		if (partner == null || partner.hp() <= 0 || partner.maxDs() <= 0
				|| partner.ds() * 100L <= (long) partner.maxDs() * minDigisoulPercent
				|| (enemyHp >= 0 && enemyHp <= 15)) return false;
		int currentHp = (int) Math.round(partner.health() * 100);
		// True when HP is at most 60%, has dropped at least 20 points since first seen, or the
		// partner has made 3 or more attacks. For example, startHp 90 and health 0.68 give 68, a
		// drop of 22, so the result is true.
		return currentHp <= 60 || startHp - currentHp >= 20 || attacks >= 3;
	}

	private Action send(int key, String message, long now) {
		// Every key sent blocks advance for 0.3 s.
		nextInputAt = now + 300_000_000L;
		return new Action(key, message);
	}

	/**
	 * Entering a phase restarts its timeout clock and its step count.
	 */
	private void phase(Phase phase, long now) {
		this.phase = phase;
		phaseChangedAt = now;
		steps = 0;
	}

	/**
	 * Advances digivolution or starts one if the active partner needs it;
	 * otherwise selects a normal attack.
	 */
	public Action turn(BattleMenuVision.Menu menu, ClientBridge.Partner partner, boolean enabled, int minDigisoulPercent, long now) {
		// While an interaction is pending, the partner and the enabled flag are ignored.
		if (pending()) return advance(menu, now);
		if (!menu.visible()) return Action.WAIT;
		this.partner = partner.name();
		// The key includes slot and level, so the same name at a new level or slot is tracked
		// separately.
		partnerKey = partner.slot() + ":" + partner.name() + ":" + partner.level();
		int currentHp = (int) Math.round(partner.health() * 100);
		initialHp.putIfAbsent(partnerKey, currentHp);
		// A submenu that is already open at the start of a turn is closed with X, and the turn
		// goes on to an attack.
		if (menu.submenu()) {
			phase(Phase.ATTACK, now);
			return send(KeyEvent.VK_X, "Closing battle submenu", now);
		}
		if (enabled && !checked.contains(partnerKey) && needed(partner, initialHp.get(partnerKey),
				attacks.getOrDefault(partnerKey, 0), menu.enemyHp(), minDigisoulPercent)) {
			// The key is marked before scanning so that this partner is never evaluated again,
			// whatever the scan finds.
			checked.add(partnerKey);
			seen.clear();
			phase(Phase.SCAN, now);
			return advance(menu, now);
		}
		phase(Phase.ATTACK, now);
		return advance(menu, now);
	}

	/**
	 * Continues the pending menu interaction, one input at a time.
	 */
	public Action advance(BattleMenuVision.Menu menu, long now) {
		// Returns WAIT while throttled, so callers may call this on every frame.
		if (!pending() || now < nextInputAt) return Action.WAIT;
		// Every phase except WAIT gives up after 12 s. WAIT has its own 16 s limit below.
		if (phase != Phase.WAIT && now - phaseChangedAt > 12_000_000_000L) {
			phase(Phase.ATTACK, now);
			return send(KeyEvent.VK_X, "Evolution menu timed out · returning to attack", now);
		}
		if (phase == Phase.WAIT) {
			if (menu.visible() && !menu.submenu()) {
				// The battle action menu is back; continue with a normal attack.
				phase(Phase.ATTACK, now);
				return advance(menu, now);
			}
			if (now - phaseChangedAt > 16_000_000_000L) {
				phase(Phase.ATTACK, now);
				return send(KeyEvent.VK_X, "Returning to the battle action menu", now);
			}
			return Action.WAIT;
		}
		// Every phase below needs a readable battle menu.
		if (!menu.visible()) return Action.WAIT;
		if (phase == Phase.SCAN) {
			if (menu.submenu()) {
				phase(Phase.ATTACK, now);
				return send(KeyEvent.VK_X, "Returning to battle actions", now);
			}
			if (menu.is("Evolve")) {
				phase(Phase.OPEN, now);
				return send(KeyEvent.VK_Z, "Opening available digivolutions", now);
			}
			String label = BattleMenuVision.normalized(menu.label());
			// Gives up when a non-empty label repeats or after 16 moves. Labels A, B, C, A end on
			// the fourth reading. An empty label never counts as a repeat but still uses a step.
			// Short-circuiting skips the step increment when a repeat is found.
			if ((!label.isEmpty() && !seen.add(label)) || ++steps >= 16) {
				phase(Phase.ATTACK, now);
				return send(KeyEvent.VK_LEFT, "No available digivolution · continuing battle", now);
			}
			return send(KeyEvent.VK_RIGHT, "Checking available digivolutions", now);
		}
		if (phase == Phase.OPEN) {
			// Z has been sent. No new key is sent until the submenu shows.
			if (!menu.submenu()) return Action.WAIT;
			phase(Phase.FORM, now);
			// Recursing at the same time picks the form on this call, because OPEN set no new
			// throttle.
			return advance(menu, now);
		}
		if (phase == Phase.FORM) {
			if (!menu.form()) {
				phase(Phase.ATTACK, now);
				return send(KeyEvent.VK_X, "No readable unlocked form · continuing battle", now);
			}
			form = menu.label();
			// Maps the highlighted form label to the partner name saved by turn.
			aliases.put(form, partner);
			phase(Phase.WAIT, now);
			return send(KeyEvent.VK_Z, "Digivolution requested · " + form, now);
		}
		if (phase == Phase.ATTACK) {
			// Keeps sending X until the submenu has closed.
			if (menu.submenu()) return send(KeyEvent.VK_X, "Returning to battle actions", now);
			if (menu.is("Attack")) {
				phase = Phase.IDLE;
				// This count feeds needed's rule of three or more attacks on later turns.
				attacks.merge(partnerKey, 1, Integer::sum);
				return send(KeyEvent.VK_Z, "Normal attack", now);
			}
			// After 17 readings without Attack it stops without a key press and sets no throttle.
			if (++steps > 16) {
				phase = Phase.IDLE;
				return new Action(0, "Waiting for a readable Attack action");
			}
			return send(KeyEvent.VK_LEFT, "Selecting normal attack", now);
		}
		return Action.WAIT;
	}
}
