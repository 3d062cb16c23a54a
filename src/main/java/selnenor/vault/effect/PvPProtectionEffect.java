/*
 * Shields a player who has this effect from attacks by other players. This only holds inside a PvP
 * vault whose first PvP objective has not yet finished its countdown. Anything else can still hurt
 * the player, and so can the player's own damage. The effect has no per-tick work, and its
 * duration handling comes from InfiniteDurationEffect.
 */
package selnenor.vault.effect;

import selnenor.vault.core.vault.Vault;
import selnenor.vault.core.vault.VaultUtils;
import selnenor.vault.core.vault.objective.PvPObjective;
import selnenor.vault.init.ModEffects;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "the_vault", bus = Mod.EventBusSubscriber.Bus.FORGE)
public class PvPProtectionEffect extends InfiniteDurationEffect {
	public PvPProtectionEffect(MobEffectCategory category, int color, ResourceLocation id) {
		super(category, color, id);
	}
	
	/**
	 * Runs at HIGHEST priority so the attack is cancelled before lower-priority listeners react to
	 * it.
	 */
	@SubscribeEvent(priority = EventPriority.HIGHEST)
	public static void onLivingAttack(LivingAttackEvent event) {
		LivingEntity target = event.getEntityLiving();
		
		if (!(target instanceof Player player)) {
			return;
		}
		
		// Vault state is only checked on the server.
		if (player.f_19853_.f_46443_) {
			return;
		}
		
		if (!player.m_21023_(ModEffects.PVP_PROTECTION)) {
			return;
		}
		
		// Outside any vault, or in a vault that is not PvP, the attack goes through unchanged.
		VaultUtils.getVault(player.f_19853_).filter(VaultUtils::isPvPVault).ifPresent(vault -> {
			PvPObjective objective = vault.get(Vault.OBJECTIVES).getAll(PvPObjective.class)
					.stream().findFirst().orElse(null);
			
			// With no PvP objective present, nothing is cancelled; protection ends once
			// COUNTDOWN_FINISHED is set.
			if (objective != null && !objective.has(PvPObjective.COUNTDOWN_FINISHED)) {
				Entity sourceEntity = event.getSource().m_7639_();
				// Only a player source other than the target counts, so mobs and self-inflicted
				// damage are never blocked.
				if (sourceEntity instanceof Player attacker && attacker != player) {
					event.setCanceled(true);
				}
			}
		});
	}
	
	@Override
	public boolean m_6584_(int duration, int amplifier) {
		return false;
	}
}
