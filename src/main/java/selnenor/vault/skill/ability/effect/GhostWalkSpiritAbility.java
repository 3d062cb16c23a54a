/*
 * Gives the spirit variant of ghost walk its own effect, ModEffects.GHOST_WALK_SPIRIT_WALK, and
 * removes that effect from a server player early in two cases. One is while the game mode accessor
 * reports block destruction on a tick, and the other is when the player opens a container. Both
 * static handlers are registered on the Forge bus for mod id the_vault. Each looks up the player's
 * unlocked abilities of this class and calls m_21195_ with each one's effect. SpiritWalkEffect
 * casts an etching-rolled nova at the player's position before running the base ghost walk logic.
 */
package selnenor.vault.skill.ability.effect;

import selnenor.vault.gear.etching.EtchingGearAttributes;
import selnenor.vault.gear.etching.NovaCastEtchings;
import selnenor.vault.init.ModEffects;
import selnenor.vault.mixin.AccessorServerPlayerGameMode;
import selnenor.vault.skill.base.Skill;
import selnenor.vault.skill.tree.AbilityTree;
import selnenor.vault.world.data.PlayerAbilitiesData;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeMap;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerContainerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "the_vault", bus = Mod.EventBusSubscriber.Bus.FORGE)
public class GhostWalkSpiritAbility extends GhostWalkAbility {
    public GhostWalkSpiritAbility(int unlockLevel, int learnPointCost, int regretPointCost, int cooldownTicks, float manaCost, int durationTicks) {
        super(unlockLevel, learnPointCost, regretPointCost, cooldownTicks, manaCost, durationTicks);
    }

    public GhostWalkSpiritAbility() {
    }

    @Override
    protected MobEffect getEffect() {
        return ModEffects.GHOST_WALK_SPIRIT_WALK;
    }

    @SubscribeEvent
    public static void on(TickEvent.PlayerTickEvent event) {
        // Checked every player tick, so breaking a block ends the effect within one tick of
        // starting. Client-side players are ignored.
        if (event.player instanceof ServerPlayer player && ((AccessorServerPlayerGameMode) player.f_8941_).isDestroyingBlock()) {
            AbilityTree abilities = PlayerAbilitiesData.get(player.m_183503_()).getAbilities(player);
            // Only unlocked instances are considered, so a player who has not unlocked this
            // variant keeps any other ghost walk effect.
            for (GhostWalkSpiritAbility ability : abilities.getAll(GhostWalkSpiritAbility.class, Skill::isUnlocked)) {
                player.m_21195_(ability.getEffect());
            }
        }
    }

    @SubscribeEvent
    public static void on(PlayerContainerEvent.Open event) {
        if (event.getPlayer() instanceof ServerPlayer player) {
            AbilityTree abilities = PlayerAbilitiesData.get(player.m_183503_()).getAbilities(player);
            for (GhostWalkSpiritAbility ability : abilities.getAll(GhostWalkSpiritAbility.class, Skill::isUnlocked)) {
                player.m_21195_(ability.getEffect());
            }
        }
    }

    /**
     * Effect object behind GHOST_WALK_SPIRIT_WALK; it adds the nova to the inherited ghost walk
     * behaviour.
     */
    public static class SpiritWalkEffect extends GhostWalkEffect {
        public SpiritWalkEffect(MobEffectCategory category, int color, ResourceLocation id) {
            super(category, color, id);
        }

        @Override
        public void m_6386_(LivingEntity livingEntity, AttributeMap attributeMap, int amplifier) {
            if (livingEntity instanceof ServerPlayer player) {
                // The nova is driven by the SPIRIT_WALK_ABILITY etching and centred on
                // player.m_20182_(). It runs before super, so it fires even if the base behaviour
                // changes state afterwards.
                NovaCastEtchings.castRolledNova(player, EtchingGearAttributes.SPIRIT_WALK_ABILITY, player.m_20182_());
            }

            super.m_6386_(livingEntity, attributeMap, amplifier);
        }
    }
}
