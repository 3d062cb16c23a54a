/*
 * Grants a fixed top-speed bonus of 0.30 to players wearing a usable momentum trinket.
 * topSpeedBonusOf answers the query for any side, while onWornTick tells MomentumClient every
 * client tick that the trinket is worn; on the server the tick does nothing beyond the base
 * behaviour.
 */
package selnenor.vault.gear.trinket.effects;

import selnenor.vault.client.momentum.MomentumClient;
import selnenor.vault.gear.trinket.TrinketEffect;
import selnenor.vault.gear.trinket.TrinketHelper;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

public class MomentumTrinket extends TrinketEffect.Simple {
	public static final double TOP_SPEED_BONUS = 0.30;

	public MomentumTrinket(ResourceLocation name) {
		super(name);
	}

	/**
	 * @return The top-speed bonus granted by a worn usable momentum
	 *         trinket, or 0 if there isn't one.
	 */
	public static double topSpeedBonusOf(Player player) {
		// Any number of usable momentum trinkets still yields one bonus of 0.30, so bonuses never
		// stack.
		boolean worn = TrinketHelper.getTrinkets(player, MomentumTrinket.class).stream().anyMatch(trinket -> trinket.isUsable(player));
		return worn ? TOP_SPEED_BONUS : 0;
	}

	@Override
	public void onWornTick(LivingEntity entity, ItemStack stack) {
		super.onWornTick(entity, stack);

		// Server ticks return here so the client-only method below is never called there.
		if (!entity.m_183503_().m_5776_()) {
			return;
		}
		// Checks only the ticking stack, unlike topSpeedBonusOf, which checks every worn momentum
		// trinket.
		if (entity instanceof Player player && isUsable(stack, player)) {
			markWornOnClient(player);
		}
	}

	/**
	 * Informs the client that the trinket is worn and usable.
	 */
	@OnlyIn(Dist.CLIENT)
	private void markWornOnClient(Player player) {
		MomentumClient.markWorn(player);
	}
}
