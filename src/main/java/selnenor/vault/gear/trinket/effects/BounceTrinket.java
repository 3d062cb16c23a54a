/*
 * Bounces a player who falls more than 2.5 blocks while wearing a usable bounce trinket and
 * holding jump. Two event handlers catch falls, one for falls while flight is allowed and one for
 * ordinary falls, and both act only on the client side. Each drops short falls and players without
 * a usable trinket, then passes the fall distance to the client bounce code. Only the ordinary
 * fall handler cancels its event, and only when a bounce happened.
 */
package selnenor.vault.gear.trinket.effects;

import selnenor.vault.client.BounceClient;
import selnenor.vault.gear.trinket.TrinketEffect;
import selnenor.vault.gear.trinket.TrinketHelper;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.event.entity.living.LivingFallEvent;
import net.minecraftforge.event.entity.player.PlayerFlyableFallEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber
public class BounceTrinket extends TrinketEffect.Simple {

	/**
	 * Falls must be strictly longer than this, so a fall of exactly 2.5 never bounces because both
	 * handlers test with <=.
	 */
	private static final float SHORTEST_FALL_THAT_BOUNCES = 2.5f;

	public BounceTrinket(ResourceLocation name) {
		super(name);
	}

	/**
	 * Whether the player wears at least one usable bounce trinket.
	 */
	public static boolean isWornAndUsable(Player player) {
		return TrinketHelper.getTrinkets(player, BounceTrinket.class).stream()
			.anyMatch(trinketStack -> trinketStack.isUsable(player));
	}

	@SubscribeEvent
	public static void onFallWhileAllowedToFly(PlayerFlyableFallEvent event) {
		Player player = event.getPlayer();
		// Ignored on the server side, so the client-only bounce method is never reached there.
		if (!player.m_183503_().m_5776_()) {
			return;
		}

		if (event.getDistance() <= SHORTEST_FALL_THAT_BOUNCES || !isWornAndUsable(player)) {
			return;
		}

		// The bounce result is discarded here, so this event is never canceled.
		bouncesOnClient(player, event.getDistance());
	}

	/**
	 * HIGHEST priority and receiveCanceled let this handler run before other listeners and even
	 * after one of them has canceled the fall.
	 */
	@SubscribeEvent(priority = EventPriority.HIGHEST, receiveCanceled = true)
	public static void onFall(LivingFallEvent event) {
		if (!(event.getEntityLiving() instanceof Player player) || !player.m_183503_().m_5776_()) {
			return;
		}

		if (event.getDistance() <= SHORTEST_FALL_THAT_BOUNCES || !isWornAndUsable(player)) {
			return;
		}

		if (bouncesOnClient(player, event.getDistance())) {
			// Canceling the fall event keeps fall damage from being applied for this landing.
			event.setCanceled(true);
		}
	}

	/**
	 * Lets the client bounce the player if jump is held.
	 *
	 * @return whether the player bounced
	 */
	@OnlyIn(Dist.CLIENT)
	private static boolean bouncesOnClient(Player player, float fallDistance) {
		return BounceClient.bounceIfJumpIsHeld(player, fallDistance);
	}
}
