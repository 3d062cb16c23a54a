/*
 * Shields a player wearing a usable wall-climbing trinket from fly-into-wall damage just after a
 * grab. The client runs grip handling each tick through WallGripClient. On the server, armGrab
 * stores an expiry game time in the player's persistent data, and the attack handler cancels
 * fly-into-wall damage while that time has not passed and the trinket is worn and usable. armGrab
 * must therefore run before the damage, and at most 15 ticks before it.
 */
package selnenor.vault.gear.trinket.effects;

import selnenor.vault.client.WallGripClient;
import selnenor.vault.gear.trinket.TrinketEffect;
import selnenor.vault.gear.trinket.TrinketHelper;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber
public class WallClimbingTrinket extends TrinketEffect.Simple {
	/**
	 * Key in the player's persistent data holding the game time until which the grab stays armed.
	 */
	private static final String GRAB_ARMED_UNTIL_TAG = "the_vault_wall_grab_armed_until";
	/**
	 * At 20 ticks per second this is 0.75 seconds.
	 */
	private static final long GRAB_STAYS_ARMED_TICKS = 15;

	public WallClimbingTrinket(ResourceLocation name) {
		super(name);
	}

	public static boolean isWornAndUsable(Player player) {
		return TrinketHelper.getTrinkets(player, WallClimbingTrinket.class).stream()
				.anyMatch(trinket -> trinket.isUsable(player));
	}

	/**
	 * Arms the wall grab for a short number of ticks by storing its expiry game time
	 * in the player's persistent data.
	 */
	public static void armGrab(ServerPlayer player) {
		// Calling again overwrites the stored expiry, restarting the 15-tick window.
		player.getPersistentData().m_128356_(GRAB_ARMED_UNTIL_TAG, player.m_183503_().m_46467_() + GRAB_STAYS_ARMED_TICKS);
	}

	private static boolean isGrabArmed(ServerPlayer player) {
		long armedUntil = player.getPersistentData().m_128454_(GRAB_ARMED_UNTIL_TAG);
		long now = player.m_183503_().m_46467_();
		// Example: arming at time 100 stores 115; at 110 the difference is 5 <= 15, so it is
		// armed; at 116 it is not. The second test also rejects an expiry more than 15 ticks ahead
		// of now, which armGrab never writes.
		return armedUntil >= now && armedUntil - now <= GRAB_STAYS_ARMED_TICKS;
	}

	/**
	 * Cancels fly-into-wall damage while a grab is armed and the trinket is worn and usable.
	 */
	@SubscribeEvent
	public static void grabbingAWallPreventsKineticDamage(LivingAttackEvent event) {
		// Only fly-into-wall damage dealt to server players is considered; any other damage passes
		// through untouched.
		if (event.getSource() != DamageSource.f_19316_ || !(event.getEntityLiving() instanceof  ServerPlayer player)) {
			return;
		}

		// The armed check comes first, so worn trinkets are scanned only during an armed window.
		if (!isGrabArmed(player) || !isWornAndUsable(player)) {
			return;
		}

		// Canceling the attack event stops this damage from being applied.
		event.setCanceled(true);
	}

	@Override
	public void onWornTick(LivingEntity entity, ItemStack stack) {
		super.onWornTick(entity, stack);

		// Server ticks return here because grip handling runs only on the client.
		if (!entity.m_183503_().m_5776_()) {
			return;
		}

		if (entity instanceof Player player && isUsable(stack, player)) {
			onClientTick(player);
		}
	}

	/**
	 * Wall gripping is handled on the client.
	 */
	@OnlyIn(Dist.CLIENT)
	private void onClientTick(Player player) {
		WallGripClient.tick(player);
	}
}
