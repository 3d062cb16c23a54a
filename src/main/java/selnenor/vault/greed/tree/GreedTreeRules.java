package selnenor.vault.greed.tree;

import selnenor.vault.config.greed.GreedTreeConfig;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

/**
 * Rules for reaching, paying for and checking greed tree nodes.
 */
public final class GreedTreeRules {
    private GreedTreeRules() {
    }


    /** An upper bound. What is actually spent can be less. */
    public static int getPointBudget(GreedTreeConfig config, int greedTier) {
        // A negative tier is treated as 0. For example, tier 3 with 10 points per tier gives 30.
        return Math.max(0, greedTier) * config.getEconomy().getPointsPerTier();
    }

    /** What a set of learned nodes actually costs. */
    public static int getSpentPoints(GreedTreeConfig config, Collection<String> nodeIds) {
        int spent = 0;
        for (String nodeId : nodeIds) {
            // Ids the config no longer knows cost nothing.
            spent += config.getNode(nodeId).map(config::getCost).orElse(0);
        }
        return spent;
    }

    /** The Greed Coins the next respec costs; respecs within the free allowance cost nothing. */
    public static int getRespecCost(GreedTreeConfig config, int respecsThisTier) {
        final GreedTreeConfig.Economy economy = config.getEconomy();
        // For example, with 2 free respecs, a cost of 100 and a step of 50: a count of 0 or 1 is
        // free, 2 costs 100 and 3 costs 150.
        final int paidRespecs = respecsThisTier - economy.getFreeRespecsPerTier();

        // Respecs below the allowance are free.
        if (paidRespecs < 0) return 0;

        return economy.getRespecCoinCost() + economy.getRespecCoinStep() * paidRespecs;
    }


    /** Whether a node is something the player has, including the core they start with. */
    public static boolean isOwned(Set<String> ownedNodeIds, String nodeId) {
        // The literal "core" counts as owned even when it is absent from the set.
        return "core".equals(nodeId) || ownedNodeIds.contains(nodeId);
    }

    /** The minors of this centre this player has bought. */
    public static int countOwnedClusterMembers(GreedTreeConfig config, Set<String> ownedNodeIds, String centreId) {
        int owned = 0;
        for (GreedTreeConfig.Node member : config.getClusterMembers(centreId)) {
            if (isOwned(ownedNodeIds, member.getId())) {
                owned++;
            }
        }
        return owned;
    }

    /**
     * Whether the player has reached THIS centre at all.
     *
     * <p>True when any node of the cluster, the centre included, has an owned neighbour outside it.
     */
    public static boolean isClusterOpen(GreedTreeConfig config, Set<String> ownedNodeIds, String centreId) {
        // The centre is inside, so links between the centre and its own minors never open the
        // cluster.
        final Set<String> inside = new HashSet<>();
        inside.add(centreId);
        config.getClusterMembers(centreId).forEach(member -> inside.add(member.getId()));

        for (String insideId : inside) {
            for (String neighbourId : config.getNeighbours(insideId)) {
                // Owning the cluster's own nodes does not count. Only an owned node outside it
                // opens the cluster.
                if (!inside.contains(neighbourId) && isOwned(ownedNodeIds, neighbourId)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** What it takes to buy this node right now. */
    public static Availability getAvailability(GreedTreeConfig config, Set<String> ownedNodeIds, String nodeId) {
        final Optional<GreedTreeConfig.Node> found = config.getNode(nodeId);
        if (found.isEmpty()) {
            return Availability.blocked(Availability.Reason.UNKNOWN_NODE);
        }
        final GreedTreeConfig.Node node = found.get();

        if (node.getKind() == GreedTreeNodeKind.CORE) {
            return Availability.blocked(Availability.Reason.CORE);
        }
        if (isOwned(ownedNodeIds, nodeId)) {
            return Availability.blocked(Availability.Reason.OWNED);
        }

        // A node with a centre belongs to that cluster, and is reachable once the cluster is open.
        if (node.getCentreId() != null) {
            return isClusterOpen(config, ownedNodeIds, node.getCentreId())
                ? Availability.AVAILABLE
                : Availability.blocked(Availability.Reason.CLUSTER_CLOSED);
        }

        if (node.getKind().isClusterCentre()) {
            if (!isClusterOpen(config, ownedNodeIds, nodeId)) {
                return Availability.blocked(Availability.Reason.CLUSTER_CLOSED);
            }

            // A need of 0 makes an open centre available at once.
            final int need = config.getNeed(node);
            final int have = countOwnedClusterMembers(config, ownedNodeIds, nodeId);
            return have >= need
                ? Availability.AVAILABLE
                : Availability.needsMore(need, have);
        }

        // Any other node needs an owned neighbour.

        for (String neighbourId : config.getNeighbours(nodeId)) {
            if (isOwned(ownedNodeIds, neighbourId)) {
                return Availability.AVAILABLE;
            }
        }
        return Availability.blocked(Availability.Reason.NOT_CONNECTED);
    }

    /** Checks whether a planned set of learns produces an affordable and reachable plan */
    public static PlanCheck checkPlan(GreedTreeConfig config, Set<String> learnedNodeIds, int greedTier, List<String> plannedNodeIds) {
        final Set<String> running = new LinkedHashSet<>(learnedNodeIds);
        // Can be negative when the config has changed. Then every planned node with a positive
        // cost is refused.
        int freePoints = getPointBudget(config, greedTier) - getSpentPoints(config, learnedNodeIds);

        for (String nodeId : plannedNodeIds) {
            // Checked against the running set, so plan order matters: a node listed before the
            // node it depends on is refused.
            final Availability availability = getAvailability(config, running, nodeId);
            if (!availability.isAvailable()) {
                return PlanCheck.refused(nodeId, availability.reason());
            }

            // Refusal comes before any spending, so a refused plan leaves the inputs untouched.
            final int cost = config.getNode(nodeId).map(config::getCost).orElse(0);
            if (freePoints < cost) {
                return PlanCheck.refused(nodeId, Availability.Reason.NOT_ENOUGH_POINTS);
            }

            freePoints -= cost;
            // Later planned nodes can build on this one.
            running.add(nodeId);
        }

        return PlanCheck.ACCEPTED;
    }

    /** Whether the saved tree is still valid once the config has moved. */
    public static boolean isConsistent(GreedTreeConfig config, Set<String> learnedNodeIds, int greedTier) {
        // The cheaper check runs first.
        if (getSpentPoints(config, learnedNodeIds) > getPointBudget(config, greedTier)) {
            return false;
        }
        // Every learned node must be reachable in some learn order.
        return learnOrder(config, learnedNodeIds).size() == learnedNodeIds.size();
    }

    /** Orders nodes so that each is learned after the ones it depends upon. */
    public static List<String> learnOrder(GreedTreeConfig config, Collection<String> nodeIds) {
        final List<String> ordered = new ArrayList<>();
        final Set<String> rebuilt = new HashSet<>();
        // Insertion order is kept, so ties resolve in the caller's iteration order, and duplicate
        // ids collapse to one.
        final Set<String> remaining = new LinkedHashSet<>(nodeIds);

        boolean progressed = true;
        // Stops after a pass that places nothing. Nodes still remaining are unreachable and are
        // left out of the result.
        while (!remaining.isEmpty() && progressed) {
            progressed = false;
            for (Iterator<String> iterator = remaining.iterator(); iterator.hasNext(); ) {
                final String nodeId = iterator.next();
                // Starts with only the core counted as owned, so a node is placed only once a
                // chain from the core exists.
                if (getAvailability(config, rebuilt, nodeId).isAvailable()) {
                    rebuilt.add(nodeId);
                    ordered.add(nodeId);
                    iterator.remove();
                    progressed = true;
                }
            }
        }

        return ordered;
    }

    public record Availability(boolean isAvailable, Reason reason, int need, int have) {
        /**
         * need and have carry meaning only for NEEDS_MORE_IN_RING.
         */
        public static final Availability AVAILABLE = new Availability(true, Reason.NONE, 0, 0);

        public static Availability blocked(Reason reason) {
            return new Availability(false, reason, 0, 0);
        }

        public static Availability needsMore(int need, int have) {
            return new Availability(false, Reason.NEEDS_MORE_IN_RING, need, have);
        }

        public enum Reason {
            NONE("Available"),
            UNKNOWN_NODE("That node no longer exists"),
            CORE("The core is always yours"),
            OWNED("Already learned"),
            CLUSTER_CLOSED("Reach this cluster first"),
            NEEDS_MORE_IN_RING("Learn more of the nodes around it first"),
            NOT_CONNECTED("Learn a connected node first"),
            NOT_ENOUGH_POINTS("Not enough Greed Points");

            private final String message;

            Reason(String message) {
                this.message = message;
            }

            public String getMessage() {
                return this.message;
            }
        }
    }

    public record PlanCheck(boolean isAccepted, String refusedNodeId, Availability.Reason reason) {
        /**
         * refusedNodeId is null only here.
         */
        public static final PlanCheck ACCEPTED = new PlanCheck(true, null, Availability.Reason.NONE);

        public static PlanCheck refused(String nodeId, Availability.Reason reason) {
            return new PlanCheck(false, nodeId, reason);
        }
    }
}
