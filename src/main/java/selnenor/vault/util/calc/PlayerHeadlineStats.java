/*
 * Gathers a player's combat figures once into an immutable record and derives damage and
 * survivability numbers from them. of reads server-side data for a ServerPlayer and client caches
 * otherwise, so the same record serves both sides. The derived methods build on each other: hit
 * damage before greed feeds both damage per second and greed-scaled hit damage, and both effective
 * health figures share one helper.
 */
package selnenor.vault.util.calc;

import selnenor.vault.client.data.ClientDamageData;
import selnenor.vault.client.data.ClientTalentData;
import selnenor.vault.gear.attribute.type.VaultGearAttributeTypeMerger;
import selnenor.vault.greed.tree.GreedTreeMechanics;
import selnenor.vault.init.ModGearAttributes;
import selnenor.vault.skill.base.Skill;
import selnenor.vault.skill.base.TieredSkill;
import selnenor.vault.skill.talent.TalentDamageIncrease;
import selnenor.vault.skill.talent.type.luckyhit.DamageLuckyHitTalent;
import selnenor.vault.snapshot.AttributeSnapshot;
import selnenor.vault.snapshot.AttributeSnapshotHelper;
import selnenor.vault.util.StatUtils;
import selnenor.vault.util.damage.PlayerDamageHelper;
import selnenor.vault.world.data.PlayerTalentsData;

import java.util.List;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;

/**
 * Derived headline stats for a player.
 *
 * Effective health is health divided by the share of incoming damage the player takes,
 * scaled by greed toughness.
 */
public record PlayerHeadlineStats(
        double attackDamage,
        float luckyHitChance,
        float luckyHitMultiplier,
        float damageIncrease,
        float damageMultiplier,
        double attackSpeed,
        float greedAllDamage,
        float abilityPower,
        float health,
        double defense,
        int armor,
        float resistance,
        float block,
        float greedToughness,
        int magicResistance,
        float magicDamageTakenShare) {

    public static PlayerHeadlineStats of(Player player) {
        AttributeSnapshot snapshot = AttributeSnapshotHelper.getInstance().getSnapshot(player);
        List<TieredSkill> talents = learnedTalents(player);

        // Only the flat LUCKY_HIT_CHANCE sum is stored here, without the percentile attribute and
        // event hook that LuckyHitHelper applies.
        float luckyHitChance = snapshot.getAttributeValue(ModGearAttributes.LUCKY_HIT_CHANCE, VaultGearAttributeTypeMerger.floatSum());
        float damageIncrease = snapshot.getAttributeValue(ModGearAttributes.DAMAGE_INCREASE, VaultGearAttributeTypeMerger.floatSum())
                + TalentDamageIncrease.sum(player, talents);
        float luckyHitMultiplier = luckyHitMultiplier(talents);
        // Server players have their multiplier computed now; on the client the value
        // ClientDamageData currently reports is used.
        float damageMultiplier = player instanceof ServerPlayer
                ? PlayerDamageHelper.getDamageMultiplier(player, true, false)
                : ClientDamageData.getCurrentDamageMultiplier();

        return new PlayerHeadlineStats(
                player.m_21133_(Attributes.f_22281_),
                luckyHitChance,
                luckyHitMultiplier,
                damageIncrease,
                damageMultiplier,
                player.m_21133_(Attributes.f_22283_),
                GreedTreeMechanics.getAllDamage(player, null),
                AbilityPowerHelper.getAbilityPower(player),
                player.m_21233_(),
                StatUtils.getDefence(player),
                player.m_21230_(),
                ResistanceHelper.getResistance(player, null),
                BlockChanceHelper.getBlockChance(player),
                GreedTreeMechanics.getToughness(player, false),
                ResistanceHelper.getMagicResistance(player),
                ResistanceHelper.getMagicDamageTakenShare(player)
        );
    }

    /** How many times its damage a lucky hit deals with these learned talents. */
    public static float luckyHitMultiplier(List<TieredSkill> talents) {
        float luckyHitDamageIncrease = 0.0F;

        // Every learned DamageLuckyHitTalent adds its damage increase, so several such talents
        // stack.
        for (TieredSkill talent : talents) {
            if (talent.getChild() instanceof DamageLuckyHitTalent luckyHit) {
                luckyHitDamageIncrease += luckyHit.getDamageIncrease();
            }
        }

        // With no talent bonus a lucky hit counts as 1.5 times; with bonuses totalling 0.3 it
        // counts as 1.3.
        return luckyHitDamageIncrease > 0.0F
                ? 1.0F + luckyHitDamageIncrease
                : 1.5F;
    }

    /**
     * On the server, unlocked tiered talents come from the world's saved talent data; any other
     * player falls back to the client's learned talent nodes.
     */
    private static List<TieredSkill> learnedTalents(Player player) {
        if (player instanceof ServerPlayer serverPlayer) {
            return PlayerTalentsData.get(serverPlayer.m_183503_()).getTalents(serverPlayer)
                    .getAll(TieredSkill.class, Skill::isUnlocked);
        }

        return ClientTalentData.getLearnedTalentNodes();
    }

    public double hitDamageBeforeGreed() {
        // Expected lucky hit factor: a normal hit weighs 1 and a lucky one the multiplier; e.g.
        // chance 0.2 with multiplier 1.5 gives 0.8 + 0.3 = 1.1.
        double luckyHitFactor = 1.0F - this.luckyHitChance + this.luckyHitMultiplier * this.luckyHitChance;
        return this.attackDamage * luckyHitFactor * (1.0F + this.damageIncrease) * this.damageMultiplier;
    }

    public double damagePerSecondBeforeGreed() {
        return hitDamageBeforeGreed() * this.attackSpeed;
    }

    public double hitDamage() {
        return hitDamageBeforeGreed() * (1.0F + this.greedAllDamage);
    }

    public double damagePerSecond() {
        return hitDamage() * this.attackSpeed;
    }

    /**
     * Greed all-damage scales ability power the same way it scales hit damage.
     */
    public double power() {
        return this.abilityPower * (1.0F + this.greedAllDamage);
    }

    public double effectiveHealth() {
        // Defense counts as the share of damage removed, so the share taken is 1 minus it; e.g.
        // defense 0.6 and health 20 give 20 / 0.4 = 50 before toughness.
        return effectiveHealthForDamageTakenShare(1.0D - this.defense);
    }

    private double magicHitDamageTakenShare() {
        // Resistance, block and magic resistance apply in series by multiplying their taken
        // shares; e.g. 0.2, 0.1 and a 0.5 magic share give 0.8 * 0.9 * 0.5 = 0.36.
        return (1.0D - this.resistance) * (1.0D - this.block) * this.magicDamageTakenShare;
    }

    public double effectiveHealthAgainstMagic() {
        return effectiveHealthForDamageTakenShare(magicHitDamageTakenShare());
    }

    private double effectiveHealthForDamageTakenShare(double damageTakenShare) {
        // A share of zero or less would divide by zero or flip the sign, so raw health is
        // returned, without the toughness bonus.
        if (damageTakenShare <= 0.0D) {
            return this.health;
        }

        return this.health / damageTakenShare * (1.0F + this.greedToughness);
    }
}
