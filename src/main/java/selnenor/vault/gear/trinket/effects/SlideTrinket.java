/*
 * Decides whether a player slides over edges, with separate rules on each side. The client keeps
 * the answer in a static flag set through markSlidingOnThisClient and read back by
 * slidesOverEdges. The server instead works it out from horizontal speed and worn trinkets. Each
 * client tick, a worn usable trinket also notifies SlideClient.
 */
package selnenor.vault.gear.trinket.effects;

import selnenor.vault.client.slide.SlideClient;
import selnenor.vault.gear.trinket.TrinketEffect;
import selnenor.vault.gear.trinket.TrinketHelper;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

public class SlideTrinket extends TrinketEffect.Simple {
	/**
	 * A player whose horizontal movement squared falls below this minimum cannot slide
	 */
	private static final double SLOWEST_SLIDE_SPEED_SQUARED = 0.0625; // 0.25 blocks / tick, 5 blocks in one second

	public SlideTrinket(ResourceLocation name) {
		super(name);
	}

	/**
	 * Whether the local player is currently sliding; only meaningful on the client.
	 */
	private static boolean slidingOnThisClient;

	/**
	 * The flag is static, so the last value set applies to every player passed to slidesOverEdges
	 * in the client process.
	 */
	public static void markSlidingOnThisClient(boolean sliding) {
		slidingOnThisClient = sliding;
	}

	/**
	 * On the client, answers from the locally set sliding flag. On the server, the player
	 * slides if moving fast enough horizontally and wearing a usable slide trinket.
	 */
	public static boolean slidesOverEdges(Player player, Vec3 movement) {
		if (player.m_183503_().m_5776_()) {
			return slidingOnThisClient;
		}
		// Example: movement (0.2, y, 0.2) gives 0.04 + 0.04 = 0.08 >= 0.0625, so the trinket check
		// runs; (0.2, y, 0.1) gives 0.05 and returns false without looking at trinkets.
		return movement.m_165925_() >= SLOWEST_SLIDE_SPEED_SQUARED && TrinketHelper.getTrinkets(player, SlideTrinket.class).stream()
				.anyMatch(trinket -> trinket.isUsable(player));
	}

	@Override
	public void onWornTick(LivingEntity entity, ItemStack stack) {
		super.onWornTick(entity, stack);

		// Only client ticks notify SlideClient; server ticks return here.
		if (!entity.m_183503_().m_5776_()) {
			return;
		}

		if (entity instanceof Player player && isUsable(stack, player)) {
			markWornOnClient(player);
		}
	}

	/**
	 * Informs the client that the trinket is worn and usable.
	 */
	@OnlyIn(Dist.CLIENT)
	private void markWornOnClient(Player player) {
		SlideClient.markWorn(player);
	}
}
