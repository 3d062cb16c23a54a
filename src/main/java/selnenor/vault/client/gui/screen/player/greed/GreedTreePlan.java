/*
 * Client-side planning model for the greed tree. It joins a GreedTreeSource, which supplies the
 * server's learned nodes, tier and revisions and sends learn requests, with a BoardPlan that
 * tracks pending and committing picks. On top of that it does the point accounting: free points
 * are the tier budget, minus points spent on known learned nodes, minus the cost of pending and
 * committing picks.
 */
package selnenor.vault.client.gui.screen.player.greed;

import selnenor.vault.client.gui.screen.player.board.BoardNodeState;
import selnenor.vault.client.gui.screen.player.board.BoardPlan;
import selnenor.vault.config.greed.GreedTreeConfig;
import selnenor.vault.greed.tree.GreedTreeNodeKind;
import selnenor.vault.greed.tree.GreedTreeRules;

import java.util.Collection;
import java.util.List;
import java.util.Set;

final class GreedTreePlan {
	private final GreedTreeConfig config;
	private final GreedTreeSource source;
	private final BoardPlan board;

	GreedTreePlan(GreedTreeConfig config, GreedTreeSource source) {
		this.config = config;
		this.source = source;
		// The learned set, both revision counters and the send callback are passed as method
		// references, so each call reads the source's current values.
		this.board = new BoardPlan(this::knownServerNodes, source::revision, source::answerRevision,
				source::sendLearn, 90, 45);
	}

	private Collection<String> knownServerNodes() {
		// Learned ids missing from the config are dropped, so unknown nodes neither cost points
		// nor reach the board.
		return source.learnedNodeIds().stream().filter(nodeId -> config.getNode(nodeId).isPresent()).toList();
	}

	int getGreedTier() {
		return source.greedTier();
	}

	GreedTreeConfig getConfig() {
		return config;
	}

	BoardPlan getBoard() {
		return board;
	}

	List<String> getPending() {
		return board.getPending();
	}

	boolean isBusy() {
		return board.isBusy();
	}

	Set<String> getOwned() {
		return board.getOwned();
	}

	boolean isShownLearned(String nodeId) {
		// The root id "core" counts as learned even when the board does not list it.
		return "core".equals(nodeId) || board.isShownLearned(nodeId);
	}

	boolean isCommitting(String nodeId) {
		return board.isCommitting(nodeId);
	}

	BoardNodeState getState(GreedTreeConfig.Node node) {
		if (node.getKind() == GreedTreeNodeKind.CORE) {
			return BoardNodeState.LEARNED;
		}
		return board.getState(node.getId(), getAvailability(node).isAvailable());
	}

	GreedTreeRules.Availability getAvailability(GreedTreeConfig.Node node) {
		return GreedTreeRules.getAvailability(config, getOwned(), node.getId());
	}

	int getBudget() {
		return GreedTreeRules.getPointBudget(config, source.greedTier());
	}

	int getSpent() {
		return GreedTreeRules.getSpentPoints(config, knownServerNodes());
	}

	int getPlannedCost() {
		int planned = GreedTreeRules.getSpentPoints(config, board.getPending());
		for (String nodeId : board.getCommitting()) {
			// A committing node is charged here only until the source's learned set contains it;
			// after that getSpent covers it. For example, pending picks costing 2 and 3 plus a
			// committing node of cost 4 give 9. Ids unknown to the config add 0.
			if (!source.learnedNodeIds().contains(nodeId)) {
				planned += config.getNode(nodeId).map(config::getCost).orElse(0);
			}
		}
		return planned;
	}

	int getFreePoints() {
		// Nothing clamps this result, so it is negative whenever spent plus planned exceeds the
		// budget.
		return getBudget() - getSpent() - getPlannedCost();
	}

	int getCost(GreedTreeConfig.Node node) {
		return config.getCost(node);
	}

	boolean canPlan(GreedTreeConfig.Node node) {
		return getAvailability(node).isAvailable() && getFreePoints() >= getCost(node);
	}

	void plan(String nodeId) {
		board.plan(nodeId);
	}

	int unplan(String nodeId) {
		// The predicate handed to the board holds only for ids present in the config that canPlan
		// still accepts against the current free points.
		return board.unplan(nodeId, plannedId -> config.getNode(plannedId).filter(this::canPlan).isPresent());
	}

	List<String> cancelPending() {
		return board.cancelPending();
	}

	void confirmPending() {
		board.confirmPending();
	}

	List<String> catchUpWithServer() {
		return board.catchUpWithServer();
	}

	List<BoardPlan.ScheduledChange> applyDueChanges() {
		return board.applyDueChanges();
	}
}
