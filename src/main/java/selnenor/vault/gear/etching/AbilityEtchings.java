/*
 * Turns the etchings a player wears into numbers for abilities: damage, echo, speed and
 * burning-target shares, extra counts, Vulnerable stacks and a projectile fan. Every query walks
 * EtchingHelper.getWornEtchingRolls and keeps only the rolls that boostsAbility accepts for the
 * requested kind and spec id. The scalar queries go through bestRolls, which keeps one best roll
 * per etching id. They then either turn each roll into a share with shareOf and add them, or add
 * their integer values. The fan instead compares every accepted Pair roll and keeps the widest.
 * Nothing applies until ModConfigs is initialized.
 */
package selnenor.vault.gear.etching;

import com.mojang.datafixers.util.Pair;

import selnenor.vault.config.gear.VaultEtchingConfig;
import selnenor.vault.effect.Burning;
import selnenor.vault.effect.VulnerableEffect;
import selnenor.vault.init.ModConfigs;
import selnenor.vault.skill.base.Skill;
import selnenor.vault.skill.base.TieredSkill;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;

public final class AbilityEtchings {
    // How long the Vulnerable stacks applied by an etching last.
    public static final int VULNERABLE_TICKS = 60;

    private AbilityEtchings() {
    }

    /**
     * Extra damage share for an ability, summed over the worn etchings that boost
     * it. Each etching counts once, with its best worn roll.
     */
    public static float damageShare(LivingEntity player, String abilitySpecId) {
        return summedShare(player, VaultEtchingConfig.AbilityEtchingKind.MORE, abilitySpecId);
    }

    /**
     * Echo share for an ability, summed over the worn etchings that boost it.
     */
    public static float echoShare(LivingEntity player, String abilitySpecId) {
        return summedShare(player, VaultEtchingConfig.AbilityEtchingKind.ECHO, abilitySpecId);
    }

    /**
     * Projectile speed share for an ability, summed over the worn etchings that
     * boost it.
     */
    public static float projectileSpeedShare(LivingEntity player, String abilitySpecId) {
        return summedShare(player, VaultEtchingConfig.AbilityEtchingKind.SPEED, abilitySpecId);
    }

    /**
     * The extra damage share this ability deals a burning target, summed over the
     * worn etchings that boost it. 0 when the target is not burning.
     */
    public static float burningTargetShare(LivingEntity player, String abilitySpecId, LivingEntity target) {
        // The burning check comes first, so no etchings are read for a target that is not burning.
        return Burning.isBurning(target)
                ? summedShare(player, VaultEtchingConfig.AbilityEtchingKind.MORE_VS_BURNING, abilitySpecId)
                : 0F;
    }

    private static float summedShare(
            LivingEntity player,
            VaultEtchingConfig.AbilityEtchingKind kind,
            String abilitySpecId
    ) {
        // Rolls are added as shares: an Integer 15 on one etching and a Float 0.1 on another give
        // 0.15 + 0.1 = 0.25. With no matching rolls the result is 0.
        float share = 0F;

        for (Number value : bestRolls(player, kind, abilitySpecId)) {
            share += shareOf(value);
        }

        return share;
    }

    /**
     * Extra count for an ability, summed over the worn etchings that boost it.
     */
    public static int extraCount(LivingEntity player, String abilitySpecId) {
        int extra = 0;

        for (Number value : bestRolls(player, VaultEtchingConfig.AbilityEtchingKind.COUNT, abilitySpecId)) {
            // intValue truncates, so a roll of 2.7 adds 2.
            extra += value.intValue();
        }

        return extra;
    }

    /**
     * The projectile fan for an ability: the widest fan among the worn etchings
     * that boost it, as ordered by {@link ProjectileFan#isWiderThan}. Each roll is
     * a pair of the damage share and the extra projectile count.
     * {@link ProjectileFan#NONE} when nothing applies.
     */
    public static ProjectileFan fan(LivingEntity player, String abilitySpecId) {
        ProjectileFan fan = ProjectileFan.NONE;

        // boostsAbility reads ModConfigs.ETCHINGS, so this guard must come before any roll is
        // checked.
        if (!ModConfigs.isInitialized()) {
            return fan;
        }

        for (EtchingHelper.WornEtchingRoll worn : EtchingHelper.getWornEtchingRolls(player)) {
            if (!boostsAbility(worn, VaultEtchingConfig.AbilityEtchingKind.FAN, abilitySpecId)) {
                continue;
            }

            // A roll of any other shape is skipped without a cast.
            if (!(worn.roll().getValue() instanceof Pair<?, ?> roll)
                    || !(roll.getFirst() instanceof Number scale)
                    || !(roll.getSecond() instanceof Number count)) {
                continue;
            }

            // Unlike bestRolls, nothing is merged per etching here: every accepted roll is
            // compared, and a fan that is not wider than NONE never replaces it.
            ProjectileFan found = new ProjectileFan(count.intValue(), scale.floatValue());

            if (found.isWiderThan(fan)) {
                fan = found;
            }
        }

        return fan;
    }

    /**
     * Vulnerable stacks an ability applies, summed over the worn etchings that
     * boost it.
     */
    public static int vulnerableStacks(LivingEntity player, String abilitySpecId) {
        int stacks = 0;

        for (Number value : bestRolls(player, VaultEtchingConfig.AbilityEtchingKind.VULNERABLE, abilitySpecId)) {
            stacks += value.intValue();
        }

        return stacks;
    }

    /**
     * Applies Vulnerable with these stacks to {@code target} for
     * {@link #VULNERABLE_TICKS}, if the ability has any.
     */
    public static void applyVulnerable(LivingEntity player, String abilitySpecId, LivingEntity target) {
        int stacks = vulnerableStacks(player, abilitySpecId);

        // A sum of zero or less applies nothing, so the target is left untouched.
        if (stacks > 0) {
            target.m_7292_(VulnerableEffect.withStacks(stacks, VULNERABLE_TICKS));
        }
    }

    /**
     * The same share for a live {@link Skill}, keyed by {@link #specIdOf}.
     */
    public static float damageShare(LivingEntity player, Skill ability) {
        return damageShare(player, specIdOf(ability));
    }

    /**
     * The spec id the etchings key by: the id of the first {@link TieredSkill}
     * found walking up the {@code parent} chain from the ability. A skill with no
     * tier in its chain reports its own id.
     */
    public static String specIdOf(Skill ability) {
        // If the ability's parent is a TieredSkill, the parent's id is used. If the ability is
        // itself tiered, its own id wins because the walk starts there.
        for (Skill node = ability; node != null; node = node.getParent()) {
            if (node instanceof TieredSkill) {
                return node.getId();
            }
        }

        return ability.getId();
    }

    // Integer rolls are whole percentages; other numbers are already shares.
    public static float shareOf(Number roll) {
        // Only Integer counts as a percentage, so 25 becomes 0.25. A Float 0.25 passes through as
        // 0.25, and any other Number goes through floatValue unchanged.
        return roll instanceof Integer percentage ? percentage / 100F : roll.floatValue();
    }

    /**
     * The roll of every worn etching that boosts this kind of this ability,
     * deduplicated to the best roll per etching.
     */
    private static Collection<Number> bestRolls(
            LivingEntity player,
            VaultEtchingConfig.AbilityEtchingKind kind,
            String abilitySpecId
    ) {
        // LinkedHashMap keeps etchings in the order they are first met, so the sums add up in a
        // stable order.
        Map<ResourceLocation, Number> best = new LinkedHashMap<>();

        if (!ModConfigs.isInitialized()) {
            return best.values();
        }

        for (EtchingHelper.WornEtchingRoll worn : EtchingHelper.getWornEtchingRolls(player)) {
            if (boostsAbility(worn, kind, abilitySpecId)
                    && worn.roll().getValue() instanceof Number value) {
                // merge compares by doubleValue, so Integer and Float rolls can mix, and on a tie
                // the earlier roll stays. The same etching worn twice with 10 and 20 counts once,
                // as 20.
                best.merge(worn.etchingId(), value,
                        (current, candidate) -> candidate.doubleValue() > current.doubleValue() ? candidate : current);
            }
        }

        // The result is the map's values view, which is empty when nothing matched.
        return best.values();
    }

    /**
     * An etching boosts the ability only when its config says so and the worn
     * roll is on the attribute the etching maps to.
     */
    private static boolean boostsAbility(
            EtchingHelper.WornEtchingRoll worn,
            VaultEtchingConfig.AbilityEtchingKind kind,
            String abilitySpecId
    ) {
        // An etching id with no config entry never boosts anything.
        VaultEtchingConfig.EtchingEntry entry = ModConfigs.ETCHINGS.getEtchingConfig(worn.etchingId());

        return entry != null
                && entry.boostsAbility(kind, abilitySpecId)
                && worn.roll().getAttribute() == EtchingHelper.attributeOf(worn.etchingId());
    }
}
