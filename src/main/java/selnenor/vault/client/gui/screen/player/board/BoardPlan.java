package selnenor.vault.client.gui.screen.player.board;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.IntSupplier;
import java.util.function.Predicate;
import java.util.function.Supplier;

import net.minecraft.Util;

/**
 * The client-side planning state of one board screen: what the screen shows as learned, what the
 * player has queued, and the LEARN requests still awaiting the server.
 *
 * <ul>
 *   <li>{@link #shownLearned}: the nodes drawn as learned. Server changes are drained into it one
 *       per stagger step by {@link #applyDueChanges}.
 *   <li>{@link #pending}: the player's planned nodes. Sent to the server only on Confirm;
 *       cancelling just clears it.
 *   <li>{@link #committing}: the nodes sent on Confirm that the server has not yet shown as learned.
 * </ul>
 *
 * <p>Server changes are drained one node per stagger step so a large change does not animate all
 * at once. Revokes go back to front, grants front to back.
 */
public final class BoardPlan {

    /** One queued server-side change applied at {@link #applyDueChanges}. */
    public record ScheduledChange(String nodeId, boolean adds, long atMs) {
    }

    /** The server's learned set. */
    private final Supplier<Collection<String>> serverLearned;
    /** The board's server revision; catch-up runs when it moves. */
    private final IntSupplier serverRevision;
    /** The board's answer revision, compared against the last seen server revision. */
    private final IntSupplier answerRevision;
    /** Sends the confirmed set to the server. */
    private final Consumer<List<String>> sendLearn;
    /**
     * Gap between consecutive grants when a server change-set is queued, in milliseconds.
     */
    private final int gradeGapMs;
    /**
     * Gap added before each revoke; revokes are spaced before they apply, grants after.
     */
    private final int revokeGapMs;

    /** What the screen shows as learned. */
    private final List<String> shownLearned = new ArrayList<>();
    /** The player's planned nodes, in planning order. */
    private final List<String> pending = new ArrayList<>();
    /** Nodes sent on Confirm awaiting the server. */
    private final Set<String> committing = new LinkedHashSet<>();
    /**
     * Kept in non-decreasing atMs order, so applyDueChanges can stop at the first entry not yet
     * due. Holds at most one change per node.
     */
    private final Deque<ScheduledChange> scheduledChanges = new ArrayDeque<>();

    /** The last server revision whose changes were scheduled; catch-up runs when this falls behind. */
    private int seenRevision;
    /** Memoized {@link #getOwned()}, rebuilt only after a mutation. */
    private Set<String> ownedCache;

    public BoardPlan(Supplier<Collection<String>> serverLearned, IntSupplier serverRevision,
                     IntSupplier answerRevision, Consumer<List<String>> sendLearn,
                     int gradeGapMs, int revokeGapMs) {
        this.serverLearned = serverLearned;
        this.serverRevision = serverRevision;
        this.answerRevision = answerRevision;
        this.sendLearn = sendLearn;
        this.gradeGapMs = gradeGapMs;
        this.revokeGapMs = revokeGapMs;
        // Starts from the server's current set and revision, so what is already learned shows at
        // once and the first catch-up waits for the revision to move.
        this.shownLearned.addAll(serverLearned.get());
        this.seenRevision = serverRevision.getAsInt();
    }

    public List<String> getShownLearned() {
        return Collections.unmodifiableList(shownLearned);
    }

    public List<String> getPending() {
        return Collections.unmodifiableList(pending);
    }

    public Set<String> getCommitting() {
        return Collections.unmodifiableSet(committing);
    }

    /** True while a commit is in flight or a server change-set is still draining. */
    public boolean isBusy() {
        return !committing.isEmpty() || !scheduledChanges.isEmpty();
    }

    /** Everything the screen treats as owned: shown learned, grading in, committing, or planned. */
    public Set<String> getOwned() {
        // Every mutation nulls the cache, so a rebuilt set is a snapshot valid until the next
        // change. Queued revokes are not subtracted: a node stays owned until its revoke is
        // applied.
        if (this.ownedCache == null) {
            Set<String> owned = new LinkedHashSet<>(this.shownLearned);
            this.scheduledChanges.stream().filter(ScheduledChange::adds).forEach(c -> owned.add(c.nodeId()));
            owned.addAll(this.committing);
            owned.addAll(this.pending);
            this.ownedCache = Collections.unmodifiableSet(owned);
        }
        return this.ownedCache;
    }

    public boolean isShownLearned(String nodeId) {
        return this.shownLearned.contains(nodeId);
    }

    public boolean isPendingOrCommitting(String nodeId) {
        return this.pending.contains(nodeId) || this.committing.contains(nodeId);
    }

    public boolean isCommitting(String nodeId) {
        return this.committing.contains(nodeId);
    }

    /** True while the node's grant has not been applied yet. */
    public boolean isScheduledToAdd(String nodeId) {
        return this.scheduledChanges.stream()
                .anyMatch(c -> c.adds() && c.nodeId().equals(nodeId));
    }

    /** The visual state of one node, with the shown set taking precedence over the update queue. */
    public BoardNodeState getState(String nodeId, boolean playerMeetsShape) {
        if (isShownLearned(nodeId)) {
            return BoardNodeState.LEARNED;
        }
        if (isPendingOrCommitting(nodeId) || isScheduledToAdd(nodeId)) {
            return BoardNodeState.PENDING;
        }
        return playerMeetsShape ? BoardNodeState.AVAILABLE : BoardNodeState.LOCKED;
    }

    /** Plans a node. */
    public void plan(String nodeId) {
        // No duplicate check; a node planned twice sits in pending twice.
        this.pending.add(nodeId);
        this.ownedCache = null;
    }

    /**
     * Unplans a node, then re-plans the remaining nodes in order, dropping those that are no
     * longer plannable.
     *
     * @return how many planned nodes dropped with it
     */
    public int unplan(String nodeId, Predicate<String> stillPlannable) {
        this.pending.remove(nodeId);
        // Re-planning one by one tests each node after the earlier survivors are back in pending,
        // so a node that depended on a dropped one drops too. Example: pending A, B, C where C
        // needs B and B needs A; unplanning A drops B and C and returns 2.
        List<String> previous = new ArrayList<>(this.pending);
        this.pending.clear();
        this.ownedCache = null;
        for (String planned : previous) {
            if (stillPlannable.test(planned)) {
                this.plan(planned);
            }
        }
        // The unplanned node itself is not counted. An id that was not planned still re-tests the
        // rest.
        return previous.size() - this.pending.size();
    }

    /** Cancel: discard the plan entirely, nothing reaches the server. */
    public List<String> cancelPending() {
        List<String> cancelled = new ArrayList<>(this.pending);
        this.pending.clear();
        this.ownedCache = null;
        return cancelled;
    }

    /** Confirm: send the planned nodes to the server in one call and mark them as committing. */
    public void confirmPending() {
        if (this.pending.isEmpty()) {
            return;
        }
        // The copy is what is sent, so clearing pending below does not change it.
        this.sendLearn.accept(List.copyOf(this.pending));
        this.committing.addAll(this.pending);
        this.pending.clear();
        this.ownedCache = null;
    }

    /**
     * Detects server-side changes and queues them, then runs the refused-node check.
     *
     * @return committing nodes the server did not learn; callers re-queue them
     */
    public List<String> catchUpWithServer() {
        List<String> returned = new ArrayList<>();
        int revision = this.serverRevision.getAsInt();
        // Nothing happens until the server revision moves, even if the answer revision has.
        if (revision != this.seenRevision) {
            // The answer revision moved past the last seen revision: the server has answered.
            boolean answered = this.answerRevision.getAsInt() > this.seenRevision;
            // answered must be read against the old seenRevision, before it is overwritten here.
            this.seenRevision = revision;
            returned.addAll(this.scheduleServerChanges(answered));
            this.ownedCache = null;
        }
        return returned;
    }

    /**
     * Drains due server changes into the shown set, one node per stagger step so grants and
     * revokes play as a cascade instead of snapping.
     *
     * @return the changes applied, so callers can fire their animations
     */
    public List<ScheduledChange> applyDueChanges() {
        List<ScheduledChange> applied = new ArrayList<>();
        long now = Util.m_137550_();
        // The queue is time-ordered, so the first entry not yet due ends the loop.
        while (!this.scheduledChanges.isEmpty() && this.scheduledChanges.peekFirst().atMs() <= now) {
            ScheduledChange change = this.scheduledChanges.pollFirst();
            if (change.adds()) {
                // The contains check keeps the shown list free of duplicates.
                if (!this.shownLearned.contains(change.nodeId())) {
                    this.shownLearned.add(change.nodeId());
                }
                // A node stops committing only when its grant is applied and it is drawn as
                // learned.
                this.committing.remove(change.nodeId());
            }
            else {
                this.shownLearned.remove(change.nodeId());
            }
            applied.add(change);
            this.ownedCache = null;
        }
        return applied;
    }

    /** Queues the learned-set diff, spaced by the grant and revoke stagger intervals. */
    private List<String> scheduleServerChanges(boolean answered) {
        Collection<String> server = this.serverLearned.get();
        // A queued grant for a node the server no longer has is dropped before it applies, and the
        // node stops committing, as the grant would have ended that.
        this.scheduledChanges.stream().filter(change -> change.adds() && !server.contains(change.nodeId()))
                .map(ScheduledChange::nodeId).toList().forEach(this.committing::remove);
        this.scheduledChanges.removeIf(change -> change.adds() && !server.contains(change.nodeId()));
        Set<String> queued = new HashSet<>();
        this.scheduledChanges.forEach(change -> queued.add(change.nodeId()));
        long now = Util.m_137550_();
        // New changes continue after the last queued one, so a new diff never plays before an
        // older one. Example: empty queue, now 1000, grade gap 100, revoke gap 50, one revoke R
        // and grants A, B: R at 1050, A at 1050, B at 1150.
        long at = this.scheduledChanges.isEmpty() ? now : this.scheduledChanges.peekLast().atMs();
        // Revokes of shown nodes, queued from the back of the shown list.
        List<String> removed = new ArrayList<>(this.shownLearned);
        Collections.reverse(removed);
        // Reversed first, so the most recently shown node is revoked first.
        removed.removeIf(server::contains);
        for (String nodeId : removed) {
            // queued.add fails for a node that already has a change queued, so it gets no second
            // one.
            if (queued.add(nodeId)) {
                at = Math.max(at, now) + this.revokeGapMs;
                this.scheduledChanges.add(new ScheduledChange(nodeId, false, at));
            }
        }
        // Grants front to back, in the server's order.
        for (String nodeId : server) {
            if (!this.shownLearned.contains(nodeId) && queued.add(nodeId)) {
                // A grant uses the current time and the gap follows it, so with nothing queued the
                // first grant is due at once.
                this.scheduledChanges.add(new ScheduledChange(nodeId, true, at));
                at = Math.max(at, now) + this.gradeGapMs;
            }
        }
        // Once the server has answered, a committing node missing from its set was refused.
        List<String> returned = new ArrayList<>();
        // Iterates a copy because matched nodes are removed inside the loop. A node the server has
        // but the screen does not show yet stays committing until its grant is applied.
        for (String nodeId : List.copyOf(this.committing)) {
            if (answered && !server.contains(nodeId)) {
                returned.add(nodeId);
                this.committing.remove(nodeId);
            }
        }
        return returned;
    }

}
