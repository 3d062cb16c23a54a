/*
 * Holds the last bounty board message as the client's only copy of the board and answers UI
 * queries from it. receive stores a full board and pushes it to an open board screen, or opens one
 * when the message asks. receiveRefresh rebuilds the scroll list and passes the result back
 * through receive, while receiveProgress edits the stored scrolls directly. Queries return an
 * empty list or false until a board arrives, and logging out drops the board.
 */
package selnenor.vault.client.data;

import selnenor.vault.bounty.board.BountyScroll;
import selnenor.vault.client.gui.screen.bounty.BountyBoardScreen;
import selnenor.vault.network.message.bounty.ClientboundBountyBoardMessage;
import selnenor.vault.network.message.bounty.ClientboundBountyProgressMessage;
import selnenor.vault.network.message.bounty.ClientboundRefreshBountiesMessage;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(Dist.CLIENT)
public final class ClientBountyBoardData {
	@Nullable
	private static ClientboundBountyBoardMessage board;

	private ClientBountyBoardData() {
	}

	public static void receive(ClientboundBountyBoardMessage message) {
		board = message;

		Minecraft minecraft = Minecraft.m_91087_();

		// An open board screen is updated in place rather than replaced, so the message's
		// openScreen flag matters only when no board screen is showing.
		if (minecraft.f_91080_ instanceof BountyBoardScreen screen) {
			screen.onBoardChanged(message);
		} else if (message.openScreen()) {
			minecraft.m_91152_(new BountyBoardScreen(message));
		}
	}

	/**
	 * Puts refreshed bounties on the held board: listed scrolls replace theirs in place, unlisted
	 * ones leave and new ones go at the end. A refresh before any board has arrived is ignored.
	 */
	public static void receiveRefresh(ClientboundRefreshBountiesMessage message) {
		if (board == null) {
			return;
		}

		Map<UUID, BountyScroll> refreshed = new LinkedHashMap<>();
		message.allScrolls().forEach(scroll -> refreshed.put(scroll.getId(), scroll));
		List<BountyScroll> scrolls = new ArrayList<>();
		for (BountyScroll held : board.scrolls()) {
			// remove finds the fresh copy and takes it out of the map, so afterwards the map holds
			// only new scrolls; e.g. held A,B,C and refreshed C',D gives C',D.
			BountyScroll fresh = refreshed.remove(held.getId());
			if (fresh != null) {
				scrolls.add(fresh);
			}
		}
		scrolls.addAll(refreshed.values());
		receive(board.withScrolls(scrolls));
	}

	public static void receiveProgress(ClientboundBountyProgressMessage message) {
		if (board == null) {
			return;
		}

		for (ClientboundBountyProgressMessage.Progress progress : message.progress()) {
			// Progress is written into the held scroll objects, so no screen is told; an entry
			// whose id is not on the board is skipped.
			board.scrolls().stream()
					.filter(scroll -> scroll.getId().equals(progress.scrollId()))
					.findFirst()
					.ifPresent(scroll -> scroll.setProgress(progress.current(), progress.target()));
		}
	}

	public static List<BountyScroll> getTakenScrolls() {
		return board == null ? List.of() : board.scrolls().stream()
				.filter(scroll -> !scroll.isOffered())
				.toList();
	}

	public static boolean hasSomethingToClaim() {
		if (board == null) {
			return false;
		}

		return !board.pendingRanks().isEmpty() || board.scrolls().stream().anyMatch(BountyScroll::isFinished);
	}

	public static boolean canTakeABounty() {
		if (board == null) {
			return false;
		}

		long taken = board.scrolls().stream()
				.filter(scroll -> !scroll.isOffered())
				.count();

		// Taken means not offered; e.g. 2 taken of 3 active slots with an offered scroll left
		// gives true.
		return taken < board.activeSlots() && board.scrolls().stream().anyMatch(BountyScroll::isOffered);
	}

	@SubscribeEvent
	public static void onLoggedOut(ClientPlayerNetworkEvent.LoggedOutEvent event) {
		board = null;
	}
}
