/*
 * Shows a player's ascension rank as a shimmering badge. It rebuilds display components so their
 * rank chip uses the shimmer badge, and it reads a player's rank from their tab-list display name.
 * It also puts that badge in front of the player's nameplate whenever a rank is found there.
 */
package selnenor.vault.client.render;

import selnenor.vault.ascension.AscensionRankBadge;
import selnenor.vault.client.gui.helper.ShimmerText;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderNameplateEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(Dist.CLIENT)
public final class AscensionRankShimmer {

	private AscensionRankShimmer() {
	}

	/**
	 * Colours the rank digits with a shimmer running between the two given colours, then wraps
	 * them in the framing that AscensionRankBadge supplies.
	 */
	public static MutableComponent badge(int rank) {
		return AscensionRankBadge.framing(rank, ShimmerText.shimmer(
				String.valueOf(rank), 0x3FE6EA, 0xE6FFFF));
	}

	/**
	 * Only the first sibling that AscensionRankBadge recognises as a rank is swapped for a shimmer
	 * badge. Every other sibling is kept in its original order.
	 */
	public static Component shimmerBadges(Component name) {
		List<Component> chips = name.m_7360_();
		int rankChip = -1;
		for (int i = 0; i < chips.size(); i++) {
			if (AscensionRankBadge.rankOf(chips.get(i)).isPresent()) {
				rankChip = i;
				break;
			}
		}
		// With no rank chip, the same instance is returned, not a copy.
		if (rankChip < 0) {
			return name;
		}
		// Copies the root content and style without its siblings, so the siblings can be appended
		// again one by one.
		MutableComponent out = name.m_6879_().m_6270_(name.m_7383_());
		for (int i = 0; i < chips.size(); i++) {
			Component chip = chips.get(i);
			out.m_7220_(i == rankChip ? badge(AscensionRankBadge.rankOf(chip).orElseThrow()) : chip);
		}
		return out;
	}

	/**
	 * Empty when there is no connection, when the player is not in the tab list, or when they have
	 * no display name. Otherwise it returns the first rank chip found.
	 */
	public static Optional<Integer> shownRankOf(UUID playerId) {
		ClientPacketListener connection = Minecraft.m_91087_().m_91403_();
		if (connection == null) {
			return Optional.empty();
		}
		PlayerInfo info = connection.m_104949_(playerId);
		if (info == null || info.m_105342_() == null) {
			return Optional.empty();
		}
		for (Component chip : info.m_105342_().m_7360_()) {
			Optional<Integer> rank = AscensionRankBadge.rankOf(chip);
			if (rank.isPresent()) {
				return rank;
			}
		}
		return Optional.empty();
	}

	@SubscribeEvent
	public static void onRenderNameplate(RenderNameplateEvent event) {
		if (!(event.getEntity() instanceof Player player)) {
			return;
		}
		// The badge and a single space are put before the existing nameplate content. Players with
		// no rank chip keep their nameplate unchanged.
		shownRankOf(player.m_142081_()).ifPresent(rank -> event.setContent(
				new TextComponent("").m_7220_(badge(rank)).m_130946_(" ").m_7220_(event.getContent())));
	}
}
