/*
 * Casts Nova abilities from etchings, always one tick after the trigger via ServerScheduler. A
 * rolled etching carries a spec ID and a share number. The spec is cast at the player's learned
 * Nova tier, dealing the base Nova's ability-power damage at that tier times the share. A level
 * etching casts the player's learned spec for free at the etched tier, clamped to the spec's
 * tiers. The throttled paths claim a per-player, per-etching slot in LAST_CAST_TICKS before
 * scheduling, so a rejected trigger schedules nothing.
 */
package selnenor.vault.gear.etching;

import com.mojang.datafixers.util.Pair;

import selnenor.vault.VaultMod;
import selnenor.vault.gear.attribute.VaultGearAttribute;
import selnenor.vault.init.ModConfigs;
import selnenor.vault.skill.ability.effect.spi.AbstractNovaAbility;
import selnenor.vault.skill.base.SpecializedSkill;
import selnenor.vault.skill.base.TieredSkill;
import selnenor.vault.skill.tree.AbilityTree;
import selnenor.vault.util.ServerScheduler;
import selnenor.vault.util.calc.AbilityPowerHelper;
import selnenor.vault.world.data.PlayerAbilitiesData;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.WeakHashMap;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

/**
 * Etchings that cast Nova: a rolled Nova spec dealing a share of the player's Nova damage, or
 * the player's learned Nova itself at an etched tier.
 */
public final class NovaCastEtchings
{
    /** IDs of the Nova ability and of its base spec in the abilities config. */
    private static final String NOVA_ABILITY_ID = "Nova";
    private static final String NOVA_BASE_SPEC_ID = "Nova_Base";

    /** Etched novas are cast this many ticks after their trigger. */
    private static final int CAST_DELAY_TICKS = 1;

    /** Minimum ticks between dash nova casts. */
    public static final int DASH_NOVA_TICKS_BETWEEN_CASTS = 160;

    /** Game time each player last cast through each etching, for the at-most-every throttles. */
    private static final Map<ServerPlayer, Map<VaultGearAttribute<?>, Long>> LAST_CAST_TICKS =
        Collections.synchronizedMap(new WeakHashMap<>());

    private NovaCastEtchings()
    {
    }

    /**
     * Casts the rolled Nova spec at {@code position} after the cast delay, if the player has the etching.
     */
    public static void castRolledNova(ServerPlayer player, VaultGearAttribute<Pair<String, Integer>> novaCastEtching, Vec3 position)
    {
        // This path is unthrottled: every call with the etching schedules its own cast.
        EtchingHelper.getBestEtchingValue(player, novaCastEtching)
            .ifPresent(roll -> scheduleRolledNova(player, roll, position));
    }

    /**
     * As {@link #castRolledNova}, but throttled per etching.
     */
    public static void castRolledNovaAtMostEvery(
        ServerPlayer player, VaultGearAttribute<Pair<String, Integer>> novaCastEtching, Vec3 position, int ticksBetweenCasts)
    {
        EtchingHelper.getBestEtchingValue(player, novaCastEtching).ifPresent(roll -> {
            // The cooldown is claimed at scheduling time, so a delayed cast that later finds no
            // Nova spec still uses up the window.
            if (startCastCooldown(player, novaCastEtching, ticksBetweenCasts)) {
                scheduleRolledNova(player, roll, position);
            }
        });
    }

    /**
     * Casts the player's own learned Nova spec for free at the etched tier, clamped to the spec's
     * tiers, at most once every {@code ticksBetweenCasts} per etching.
     */
    public static void castLearnedNovaAtLevelAtMostEvery(
        ServerPlayer player, VaultGearAttribute<Integer> novaLevelEtching, Vec3 position, int ticksBetweenCasts)
    {
        EtchingHelper.getBestEtchingValue(player, novaLevelEtching).ifPresent(level -> {
            if (!startCastCooldown(player, novaLevelEtching, ticksBetweenCasts)) return;

            // The spec ID is resolved at trigger time, while the tier clamp and the spec lookup
            // run inside the delayed task.
            String specId = learnedNovaSpecId(player);
            ServerScheduler.INSTANCE.scheduleForPlayer(player, CAST_DELAY_TICKS,
                () -> novaSpecAtTier(specId, clampedTier(specId, level))
                    .ifPresent(nova -> nova.castFreeAt(player, position)));
        });
    }

    private static boolean startCastCooldown(
        ServerPlayer player, VaultGearAttribute<?> novaCastEtching, int ticksBetweenCasts)
    {
        long gameTime = player.f_19853_.m_46467_();
        Map<VaultGearAttribute<?>, Long> lastCasts =
            LAST_CAST_TICKS.computeIfAbsent(player, p -> new HashMap<>());
        Long lastCast = lastCasts.get(novaCastEtching);
        // For example, with 160 ticks a cast at tick 1000 blocks calls through tick 1159 and
        // allows one at tick 1160. The first call per etching always passes, and different
        // attributes never block each other.
        if (lastCast != null && gameTime - lastCast < ticksBetweenCasts) return false;

        // The time is recorded only on success, so rejected calls don't extend the cooldown.
        lastCasts.put(novaCastEtching, gameTime);
        return true;
    }

    /** The spec the player learned under Nova when it has a tier above zero, or the base spec ID. */
    private static String learnedNovaSpecId(ServerPlayer player)
    {
        AbilityTree abilities = PlayerAbilitiesData.get(player.m_183503_()).getAbilities(player);
        // This falls back to the base spec when Nova is missing or unspecialized, when its spec
        // isn't tiered, or when its tier is zero.
        return abilities.getForId(NOVA_ABILITY_ID)
            .filter(SpecializedSkill.class::isInstance)
            .map(nova -> ((SpecializedSkill) nova).getSpecialization())
            .filter(spec -> spec instanceof TieredSkill tiered && tiered.getActualTier() > 0)
            .map(spec -> spec.getId())
            .orElse(NOVA_BASE_SPEC_ID);
    }

    /** Clamps {@code tier} between 1 and the spec's tier count. */
    private static int clampedTier(String specId, int tier)
    {
        // A spec that is absent from the config or not tiered counts as having one tier. For
        // example, etched level 7 on a 5-tier spec casts tier 5, and level 0 casts tier 1.
        int highestTier = ModConfigs.ABILITIES.getAbilityById(specId).orElse(null)
            instanceof TieredSkill spec ? spec.getTiers().size() : 1;
        return Math.max(1, Math.min(tier, highestTier));
    }

    private static void scheduleRolledNova(ServerPlayer player, Pair<String, Integer> roll, Vec3 position)
    {
        // The lambda calls the private overload that takes the roll pair, so the etching value
        // isn't looked up again when the cast runs.
        ServerScheduler.INSTANCE.scheduleForPlayer(player, CAST_DELAY_TICKS, () -> castRolledNova(player, roll, position));
    }

    /** Casts the rolled spec at the learned Nova tier, dealing the rolled share of the player's Nova damage. */
    private static void castRolledNova(ServerPlayer player, Pair<String, Integer> roll, Vec3 position)
    {
        // The tier is read when the delayed cast runs, not at the trigger.
        int novaTier = learnedNovaTier(player);
        // For example, ability power 100, a base Nova that deals 2.0 of it, and a shareOf result
        // of 0.25 give 100 × 2.0 × 0.25 = 50 damage.
        novaSpecAtTier(roll.getFirst(), novaTier).ifPresent(rolledNova -> rolledNova.castExtraAt(
            player, position, playerNovaDamage(player, novaTier) * AbilityEtchings.shareOf(roll.getSecond())));
    }

    /**
     * The damage the base Nova deals at {@code novaTier} from the player's ability power.
     */
    private static float playerNovaDamage(ServerPlayer player, int novaTier)
    {
        // A base spec that can't be found gives 0 damage, and the lookup logs an error.
        return novaSpecAtTier(NOVA_BASE_SPEC_ID, novaTier)
            .map(nova -> AbilityPowerHelper.getAbilityPower(player) * nova.getPercentAbilityPowerDealt())
            .orElse(0f);
    }

    /**
     * The spec's Nova ability at {@code tier}, or empty (logged) when the ID names no Nova spec.
     */
    private static Optional<AbstractNovaAbility> novaSpecAtTier(String specId, int tier)
    {
        // The tier child must itself be an AbstractNovaAbility. An unknown ID, a non-tiered spec
        // and a non-Nova child all end in the logged empty result.
        if (ModConfigs.ABILITIES.getAbilityById(specId).orElse(null) instanceof TieredSkill spec
            && spec.getChild(tier) instanceof AbstractNovaAbility nova) {
            return Optional.of(nova);
        }

        VaultMod.LOGGER.error("Nova cast etching names {}, which is not a Nova spec in abilities.json", specId);
        return Optional.empty();
    }

    private static int learnedNovaTier(ServerPlayer player)
    {
        AbilityTree abilities = PlayerAbilitiesData.get(player.m_183503_()).getAbilities(player);
        // This defaults to tier 1 when the player has no tiered Nova spec or its tier is zero, so
        // a rolled nova always finds a tier.
        return abilities.getForId(NOVA_ABILITY_ID)
            .filter(SpecializedSkill.class::isInstance)
            .map(s -> ((SpecializedSkill) s).getSpecialization())
            .filter(TieredSkill.class::isInstance)
            .map(s -> ((TieredSkill) s).getActualTier())
            .filter(t -> t > 0)
            .orElse(1);
    }
}
