/*
 * Finds the nearest entity that a summon should be sent after for its owner. A valid target must
 * bear the necromancy curse and carry an owner/kind mark matching this owner and minion kind.
 * findCommandTarget gathers every candidate in a box around the owner using isCommandTarget as the
 * filter, then keeps the one closest to the summon.
 */
package selnenor.vault.entity.entity.necromancy;

import selnenor.vault.init.ModEffects;
import selnenor.vault.skill.ability.effect.NecromancyAbility;

import java.util.List;
import java.util.Optional;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;

class NecromancySummonHelper {
    static Optional<LivingEntity> findCommandTarget(Player owner, LivingEntity summon, NecromancyAbility.MinionKind kind, double radius) {
        // The box is derived from the owner's own box and the radius, so candidates are found
        // around the owner, not the summon.
        AABB searchArea = owner.m_142469_().m_82400_(radius);
        List<LivingEntity> entities = owner.f_19853_
            .<LivingEntity>m_6443_(LivingEntity.class, searchArea, candidate -> isCommandTarget(owner, candidate, kind));
        LivingEntity best = null;
        double bestDistance = Double.MAX_VALUE;

        // Pick the valid target closest to the summon
        for (LivingEntity entity : entities) {
            double distance = summon.m_20280_(entity);
            // Strict less-than means that when two targets are equally close, the one listed first
            // is kept.
            if (distance < bestDistance) {
                bestDistance = distance;
                best = entity;
            }
        }

        // Empty when no entity in the box passes isCommandTarget.
        return Optional.ofNullable(best);
    }

    static boolean isCommandTarget(@Nullable Player owner, LivingEntity target, NecromancyAbility.MinionKind kind) {
        if (NecromancyAbility.isValidTarget(owner, target) && target.m_21023_(ModEffects.NECROMANCY_CURSE)) {
            // The mark lives in a nested compound of the target's persistent data; if it is absent
            // there is no Owner entry and the check below fails.
            CompoundTag tag = target.getPersistentData().m_128469_("the_vault:Necromancy");
            // All three must hold: an Owner entry exists, it equals the owner's id, and a Kind
            // entry exists whose id maps back to the requested kind. A target marked by this owner
            // for a different kind is rejected.
            return !tag.m_128403_("Owner")
                ? false
                : tag.m_128342_("Owner").equals(owner.m_142081_())
                    && tag.m_128441_("Kind")
                    && NecromancyAbility.MinionKind.byId(tag.m_128451_("Kind")) == kind;
        } else {
            return false;
        }
    }
}
