/*
 * Decides, one screen reading at a time, the next input for an inn visit: open the menu while
 * walking, advance greetings, accept the offer once, close the result, then ask for a check once
 * the player walks again. Fields carry progress between calls, so reset must run before each new
 * visit.
 */
package dw3;

public final class InnVisit {
    public enum Action { WAIT, OPEN, ACCEPT, ADVANCE, CANCEL, VERIFY, FAILED }

    private long started;
    private long lastAction;
    private long acceptedAt;
    private boolean opened;
    private boolean accepted;
    private boolean resultClosed;
    private int greetings;

    public void reset() {
        started = lastAction = acceptedAt = 0;
        opened = accepted = resultClosed = false;
        greetings = 0;
    }

    public boolean accepted() {
        return accepted;
    }

    public Action next(GameUi.Kind screen, boolean walking, long now) {
        if (started == 0) started = now;
        // The first call's time is the baseline; past 40,000,000,000 after it the visit fails, and
        // actions are spaced at least 1,000,000,000 apart.
        if (now - started > 40_000_000_000L) return Action.FAILED;
        if (lastAction != 0 && now - lastAction < 1_000_000_000L) return Action.WAIT;
        if (screen == GameUi.Kind.INN_OFFER) {
            lastAction = now;
            // A second offer after accepting is cancelled rather than accepted again.
            if (accepted) return Action.CANCEL;
            accepted = true;
            acceptedAt = now;
            return Action.ACCEPT;
        }
        if (screen == GameUi.Kind.INN_REST || accepted && screen == GameUi.Kind.DIALOGUE) {
            accepted = true;
            if (acceptedAt == 0) acceptedAt = now;
            if (!resultClosed) {
                lastAction = now;
                resultClosed = true;
                return Action.ADVANCE;
            }
            return Action.WAIT;
        }
        if (accepted) {
            if (walking && screen == GameUi.Kind.NONE && now - acceptedAt > 1_500_000_000L) {
                return Action.VERIFY;
            }
            return Action.WAIT;
        }
        // Greetings were advanced and walking resumed without any offer, so the caller should
        // verify the outcome.
        if (opened && greetings > 0 && walking && screen == GameUi.Kind.NONE) {
            return Action.VERIFY;
        }
        if (screen == GameUi.Kind.DIALOGUE) {
            greetings++;
            // The fourth greeting in one visit fails it.
            if (greetings > 3) return Action.FAILED;
            lastAction = now;
            return Action.ADVANCE;
        }
        if (!opened && walking) {
            opened = true;
            lastAction = now;
            return Action.OPEN;
        }
        return Action.WAIT;
    }
}
