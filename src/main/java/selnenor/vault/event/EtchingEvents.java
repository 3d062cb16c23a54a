/*
 * Applies etching gear effects on the server. A successful block records the block and grants mana
 * from the best blocking-mana etching. A kill made while an arcane rail or lightning orb attack
 * flag is set advances those abilities' cooldowns. Both paths first require the acting entity to
 * be a ServerPlayer and read etchings through EtchingHelper. The nested implode effect keeps its
 * stacked regen total on a custom instance class, which its attribute hook reads to put one
 * multiply-base modifier on the player's mana regen attribute under a fixed UUID.
 */
package selnenor.vault.event;

import selnenor.vault.core.event.CommonEvents;
import selnenor.vault.core.event.common.EntityDamageBlockEvent;
import selnenor.vault.gear.etching.EtchingDamageConditions;
import selnenor.vault.gear.etching.EtchingGearAttributes;
import selnenor.vault.gear.etching.EtchingHelper;
import selnenor.vault.init.ModAttributes;
import selnenor.vault.init.ModEffects;
import selnenor.vault.mana.Mana;
import selnenor.vault.mana.ManaAction;
import selnenor.vault.skill.ability.effect.ArcaneRailAbility;
import selnenor.vault.skill.ability.effect.LightningOrbsAbility;
import selnenor.vault.skill.base.Skill;
import selnenor.vault.skill.tree.AbilityTree;
import selnenor.vault.world.data.PlayerAbilitiesData;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeMap;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(bus = Mod.EventBusSubscriber.Bus.FORGE)
public class EtchingEvents {

    /**
     * Passed as the floor argument to cutRemainingCooldown on every lightning orb kill, alongside
     * the etching's share of remaining cooldown.
     */
    public static final float KILL_COOLDOWN_CUT_FLOOR_SHARE = 0.05F;

    static {
        // Blocks arrive through the mod's own event registration in the static initializer rather
        // than a @SubscribeEvent method, so onBlock runs only for blocks reported as succeeded.
        CommonEvents.ENTITY_DAMAGE_BLOCK.blockSucceeded().register(EtchingEvents.class, EtchingEvents::onBlock);
    }

    private static void onBlock(EntityDamageBlockEvent.Data data) {
        if (!(data.getAttacked() instanceof ServerPlayer player)) {
            return;
        }
        // The block is recorded before and regardless of the etching lookup, so damage conditions
        // see it even when no blocking-mana etching is worn.
        EtchingDamageConditions.rememberBlock(player);
        EtchingHelper
                .getBestEtching(player, EtchingGearAttributes.BLOCKING_MANA)
                .ifPresent(stack -> {
                    // The etching's integer value is the flat mana granted for each successful
                    // block.
                    int mana = stack.getValue();
                    Mana.increase(player, ManaAction.PLAYER_ACTION, mana);
                });
    }

    @SubscribeEvent
    public static void onKill(LivingDeathEvent event) {
        if (!(event.getSource().m_7639_() instanceof ServerPlayer player)) {
            return;
        }
        // The two flags are checked independently, so a kill made with both set advances both
        // abilities.
        if (ActiveFlags.IS_ARCANE_RAIL_ATTACKING.isSet()) {
            // Only the presence of this etching matters here; its value is never read, and each
            // unlocked ArcaneRailAbility counts one recharge kill.
            EtchingHelper.getBestEtching(player, EtchingGearAttributes.ARCANE_RAIL_KILL_COOLDOWN).ifPresent(stack -> {
                AbilityTree abilities = PlayerAbilitiesData.get(player.m_183503_()).getAbilities(player);
                abilities.getAll(ArcaneRailAbility.class, Skill::isUnlocked).forEach(ArcaneRailAbility::countRechargeKill);
            });
        }
        if (ActiveFlags.IS_LIGHTNING_ORB_ATTACKING.isSet()) {
            EtchingHelper
                    .getBestEtchingValue(player, EtchingGearAttributes.LIGHTNING_ORB_KILL_COOLDOWN)
                    .ifPresent(shareOfRemaining -> {
                        AbilityTree abilities = PlayerAbilitiesData.get(player.m_183503_()).getAbilities(player);
                        abilities
                                .getAll(LightningOrbsAbility.class, Skill::isUnlocked)
                                .forEach(ability -> ability.cutRemainingCooldown(shareOfRemaining, KILL_COOLDOWN_CUT_FLOOR_SHARE));
                    });
        }
    }

    /**
     * Has no behaviour of its own beyond a beneficial category, the given color and the registry
     * name.
     */
    public static class LifeTapLuckyHitEffect extends MobEffect {
        public LifeTapLuckyHitEffect(int color, ResourceLocation id) {
            super(MobEffectCategory.BENEFICIAL, color);
            this.setRegistryName(id);
        }
    }

    public static class ImplodeManaRegenEffect extends MobEffect {
        private static final java.util.UUID UUID = java.util.UUID.fromString("c659ab5c-4e2d-4d51-9814-52eea3f1c1d5");
        /**
         * Caps the stacked total at five times the regen percent of the current kill.
         */
        private static final int MAXIMUM_STACKED_KILLS = 5;

        public ImplodeManaRegenEffect(int color, ResourceLocation id) {
            super(MobEffectCategory.BENEFICIAL, color);
            this.setRegistryName(id);
        }

        public static void addTo(ServerPlayer player, float regenPercent) {
            float total = regenPercent;
            MobEffectInstance current = player.m_21124_(ModEffects.IMPLODE_MANA_REGEN);
            if (current instanceof ImplodeManaRegenMobEffectInstance inst) {
                // Example: regenPercent 0.1 with 0.3 active gives min(0.4, 0.5) = 0.4, and once
                // 0.5 is reached further kills stay at 0.5. The cap scales with the incoming
                // value, so a kill with a larger percent raises it.
                total = Math.min(inst.manaRegen + regenPercent, regenPercent * MAXIMUM_STACKED_KILLS);
                player.m_21195_(ModEffects.IMPLODE_MANA_REGEN);
            } else if (current != null) {
                player.m_21195_(ModEffects.IMPLODE_MANA_REGEN);
            }
            // The new instance always lasts 200 ticks at amplifier 0, so each kill restarts the
            // full duration, and the stacked amount lives only in manaRegen.
            player.m_7292_(new ImplodeManaRegenMobEffectInstance(ModEffects.IMPLODE_MANA_REGEN, 200, 0, false, false, true, total));
        }

        @Override
        public void m_6385_(LivingEntity livingEntity, AttributeMap attributeMap, int amplifier) {
            if (!(livingEntity instanceof ServerPlayer player)) {
                return;
            }

            AttributeInstance attribute = player.m_21051_(ModAttributes.MANA_REGEN);
            if (attribute == null) {
                return;
            }

            // Only the custom instance carries manaRegen; any other instance of this effect clears
            // the modifier instead of adding one.
            if (player.m_21124_(this) instanceof ImplodeManaRegenMobEffectInstance inst) {
                // With MULTIPLY_BASE, a manaRegen of 0.4 adds 40% of the attribute's base value.
                AttributeModifier modifier = new AttributeModifier(UUID, "implode_mana_regen", inst.manaRegen, AttributeModifier.Operation.MULTIPLY_BASE);
                attribute.m_22118_(modifier);
            } else {
                attribute.m_22120_(UUID);
            }
        }

        @Override
        public void m_6386_(LivingEntity livingEntity, AttributeMap attributeMap, int amplifier) {
            if (!(livingEntity instanceof ServerPlayer player)) {
                return;
            }

            AttributeInstance attribute = player.m_21051_(ModAttributes.MANA_REGEN);
            if (attribute == null) {
                return;
            }
            // Removing by the fixed UUID clears whatever modifier this effect added, whatever
            // amount it held.
            attribute.m_22120_(UUID);
        }
    }

    public static class ImplodeManaRegenMobEffectInstance extends MobEffectInstance {
        /**
         * Total multiply-base regen fraction built up by addTo; it is fixed for the life of the
         * instance, so a change means a new instance.
         */
        public final float manaRegen;

        public ImplodeManaRegenMobEffectInstance(MobEffect effect, int duration, int amplifier, boolean ambient, boolean visible, boolean showIcon, float manaRegen) {
            super(effect, duration, amplifier, ambient, visible, showIcon);
            this.manaRegen = manaRegen;
        }
    }
}
