package selnenor.vault.gear.tooltip;

import selnenor.vault.greed.GreedTree;
import selnenor.vault.util.SidedHelper;
import selnenor.vault.world.data.PlayerGreedTreeData;

import javax.annotation.Nullable;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

/**
 * Who a tooltip is being read for, and how deep.
 *
 * <p>The same gear tooltip block is composed either for the live client or for a server-side
 * snapshot.
 */
public record GearTooltipViewer(
		boolean shiftDown,
		int vaultLevel,
		@Nullable Player player,
		@Nullable GreedTree greedTree,
		boolean liveClientView
) {

	/**
	 * The viewpoint for a server-side snapshot read by {@code player}, using that player's greed
	 * tree and vault level. Not a {@link #liveClientView}.
	 */
	public static GearTooltipViewer forSnapshot(ServerPlayer player, boolean shiftDown) {
		// The greed tree and vault level are read once, when the snapshot is made. liveClientView
		// is false, so drip level colours use the fixed fallback.
		GreedTree greedTree = PlayerGreedTreeData.get(player.m_183503_()).getGreedTree(player);
		return new GearTooltipViewer(shiftDown, SidedHelper.getVaultLevel(player), player, greedTree, false);
	}
}
