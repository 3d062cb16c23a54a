/*
 * Computes damage-reduction figures for an entity. getResistanceUnlimited adds resistance from
 * gear, an assassin-group bonus, a status effect, auras and low-health talents, then lets the
 * PLAYER_STAT event change the total with the attacker attached; getResistance passes that value,
 * 0 and a per-entity limit to Mth.m_14036_. Magic resistance and critical hit reduction are
 * separate ratings turned into shares through MathUtilities.diminishingShare.
 */
package selnenor.vault.util.calc;

import selnenor.vault.VaultMod;
import selnenor.vault.aura.ActiveAura;
import selnenor.vault.aura.AuraManager;
import selnenor.vault.aura.type.ResistanceAuraConfig;
import selnenor.vault.client.data.ClientTalentData;
import selnenor.vault.core.event.CommonEvents;
import selnenor.vault.gear.attribute.type.VaultGearAttributeTypeMerger;
import selnenor.vault.init.ModConfigs;
import selnenor.vault.init.ModEffects;
import selnenor.vault.init.ModGearAttributes;
import selnenor.vault.skill.base.Skill;
import selnenor.vault.skill.talent.type.health.LowHealthResistanceTalent;
import selnenor.vault.skill.tree.TalentTree;
import selnenor.vault.snapshot.AttributeSnapshot;
import selnenor.vault.snapshot.AttributeSnapshotHelper;
import selnenor.vault.util.MathUtilities;
import selnenor.vault.world.data.PlayerTalentsData;

import java.util.List;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

public class ResistanceHelper {

    /**
     * Fixed second argument to diminishingShare for crit reduction, where magic resistance uses a
     * configured value instead.
     */
    public static final double CRIT_RESISTANCE_AT_HALF = 0.80D;

    public static float getResistance(LivingEntity entity, LivingEntity attacker) {
        final float value = getResistanceUnlimited(entity, attacker);
        return Mth.m_14036_(value, 0, AttributeLimitHelper.getResistanceLimit(entity));
    }

    /**
     * A negative summed magic resistance becomes 0, so it never raises the magic damage share
     * above 1.
     */
    public static int getMagicResistance(LivingEntity entity) {
        AttributeSnapshot snapshot = AttributeSnapshotHelper.getInstance().getSnapshot(entity);
        return Math.max(0, snapshot.getAttributeValue(ModGearAttributes.MAGIC_RESISTANCE, VaultGearAttributeTypeMerger.intSum()));
    }

    public static float getMagicDamageTakenShare(LivingEntity entity) {
        int magicResistance = getMagicResistance(entity);
        if (magicResistance <= 0) {
            return 1.0F;
        }
        return (float) MathUtilities.diminishingShare((double) magicResistance, ModConfigs.GEAR_CATALOGUE.getMagicResistanceK());
    }

    public static float getCritDamageReduction(LivingEntity entity) {
        // Entities that cannot have a snapshot get no reduction and no snapshot lookup.
        if (!AttributeSnapshotHelper.canHaveSnapshot(entity)) {
            return 0.0F;
        }
        float rating = AttributeSnapshotHelper.getInstance().getSnapshot(entity)
                .getAttributeValue(ModGearAttributes.CRITICAL_HIT_TAKEN_REDUCTION, VaultGearAttributeTypeMerger.floatSum());
        // keptCritShare gives the share of a crit that remains, so the reduction is its
        // complement; e.g. a kept share of 0.7 means a 0.3 reduction.
        return 1.0F - keptCritShare(rating);
    }

    public static float keptCritShare(float rating) {
        return (float) MathUtilities.diminishingShare((double) rating, CRIT_RESISTANCE_AT_HALF);
    }

    public static float getResistanceUnlimited(LivingEntity entity, LivingEntity attacker) {
        float resistancePercent = 0.0f;
        AttributeSnapshot snapshot = AttributeSnapshotHelper.getInstance().getSnapshot(entity);
        resistancePercent += snapshot.getAttributeValue(ModGearAttributes.RESISTANCE, VaultGearAttributeTypeMerger.floatSum());

        // The attacker may be null, as PlayerHeadlineStats passes it, and the group config may not
        // be loaded; either case skips the assassin bonus.
        if (attacker != null && ModConfigs.ENTITY_GROUPS != null && ModConfigs.ENTITY_GROUPS.isInGroup(VaultMod.id("greed_assassin"), attacker)) {
            resistancePercent += snapshot.getAttributeValue(ModGearAttributes.GREED_RESISTANCE_ASSASSIN, VaultGearAttributeTypeMerger.floatSum());
        }

        if (entity.m_21023_(ModEffects.RESISTANCE)) {
            // Effect amplifiers start at 0, so amplifier 0 adds 1% and amplifier 4 adds 5%.
            resistancePercent += (entity.m_21124_(ModEffects.RESISTANCE).m_19564_() + 1) / 100f;
        }

        List<ActiveAura> auras = AuraManager.getInstance().getAurasAffecting(entity);
        for (ActiveAura aura : auras) {
            if(aura.getAura() instanceof ResistanceAuraConfig resistanceAuraConfig) {
                resistancePercent += resistanceAuraConfig.getAdditionalResistance();
            }
        }

        // Server players read talents from world data and client players from the client tree;
        // other entities get no talent bonus.
        if (entity instanceof ServerPlayer sPlayer) {
            TalentTree tree = PlayerTalentsData.get(sPlayer.m_183503_()).getTalents(sPlayer);
            for (LowHealthResistanceTalent talent : tree.getAll(LowHealthResistanceTalent.class, Skill::isUnlocked)) {
                // Each unlocked talent whose shouldGetBenefits check passes adds its bonus
                // separately.
                if (!talent.shouldGetBenefits(sPlayer)) {
                    continue;
                }
                resistancePercent += talent.getAdditionalResistance();
            }
        } else if (entity instanceof Player player) {
            TalentTree tree = ClientTalentData.getTree();
            for (LowHealthResistanceTalent talent : tree.getAll(LowHealthResistanceTalent.class, Skill::isUnlocked)) {
                if (!talent.shouldGetBenefits(player)) {
                    continue;
                }
                resistancePercent += talent.getAdditionalResistance();
            }
        }

        // The hook runs last so it sees every bonus above, and the attacker is set as the enemy on
        // its data.
        resistancePercent = CommonEvents.PLAYER_STAT.invoke(PlayerStat.RESISTANCE, entity, resistancePercent, data -> data.setEnemy(attacker)).getValue();
        return resistancePercent;
    }

}
