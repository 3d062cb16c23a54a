/*
 * Turns a base cooldown in ticks into the cooldown a player gets. adjustCooldown applies per-skill
 * flat reductions, then scales by a share derived from combined cooldown speed.
 * adjustAbilityCooldown then raises that result to a floor based on the base cooldown and last
 * triples it for dash-family abilities under the counterstrike etching. Because the tripling comes
 * after the floor, a dash held at the floor still ends at three times it.
 */
package selnenor.vault.util.calc;

import selnenor.vault.core.event.CommonEvents;
import selnenor.vault.gear.attribute.ability.AbilityCooldownFlatAttribute;
import selnenor.vault.gear.attribute.ability.AbilityCooldownSpeedAttribute;
import selnenor.vault.gear.attribute.type.VaultGearAttributeTypeMerger;
import selnenor.vault.gear.etching.EtchingGearAttributes;
import selnenor.vault.gear.etching.EtchingHelper;
import selnenor.vault.gear.unique.CrownOfTheStorm;
import selnenor.vault.init.ModGearAttributes;
import selnenor.vault.skill.ability.effect.DashAbility;
import selnenor.vault.skill.ability.effect.DashWarpAbility;
import selnenor.vault.skill.base.Skill;
import selnenor.vault.snapshot.AttributeSnapshot;
import selnenor.vault.snapshot.AttributeSnapshotHelper;
import selnenor.vault.util.MathUtilities;

import javax.annotation.Nullable;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;

public class CooldownHelper {

    public static final int MINIMUM_ABILITY_COOLDOWN_TICKS = 10;
    private static final int COUNTERSTRIKE_DASH_COOLDOWN_MULTIPLIER = 3;

    public static int adjustAbilityCooldown(LivingEntity player, @Nullable Skill ability, int baseCooldownTicks) {
        int cooldownTicks = adjustCooldown(player, ability, baseCooldownTicks);
        cooldownTicks = atLeastMinimumAbilityCooldown(baseCooldownTicks, cooldownTicks);
        cooldownTicks = withCounterstrike(player, ability, cooldownTicks);
        return cooldownTicks;
    }
    /**
     * Returns the cooldown unchanged unless the skill is a DashAbility or DashWarpAbility and the
     * player has the COUNTERSTRIKE etching; a null ability is never dash-family, since instanceof
     * is false for null.
     */
    public static int withCounterstrike(LivingEntity player, @Nullable Skill ability, int cooldownTicks) {
        boolean isDashFamily = (ability instanceof DashAbility
                || ability instanceof DashWarpAbility);
        if (!isDashFamily || !EtchingHelper.hasEtching(player, EtchingGearAttributes.COUNTERSTRIKE)) {
            return cooldownTicks;
        }
        return cooldownTicks * COUNTERSTRIKE_DASH_COOLDOWN_MULTIPLIER;
    }

    /**
     * The result is never below the value from minimumAbilityCooldownTicks, so gear reductions
     * cannot push an ability cooldown past it.
     */
    public static int atLeastMinimumAbilityCooldown(int baseCooldownTicks, int cooldownTicks) {
        int minimumTicks = minimumAbilityCooldownTicks(baseCooldownTicks);
        return Math.max(cooldownTicks, minimumTicks);
    }

    public static int minimumAbilityCooldownTicks(int baseCooldownTicks) {
        return Mth.m_14045_(baseCooldownTicks, 0, MINIMUM_ABILITY_COOLDOWN_TICKS);
    }

    /**
     * Works in float so several reductions chain without rounding; only the final product goes
     * through Mth.m_14143_ and is kept at zero or above.
     */
    public static int adjustCooldown(LivingEntity player, @Nullable Skill ability, int cooldownTicks) {
        float cooldown = (float) cooldownTicks;
        AttributeSnapshot snapshot = AttributeSnapshotHelper.getInstance().getSnapshot(player);

        if (ability != null) {
            for (AbilityCooldownFlatAttribute reduction : snapshot.getAttributeValue(ModGearAttributes.ABILITY_COOLDOWN_FLAT, VaultGearAttributeTypeMerger.asList())) {
                // ability.up gets the running cooldown as its start value, so each reduction works
                // on the value the previous one left.
                cooldown = ability.up((skill, rangeIt) -> reduction.adjustCooldown(skill.getId(), rangeIt), cooldown);
            }
        }

        // Three speed sources are summed before one conversion to a share, so they are added
        // together rather than compounded.
        float cooldownSpeed = getCooldownSpeed(player)
                + getAbilityCooldownSpeed(snapshot, ability)
                + CrownOfTheStorm.cooldownSpeedWhileCloudIsUp(player, snapshot, ability);

        return Math.max(Mth.m_14143_(cooldown * cooldownShareForSpeed(cooldownSpeed)), 0);
    }

    public static float getCooldownSpeed(LivingEntity player) {
        AttributeSnapshot snapshot = AttributeSnapshotHelper.getInstance().getSnapshot(player);
        float base = snapshot.getAttributeValue(ModGearAttributes.COOLDOWN_SPEED, VaultGearAttributeTypeMerger.floatSum());
        // The percentile bonus scales the flat sum rather than adding to it; e.g. base 0.2 with
        // percentile 0.5 gives 0.2 + 0.1 = 0.3 before the event hook.
        float percentile = snapshot.getAttributeValue(ModGearAttributes.COOLDOWN_SPEED_PERCENTILE, VaultGearAttributeTypeMerger.floatSum()) * base;
        base += percentile;
        return CommonEvents.PLAYER_STAT.invoke(PlayerStat.COOLDOWN_SPEED, player, base).getValue();
    }

    public static float getCooldownShare(LivingEntity player) {
        return cooldownShareForSpeed(getCooldownSpeed(player));
    }

    public static float cooldownShareForSpeed(float cooldownSpeed) {
        return (float) MathUtilities.diminishingShare((double) cooldownSpeed, 1.0D);
    }

    /**
     * Gives 0 for a null ability; otherwise each attribute adds the sum of its speedFor values
     * over the skills that ability.up hands it, starting from 0.
     */
    private static float getAbilityCooldownSpeed(AttributeSnapshot snapshot, @Nullable Skill ability) {
        if (ability == null) return 0;
        float total = 0.0F;
        for (AbilityCooldownSpeedAttribute speed : snapshot.getAttributeValue(ModGearAttributes.ABILITY_COOLDOWN_SPEED, VaultGearAttributeTypeMerger.asList())) {
            total += ability.up((skill, subtotal) -> subtotal + speed.speedFor(skill.getId()), 0.0F);
        }
        return total;
    }

}
