/*
 * Listens on the Forge bus for effects being added to, removed from or expiring on a living
 * entity, and mirrors each change to clients with a network message. The add path and the removal
 * path share the same two checks: they return early when the entity's f_19853_.f_46443_ flag is
 * set, and they skip effects outside the set chosen for players or for other mobs. A player's
 * changes go to the entities tracking that player, while a mob's changes also go to the mob
 * itself.
 */
package selnenor.vault.event;

import selnenor.vault.init.ModEffects;
import selnenor.vault.init.ModNetwork;
import selnenor.vault.network.message.ClientboundMobEffectRemoveMessage;
import selnenor.vault.network.message.ClientboundMobEffectUpdateMessage;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.entity.living.PotionEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.PacketDistributor;

@Mod.EventBusSubscriber(bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class MobEffectClientSyncEvent {
	@SubscribeEvent
	public static void on(PotionEvent.PotionAddedEvent event) {
		LivingEntity livingEntity = event.getEntityLiving();
		if(livingEntity.f_19853_.f_46443_) {
			return;
		}
		
		MobEffectInstance effectInstance = event.getPotionEffect();
		if(!isSyncedToOthers(livingEntity, effectInstance.m_19544_())) {
			return;
		}
		
		ModNetwork.send(new ClientboundMobEffectUpdateMessage(livingEntity.m_142049_(), effectInstance), trackersOf(livingEntity));
	}

	/**
	 * Players are checked against SYNC_TO_TRACKING_ON_PLAYER and every other living entity against
	 * SYNC_TO_CLIENT_ON_MOB, so an effect listed only for mobs is never sent for a player.
	 */
	private static boolean isSyncedToOthers(LivingEntity livingEntity, MobEffect effect) {
		return livingEntity instanceof Player
		 ? ModEffects.SYNC_TO_TRACKING_ON_PLAYER.contains(effect)
		 : ModEffects.SYNC_TO_CLIENT_ON_MOB.contains(effect);
	}

	private static PacketDistributor.PacketTarget trackersOf(LivingEntity livingEntity) {
		return livingEntity instanceof Player
		 ? PacketDistributor.TRACKING_ENTITY.with(() -> livingEntity)
		 : PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> livingEntity);
	}

	@SubscribeEvent
	public static void on(PotionEvent.PotionRemoveEvent event) {
		syncRemoveEvent(event.getEntityLiving(), event.getPotionEffect());
	}

	/**
	 * Expiry sends the same remove message as removal, so clients cannot tell the two apart.
	 */
	@SubscribeEvent
	public static void on(PotionEvent.PotionExpiryEvent event) {
		syncRemoveEvent(event.getEntityLiving(), event.getPotionEffect());
	}

	private static void syncRemoveEvent(LivingEntity livingEntity, MobEffectInstance effectInstance) {
		if(livingEntity.f_19853_.f_46443_) {
			return;
		}
		
		// A null instance sends nothing.
		if(effectInstance == null || !isSyncedToOthers(livingEntity, effectInstance.m_19544_())) {
			return;
		}
		
		// Only the effect type is sent on removal, whereas the add message carries the whole
		// instance.
		ModNetwork.send(new ClientboundMobEffectRemoveMessage(livingEntity.m_142049_(), effectInstance.m_19544_()), trackersOf(livingEntity));
	}

	private MobEffectClientSyncEvent() { }
}
