/*
 * Grants players a stacking damage buff through the RELENTLESS_STRIKE effect. A qualifying hit in
 * LivingHurtEvent adds one stack, up to a cap taken from gear attributes, and lengthens the
 * duration per stack. A per-player map of the tick of the last granted stack enforces a 10-tick
 * gap between stacks. The nested effect class turns the stack count into a damage multiplier under
 * a UUID derived from its registry name, and sheds one stack at a time as it runs down. The
 * timestamp map is cleared on death, logout, effect removal and clearEffects, and the effect is
 * removed on dimension travel from a level holding a Vault.
 */
package selnenor.vault.util;

import selnenor.vault.core.event.CommonEvents;
import selnenor.vault.event.ActiveFlags;
import selnenor.vault.gear.attribute.custom.RelentlessStrikeAttribute;
import selnenor.vault.gear.attribute.type.VaultGearAttributeTypeMerger;
import selnenor.vault.init.ModEffects;
import selnenor.vault.init.ModGearAttributes;
import selnenor.vault.snapshot.AttributeSnapshot;
import selnenor.vault.snapshot.AttributeSnapshotHelper;
import selnenor.vault.util.calc.PlayerStat;
import selnenor.vault.util.damage.PlayerDamageHelper;
import selnenor.vault.world.data.ServerVaults;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeMap;
import net.minecraftforge.event.entity.EntityTravelToDimensionEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber
public final class PlayerRelentlessStrikeHelper {
    /**
     * Default stack cap when the player's gear lists no RelentlessStrikeAttribute, and the upper
     * bound used by getDamagePerHit.
     */
    public static final int MAX_STACKS = 10;
    /**
     * Ticks per stack: an effect with amplifier n is applied for RELENTLESS_DURATION_TICKS * (n +
     * 1) ticks, so three stacks last 180.
     */
    public static final int RELENTLESS_DURATION_TICKS = 60;

    // Store player -> Last attack time in a tick
    // to prevent spammy strikes from vanilla attack cooldowns
    private static final Map<UUID, Integer> LAST_ATTACK_TICK_MAP = new HashMap<>();

    private PlayerRelentlessStrikeHelper() {
    }

    /**
     * Feeds 0 through the PLAYER_STAT hook for RELENTLESS_STRIKE, rounds to the nearest int and
     * bounds it by 0 and MAX_STACKS; a stat of 3.6 becomes 4.
     */
    public static int getDamagePerHit(LivingEntity entity) {
        float difference = 0.0F;
        difference = CommonEvents.PLAYER_STAT.invoke(PlayerStat.RELENTLESS_STRIKE, entity, difference).getValue();

        return Mth.m_14045_(Math.round(difference), 0, MAX_STACKS);
    }

    /**
     * Reads the same stat as getDamagePerHit but leaves it unrounded; negative results become 0,
     * so -0.2 yields 0 while 0.05 stays 0.05.
     */
    public static float getDamagePerPoint(LivingEntity entity) {
        float pointValue = 0.0F;
        pointValue = CommonEvents.PLAYER_STAT.invoke(PlayerStat.RELENTLESS_STRIKE, entity, pointValue).getValue();

        return Math.max(0, pointValue);
    }

    /**
     * Converts the zero-based amplifier into a stack count: no effect means 0 stacks, amplifier 0
     * means 1 stack.
     */
    public static int getCurrentRetribution(LivingEntity entity) {
        MobEffectInstance effect = entity.m_21124_(ModEffects.RELENTLESS_STRIKE);
        if (effect == null) {
            return 0;
        }
        return effect.m_19564_() + 1;
    }

    @SubscribeEvent
    public static void on(EntityTravelToDimensionEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer)) return;
        ServerPlayer player = (ServerPlayer) event.getEntity();

        // Only clear retribution if the player's current level holds a Vault
        if (ServerVaults.get(player.m_183503_()).isEmpty()) return;

        player.m_21195_(ModEffects.RELENTLESS_STRIKE);
    }

    @SubscribeEvent
    public static void on(LivingHurtEvent event) {
        LivingEntity entityLiving = event.getEntityLiving();
        if (entityLiving.m_183503_().m_5776_()) return;
        if (!(event.getSource().m_7639_() instanceof ServerPlayer)) return;
        ServerPlayer player = (ServerPlayer) event.getSource().m_7639_();
        // Players without an entry default to tick 0. With a last stack at tick 100, hits before
        // tick 110 are ignored and a hit at 110 counts; rejected hits never move the window.
        int lastAttack = LAST_ATTACK_TICK_MAP.getOrDefault(player.m_142081_(), 0);

        // short attack cooldown is 10 ticks
        // using 10 as time between each strike
        if (lastAttack > player.f_19797_ - 10) return;

        // if the damage is from an extra strike going off
        // ignore it
        if (ActiveFlags.IS_JAVELIN_ATTACKING.isSet()) return;
        if (ActiveFlags.IS_AOE_ATTACKING.isSet()) return;
        if (ActiveFlags.IS_TOTEM_ATTACKING.isSet()) return;
        if (ActiveFlags.IS_CHARMED_ATTACKING.isSet()) return;
        if (ActiveFlags.IS_DOT_ATTACKING.isSet()) return;
        if (ActiveFlags.IS_REFLECT_ATTACKING.isSet()) return;
        if (ActiveFlags.IS_EFFECT_ATTACKING.isSet()) return;
        if (ActiveFlags.IS_THORNS_REFLECTING.isSet()) return;
        if (ActiveFlags.IS_FIRESHOT_ATTACKING.isSet()) return;
        if (ActiveFlags.IS_ARCANE_RAIL_ATTACKING.isSet()) return;
        if (ActiveFlags.IS_GLACIAL_SHATTER_ATTACKING.isSet()) return;
        if (ActiveFlags.IS_IMPLODE_ATTACKING.isSet()) return;

        // Players without a snapshot, or whose snapshot has neither a non-zero RELENTLESS_STRIKE
        // sum nor any RelentlessStrikeAttribute, gain no stack and keep their old timestamp.
        AttributeSnapshot snapshot;
        float relentlessStrikeDamage = 0;
        List<RelentlessStrikeAttribute> relentlessStrikeAttributes;
        if (AttributeSnapshotHelper.canHaveSnapshot(player)) {
            snapshot = AttributeSnapshotHelper.getInstance().getSnapshot(player);
            relentlessStrikeDamage = snapshot.getAttributeValue(ModGearAttributes.RELENTLESS_STRIKE, VaultGearAttributeTypeMerger.floatSum()).floatValue();
            relentlessStrikeAttributes = snapshot.getAttributeValueList(ModGearAttributes.RELENTLESS_STRIKE_ATTRIBUTE);
            if (!(relentlessStrikeDamage != 0 || !relentlessStrikeAttributes.isEmpty())) { return; }
        } else return;
        int maxStacks = MAX_STACKS;
        if(!relentlessStrikeAttributes.isEmpty()){
            // With several attributes the largest getMaxStackSize wins; the list is non-empty
            // here, so the orElse fallback is not reached.
            maxStacks = relentlessStrikeAttributes.stream().mapToInt(RelentlessStrikeAttribute::getMaxStackSize).max().orElse(MAX_STACKS);
        }

        MobEffectInstance effect = player.m_21124_(ModEffects.RELENTLESS_STRIKE);
        // The first stack is amplifier 0 for 60 ticks. Later hits raise the amplifier by one up to
        // maxStacks - 1 and reset the duration to 60 per stack: amplifier 2 becomes 3 with 240
        // ticks, and with maxStacks 5 a player at amplifier 4 stays there but is refreshed to 300.
        if (effect == null) {
            player.m_7292_(new MobEffectInstance(ModEffects.RELENTLESS_STRIKE, RELENTLESS_DURATION_TICKS, 0, false, false, true));
        } else {
            int amplifier = effect.m_19564_();
            int newAmplifier = Math.min(maxStacks - 1, amplifier + 1);
            player.m_7292_(new MobEffectInstance(ModEffects.RELENTLESS_STRIKE, RELENTLESS_DURATION_TICKS * (newAmplifier + 1), newAmplifier, false, false, true));
        }

        // Recorded only after a stack is granted, so the 10-tick window runs from the last
        // qualifying hit.
        LAST_ATTACK_TICK_MAP.put(player.m_142081_(), player.f_19797_);
    }

    @SubscribeEvent(priority = EventPriority.LOW)
    public static void on(LivingDeathEvent event) {
        if (!(event.getEntityLiving() instanceof ServerPlayer)) return;
        ServerPlayer player = (ServerPlayer) event.getEntityLiving();
        // Death and logout only drop the timestamp entry; the effect is not removed by these
        // handlers.
        LAST_ATTACK_TICK_MAP.remove(player.m_142081_());
    }

    @SubscribeEvent
    public static void on(PlayerEvent.PlayerLoggedOutEvent event) {
        if(!(event.getPlayer() instanceof ServerPlayer)) return;
        ServerPlayer player = (ServerPlayer) event.getPlayer();
        LAST_ATTACK_TICK_MAP.remove(player.m_142081_());
    }

    @SubscribeEvent
    public static void on(PlayerEvent.PlayerLoggedInEvent event) {
        if(!(event.getPlayer() instanceof ServerPlayer)) return;
        ServerPlayer player = (ServerPlayer) event.getPlayer();

        // On login an existing effect has m_6385_ called directly with its stored amplifier,
        // recomputing the damage multiplier from current gear and stats.
        MobEffectInstance instance = player.m_21124_(ModEffects.RELENTLESS_STRIKE);
        if(instance == null) return;
        // This cast requires ModEffects.RELENTLESS_STRIKE to be a RelentlessStrikeEffect; any
        // other MobEffect there would throw ClassCastException.
        RelentlessStrikeEffect effect = (RelentlessStrikeEffect) ModEffects.RELENTLESS_STRIKE;
        effect.m_6385_(player, player.m_21204_(), instance.m_19564_());
    }

    /**
     * Drops both the effect and the timestamp, so the next qualifying hit starts again at one
     * stack with no throttle.
     */
    public static void clearEffects(ServerPlayer player) {
        player.m_21195_(ModEffects.RELENTLESS_STRIKE);
        LAST_ATTACK_TICK_MAP.remove(player.m_142081_());
    }

    /**
     * Effect whose amplifier sets a damage multiplier and which loses one stack at a time as its
     * duration runs down.
     */
    public static class RelentlessStrikeEffect extends MobEffect {
        private final UUID uuid;

        public RelentlessStrikeEffect(int color, ResourceLocation resourceLocation) {
            super(MobEffectCategory.BENEFICIAL, color);
            this.setRegistryName(resourceLocation);
            // nameUUIDFromBytes gives the same UUID for the same registry name on every start, so
            // removeMultiplier finds the multiplier that applyMultiplier added earlier.
            this.uuid = UUID.nameUUIDFromBytes(resourceLocation.toString().getBytes(StandardCharsets.UTF_8));
        }

        @Override
        public boolean m_6584_(int duration, int amplifier) {
            // True once the remaining duration is at or below amplifier * 60: an amplifier 3
            // effect started at 240 ticks reaches this at 180, one stack's worth later; at
            // amplifier 0 it holds only once duration is 0 or less.
            return (amplifier * RELENTLESS_DURATION_TICKS) >= duration;
        }

        /**
         * Recurse the amount of removing and re-adding effect until we don't need to recurse anymore.
         * This cleans up the amplifier and duration of the effect
         */
        @Override
        public void m_6742_(@Nonnull LivingEntity livingEntity, int amplifier) {

            // Re-adding one amplifier lower for 60 * amplifier ticks keeps the 60-per-stack rule:
            // amplifier 3 returns as amplifier 2 for 180 ticks, and amplifier 0 is only removed.
            livingEntity.m_21195_(this);

            if (amplifier > 0) {
                livingEntity.m_7292_(new MobEffectInstance(this, RELENTLESS_DURATION_TICKS * amplifier, amplifier - 1, false, false, true));
            }
        }

        /**
         * The method is called AFTER the effect has been applied to the {@link LivingEntity}.
         * The same effect can exist on the {@link LivingEntity}, with different amplifiers.
         * <p>
         * It's up to us to properly modify the dmg multiplier when different stacks appear.
         *
         * @param livingEntity reserved
         * @param attributeMap reserved
         * @param amplifier    The amount of stacks on the player (0 indexed).
         */
        @Override
        @ParametersAreNonnullByDefault
        public void m_6385_(LivingEntity livingEntity, AttributeMap attributeMap, int amplifier) {
            if (livingEntity instanceof ServerPlayer) {
                ServerPlayer player = (ServerPlayer) livingEntity;
                // Starts from the stat value and raises it to the largest getAttackDamageIncrease
                // among the player's RelentlessStrikeAttribute entries; without a snapshot the
                // stat alone is used.
                float damagePerPoint = PlayerRelentlessStrikeHelper.getDamagePerPoint(livingEntity);
                if(AttributeSnapshotHelper.canHaveSnapshot(player)) {
                    AttributeSnapshot snapshot = AttributeSnapshotHelper.getInstance().getSnapshot(player);
                    List<RelentlessStrikeAttribute> attrs = snapshot.getAttributeValueList(ModGearAttributes.RELENTLESS_STRIKE_ATTRIBUTE);
                    for (RelentlessStrikeAttribute attr : attrs) {
                        damagePerPoint = Math.max(damagePerPoint, attr.getAttackDamageIncrease());
                    }
                }
                // The old multiplier is removed first so each change replaces it: at amplifier 2
                // with 0.05 per point the additive multiplier becomes 0.15, not 0.15 on top of the
                // earlier 0.10.
                PlayerDamageHelper.removeMultiplier(player, this.uuid);
                PlayerDamageHelper.applyMultiplier(this.uuid, player, (amplifier + 1) * damagePerPoint, PlayerDamageHelper.Operation.ADDITIVE_MULTIPLY);
            }
        }

        @Override
        @ParametersAreNonnullByDefault
        public void m_6386_(LivingEntity livingEntity, AttributeMap attributeMap, int amplifier) {
            if (livingEntity instanceof ServerPlayer) {
                ServerPlayer player = (ServerPlayer) livingEntity;

                // Will remove ALL multipliers sharing same uuid
                PlayerDamageHelper.removeMultiplier(player, this.uuid);
                // Clearing the timestamp means the first hit after the effect ends is not held
                // back by the 10-tick window.
                LAST_ATTACK_TICK_MAP.remove(player.m_142081_());
            }
        }
    }
}
