/*
 * Supplies the extra ability-cooldown speed a carrier gets while owning a live storm, taken from
 * the strongest grant in the caster's snapshot. The speed-up never applies to Storm Arrow or to
 * abilities under it, and every failed check returns zero.
 */
package selnenor.vault.gear.unique;

import selnenor.vault.entity.entity.VaultStormEntity;
import selnenor.vault.init.ModGearAttributes;
import selnenor.vault.skill.base.Skill;
import selnenor.vault.snapshot.AttributeSnapshot;

import javax.annotation.Nullable;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

/**
 * <b>Crown of the Storm</b> — while the carrier owns a live storm, every other
 * ability's cooldown runs faster by the {@code vault_gear_crown_of_the_storm} value.
 */
public final class CrownOfTheStorm {

    private CrownOfTheStorm() {
    }

    /**
     * The cooldown speed-up for {@code ability}, or zero when there is no ability, the
     * caster is not a server player, the ability is Storm Arrow or the caster has no
     * live storm.
     */
    public static float cooldownSpeedWhileCloudIsUp(
            LivingEntity caster, AttributeSnapshot casterSnapshot, @Nullable Skill ability
    ) {
        if (ability == null || !(caster instanceof ServerPlayer player)) {
            return 0.0F;
        }
        float cooldownSpeed = StrongestCopy.of(casterSnapshot, ModGearAttributes.CROWN_OF_THE_STORM);
        // The cheap checks run first; the live-storm lookup only happens for a positive grant on
        // an ability that is not Storm Arrow.
        if (cooldownSpeed <= 0.0F || isStormArrow(ability) || !VaultStormEntity.ownsLiveStorm(player)) {
            return 0.0F;
        }
        return cooldownSpeed;
    }

    /**
     * Whether the ability or any of its parents is Storm Arrow.
     */
    private static boolean isStormArrow(Skill ability) {
        // The fold starts at false, and the or keeps it true once any skill in the chain has the
        // Storm_Arrow id.
        return ability.up((skill, found) -> found || "Storm_Arrow".equals(skill.getId()), false);
    }
}
