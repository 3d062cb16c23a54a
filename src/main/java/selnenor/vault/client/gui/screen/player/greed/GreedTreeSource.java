/*
 * Abstracts where the greed tree screen reads learned nodes, tier and revisions, and how it sends
 * learn requests, so the plan can run against any data source. PLAYER reads each value from
 * ClientGreedTreeData on every call and sends learns through ServerboundGreedTreeLearnMessage.
 */
package selnenor.vault.client.gui.screen.player.greed;

import selnenor.vault.client.data.ClientGreedTreeData;
import selnenor.vault.network.message.ServerboundGreedTreeLearnMessage;

import java.util.Collection;
import java.util.List;

public interface GreedTreeSource {
	GreedTreeSource PLAYER = new GreedTreeSource() {
		@Override
		public Collection<String> learnedNodeIds() {
			return ClientGreedTreeData.getLearnedNodes();
		}

		@Override
		public int greedTier() {
			return ClientGreedTreeData.getGreedTier();
		}

		@Override
		public int revision() {
			return ClientGreedTreeData.getTreeRevision();
		}

		@Override
		public int answerRevision() {
			return ClientGreedTreeData.getAnswerRevision();
		}

		@Override
		public void sendLearn(List<String> nodeIds) {
			ServerboundGreedTreeLearnMessage.learn(nodeIds);
		}
	};

	Collection<String> learnedNodeIds();

	int greedTier();

	int revision();

	int answerRevision();

	void sendLearn(List<String> nodeIds);
}
