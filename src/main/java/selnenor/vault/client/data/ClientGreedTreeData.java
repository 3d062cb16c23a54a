/*
 * Keeps the client's copy of the greed tree, coin count and quest slots, plus revision counters
 * that let screens notice changes. updateTree swaps in a fresh tree, sets the coins and bumps the
 * tree revision. updateQuestData overwrites the quest slots and sets tier and reputation on the
 * current tree.
 */
package selnenor.vault.client.data;

import selnenor.vault.core.net.ArrayBitBuffer;
import selnenor.vault.greed.GreedChallengeSlot;
import selnenor.vault.greed.GreedQuestSlot;
import selnenor.vault.greed.GreedTree;
import selnenor.vault.greed.tree.GreedTreeRules;
import selnenor.vault.init.ModConfigs;
import selnenor.vault.network.message.ClientboundGreedQuestSyncMessage;
import selnenor.vault.network.message.GreedTreeMessage;

import java.util.List;
import java.util.Set;

public class ClientGreedTreeData {

	private static GreedTree TREE = new GreedTree();
	private static int GREED_COIN_COUNT = 0;
	/**
	 * Rises on every setGreedCoinCount, even with an unchanged count, so a reader holding an older
	 * value can see that a sync arrived.
	 */
	private static int GREED_COIN_REVISION = 0;
	private static int TREE_REVISION = 0;
	private static int ANSWER_REVISION = 0;
	/** The quest slots of the last quest sync; none until one arrives. */
	private static List<GreedQuestSlot> QUEST_SLOTS = List.of();
	
	public static GreedTree getTree() {
		return TREE;
	}
	public static Set<String> getLearnedNodes() {
		return TREE.getLearnedNodes();
	}

	public static Set<String> getUnlockedNodes() {
		return getLearnedNodes();
	}

	public static boolean isNodeUnlocked(String nodeId) {
		return getLearnedNodes().contains(nodeId);
	}

	/** Greed points the tier grants that are not spent on learned nodes yet. */
	public static int getRemainingUnlocks() {
		// Clamped at zero; e.g. budget 5 with 7 spent gives 0, with 3 spent gives 2.
		return Math.max(0, GreedTreeRules.getPointBudget(ModConfigs.GREED_TREE, getGreedTier())
				- GreedTreeRules.getSpentPoints(ModConfigs.GREED_TREE, getLearnedNodes()));
	}

	public static int getGreedCoinCount() {
		return GREED_COIN_COUNT;
	}

	public static int getGreedCoinRevision() {
		return GREED_COIN_REVISION;
	}

	public static void setGreedCoinCount(int greedCoinCount) {
		GREED_COIN_COUNT = greedCoinCount;
		GREED_COIN_REVISION++;
	}
	
	public static int getTreeRevision() {
		return TREE_REVISION;
	}

	public static int getAnswerRevision() {
		return ANSWER_REVISION;
	}

	public static int getGreedTier() {
		return TREE.getGreedTier();
	}

	public static int getGreedReputation() {
		return TREE.getGreedReputation();
	}

	public static List<GreedQuestSlot> getQuestSlots() {
		return QUEST_SLOTS;
	}

	public static List<GreedChallengeSlot> getChallengeSlots() {
		return TREE.getChallengeSlots();
	}

	public static List<GreedChallengeSlot> getChallengeHistory() {
		return TREE.getChallengeHistory();
	}

	/** Takes the quest slots, greed tier and reputation a quest sync carries. */
	public static void updateQuestData(ClientboundGreedQuestSyncMessage message) {
		QUEST_SLOTS = List.copyOf(message.getQuestSlots());
		TREE.setGreedTier(message.getGreedTier());
		TREE.setGreedReputation(message.getGreedReputation());
	}

	public static void updateTree(GreedTreeMessage message) {
		// The round trip through bits gives the client its own GreedTree rather than the
		// message's; rewinding to 0 makes reading start at the first written bit.
		ArrayBitBuffer buffer = ArrayBitBuffer.empty();

		message.getTree().writeBits(buffer);
		buffer.setPosition(0);

		TREE = new GreedTree();
		TREE.readBits(buffer);

		setGreedCoinCount(message.getGreedCoinCount());

		TREE_REVISION++;

		if (message.answersRequest()) {
			// Marks which tree revision answered a request, e.g. the third tree sets both counters
			// to 3.
			ANSWER_REVISION = TREE_REVISION;
		}
	}
}
