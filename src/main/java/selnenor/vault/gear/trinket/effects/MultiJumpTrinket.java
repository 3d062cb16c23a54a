/*
 * Each client tick that a usable multi-jump trinket is worn, reports the player and the trinket's
 * kind to AirJumpClient, which handles the mid-air jump. The kind is fixed when the trinket is
 * constructed, so each instance stands for a single kind.
 */
package selnenor.vault.gear.trinket.effects;

import selnenor.vault.client.AirJumpClient;
import selnenor.vault.gear.trinket.TrinketEffect;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * A trinket that adds a mid-air jump to the player.
 */
public class MultiJumpTrinket extends TrinketEffect.Simple {

	private final Kind kind;

	public MultiJumpTrinket(ResourceLocation name, Kind kind) {
		super(name);
		this.kind = kind;
	}

	@Override
	public void onWornTick(LivingEntity entity, ItemStack stack) {
		super.onWornTick(entity, stack);

		// Server ticks stop here because the client-only method below exists only on the client.
		if (!entity.m_183503_().m_5776_()) {
			return;
		}

		if (entity instanceof Player player && isUsable(stack, player)) {
			markWornOnClient(player);
		}
	}

	/**
	 * Informs the client that a trinket of this kind is worn and usable.
	 */
	@OnlyIn(Dist.CLIENT)
	private void markWornOnClient(Player player) {
		// Passes this instance's kind along with the player on every usable tick.
		AirJumpClient.markWorn(player, kind);
	}

	public enum Kind {
		FEATHER,
		CLOUDY;
	}
}
