/*
 * Runs a boss trait that slams the ground at intervals: after a random cooldown it marks the
 * "ground_slam" attack move, waits SLAM_ANIMATION_COOLDOWN ticks, plays three sounds and spawns an
 * EarthSurgeEntity at the boss whose damage scales with a boss attribute. addStack adjusts the
 * interval and damage fields for each modifier, and serializeNBT/deserializeNBT store them under
 * fixed keys. The base interval fields keep the unscaled values, so haste stacks divide from them
 * rather than from intervals that were already divided. The attacking flag and animationCoolodown
 * carry one attack across several m_8037_ calls, and m_8041_ resets both.
 */
package selnenor.vault.entity.boss.goal;

import selnenor.vault.entity.EarthSurgeEntity;
import selnenor.vault.entity.boss.VaultBossBaseEntity;
import selnenor.vault.entity.boss.VaultBossEntity;
import selnenor.vault.entity.boss.trait.ITrait;
import selnenor.vault.entity.boss.trait.ModifierType;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.Goal;

public class GroundSlamGoal extends Goal implements ITrait {
    public static final String TYPE = "ground_slam";

    /**
     * Number of ticks m_8037_ counts down between marking the attack move and spawning the surge.
     * With the one tick spent marking the move, the surge appears on the tenth tick after the
     * cooldown reaches zero.
     */
    public static final int SLAM_ANIMATION_COOLDOWN = 8;

    private final VaultBossBaseEntity boss;

    /**
     * Ticks left before the next slam begins. It is set in m_8056_ and after each slam, and each
     * m_8037_ call lowers it by one until it reaches zero.
     */
    private int attackCooldown;
    private int minAttackInterval = 100;
    private int maxAttackInterval = 200;

    private int minRadius = 3;
    private int maxRadius = 5;

    private float minDamageMultiplier = 0.1F;
    private float maxDamageMultiplier = 1.0F;

    private int stackSize = 1;
    private boolean attacking = false;
    private int animationCoolodown = 0;
    /**
     * Unscaled intervals. recalculateAttackIntervals divides these by stackSize, so repeated haste
     * stacks never divide a value that was already divided.
     */
    private int baseMinAttackInterval = minAttackInterval;
    private int baseMaxAttackInterval = maxAttackInterval;

    /**
     * Unscaled damage multipliers. DAMAGE stacks change only the current multipliers, not these.
     */
    private float baseMinDamageMultiplier = minDamageMultiplier;
    private float baseMaxDamageMultiplier = maxDamageMultiplier;

    public GroundSlamGoal(VaultBossBaseEntity boss) {
        this.boss = boss;
    }

    /**
     * Sets the configured ranges and returns this for chaining. The base intervals are reset to
     * the new values, so later haste stacks scale from them.
     */
    public GroundSlamGoal setAttributes(int minAttackInterval, int maxAttackInterval, int minRadius, int maxRadius, float minDamageMultiplier, float maxDamageMultiplier){
        this.minAttackInterval = minAttackInterval;
        this.maxAttackInterval = maxAttackInterval;
        this.baseMinAttackInterval = minAttackInterval;
        this.baseMaxAttackInterval = maxAttackInterval;
        this.minRadius = minRadius;
        this.maxRadius = maxRadius;
        this.minDamageMultiplier = minDamageMultiplier;
        this.maxDamageMultiplier = maxDamageMultiplier;

        return this;
    }

    @Override
    public String getType() {
        return TYPE;
    }

    @Override
    public void apply(VaultBossEntity boss) {
        boss.addTraitGoal(this);
    }

    @Override
    public void addStack(@Nullable ITrait trait, ModifierType modifierType, VaultBossEntity boss) {
        // With NONE and another GroundSlamGoal, copies that goal's stack count, intervals and
        // damage multipliers (current and base) and returns, leaving the radii as they are. NONE
        // with any other trait falls through and matches none of the branches below.
        if (modifierType == ModifierType.NONE && trait instanceof GroundSlamGoal groundSlamGoal) {
            this.stackSize = groundSlamGoal.stackSize;
            this.minAttackInterval = groundSlamGoal.minAttackInterval;
            this.maxAttackInterval = groundSlamGoal.maxAttackInterval;
            this.minDamageMultiplier = groundSlamGoal.minDamageMultiplier;
            this.maxDamageMultiplier = groundSlamGoal.maxDamageMultiplier;
            this.baseMinAttackInterval = groundSlamGoal.baseMinAttackInterval;
            this.baseMaxAttackInterval = groundSlamGoal.baseMaxAttackInterval;
            this.baseMinDamageMultiplier = groundSlamGoal.baseMinDamageMultiplier;
            this.baseMaxDamageMultiplier = groundSlamGoal.baseMaxDamageMultiplier;
            return;
        }

        if (modifierType == ModifierType.ABILITY_HASTE) {
            this.stackSize++;
            recalculateAttackIntervals();
        }

        if (modifierType == ModifierType.DAMAGE) {
            // Each DAMAGE stack compounds by 5%: 0.1 and 1.0 become 0.105 and 1.05, then 0.11025
            // and 1.1025.
            this.minDamageMultiplier *= 1.05f;
            this.maxDamageMultiplier *= 1.05f;
        }
    }

    @Override
    public CompoundTag serializeNBT() {
        CompoundTag nbt = new CompoundTag();
        nbt.m_128405_("MinAttackInterval", this.minAttackInterval);
        nbt.m_128405_("MaxAttackInterval", this.maxAttackInterval);
        nbt.m_128405_("MinRadius", this.minRadius);
        nbt.m_128405_("MaxRadius", this.maxRadius);
        nbt.m_128350_("MinDamageMultiplier", this.minDamageMultiplier);
        nbt.m_128350_("MaxDamageMultiplier", this.maxDamageMultiplier);
        nbt.m_128405_("StackSize", this.stackSize);
        nbt.m_128405_("BaseMinAttackInterval", this.baseMinAttackInterval);
        nbt.m_128405_("BaseMaxAttackInterval", this.baseMaxAttackInterval);
        nbt.m_128350_("BaseMinDamageMultiplier", this.baseMinDamageMultiplier);
        nbt.m_128350_("BaseMaxDamageMultiplier", this.baseMaxDamageMultiplier);
        return nbt;
    }

    @Override
    public void deserializeNBT(CompoundTag nbt, VaultBossBaseEntity boss) {
        this.minAttackInterval = nbt.m_128451_("MinAttackInterval");
        this.maxAttackInterval = nbt.m_128451_("MaxAttackInterval");
        this.minRadius = nbt.m_128451_("MinRadius");
        this.maxRadius = nbt.m_128451_("MaxRadius");
        this.minDamageMultiplier = nbt.m_128457_("MinDamageMultiplier");
        this.maxDamageMultiplier = nbt.m_128457_("MaxDamageMultiplier");
        this.stackSize = nbt.m_128451_("StackSize");
        // When m_128441_ is false for a base key, the base falls back to the current value read
        // above, so these lines must stay after those reads.
        this.baseMinAttackInterval = nbt.m_128441_("BaseMinAttackInterval") ? nbt.m_128451_("BaseMinAttackInterval") : this.minAttackInterval;
        this.baseMaxAttackInterval = nbt.m_128441_("BaseMaxAttackInterval") ? nbt.m_128451_("BaseMaxAttackInterval") : this.maxAttackInterval;
        this.baseMinDamageMultiplier = nbt.m_128441_("BaseMinDamageMultiplier") ? nbt.m_128457_("BaseMinDamageMultiplier") : this.minDamageMultiplier;
        this.baseMaxDamageMultiplier = nbt.m_128441_("BaseMaxDamageMultiplier") ? nbt.m_128457_("BaseMaxDamageMultiplier") : this.maxDamageMultiplier;
    }

    private void recalculateAttackIntervals() {
        // Uses integer division by stackSize, floored at 1, and keeps max at least min. Base
        // 100/200 at stackSize 3 gives 33/66; at stackSize 300 both quotients are 0 and become 1
        // and 1.
        this.minAttackInterval = Math.max(1, this.baseMinAttackInterval / this.stackSize);
        this.maxAttackInterval = Math.max(this.minAttackInterval, this.baseMaxAttackInterval / this.stackSize);
    }

    @Override
    public void m_8056_() {
        super.m_8056_();

        // The guard keeps the nextInt bound positive. An empty or inverted range uses
        // minAttackInterval as a fixed cooldown; otherwise 100/200 gives a cooldown of 100 to 199
        // ticks.
        if (this.maxAttackInterval <= this.minAttackInterval) {
            this.attackCooldown = this.minAttackInterval;
        } else {
            this.attackCooldown =
                    this.minAttackInterval + boss.m_21187_().nextInt(this.maxAttackInterval - this.minAttackInterval);
        }
    }

    @Override
    public void m_8037_() {
        if (this.attackCooldown > 0) {
            --this.attackCooldown;
            return;
        }

        // First tick after the cooldown ends: marks the move on the boss and starts the animation
        // countdown, but spawns nothing yet.
        if (!this.attacking) {
            this.attacking = true;
            boss.setActiveAttackMove("ground_slam");
            this.animationCoolodown = SLAM_ANIMATION_COOLDOWN;
            return;
        }

        if (this.animationCoolodown > 0) {
            --this.animationCoolodown;
            return;
        }

        // Plays the sound three times, each with a randomised final argument between 0.15 and
        // 0.35.
        for (int i = 0; i < 3; i++) {
            boss.m_183503_().m_6269_(
                    null,
                    boss,
                    SoundEvents.f_11908_,
                    boss.m_5720_(),
                    1.0F,
                    0.15F + boss.m_183503_().f_46441_.nextFloat() * 0.2f
            );
        }

        // The damage bounds are the multipliers times the attribute value read here. An attribute
        // of 10 with multipliers 0.1/1.0 gives bounds of 1.0 and 10.0.
        float attackDamage = (float) boss.m_21133_(Attributes.f_22281_);
        EarthSurgeEntity earthSurge =
                new EarthSurgeEntity(
                        boss.f_19853_,
                        boss.m_142081_(),
                        this.minRadius,
                        this.maxRadius,
                        this.minDamageMultiplier * attackDamage,
                        this.maxDamageMultiplier * attackDamage,
                        1.05f
                );

        earthSurge.m_146884_(boss.m_20182_());
        boss.m_183503_().m_7967_(earthSurge);

        this.attacking = false;
        // The next cooldown is min plus a random value below max(1, max(min, max - min)). For
        // example, 100/200 gives 100 to 199 ticks, and 33/66 gives 33 to 65.
        this.attackCooldown =
                this.minAttackInterval + boss.m_21187_()
                        .nextInt(
                                Math.max(
                                        1,
                                        Math.max(
                                                this.minAttackInterval,
                                                this.maxAttackInterval - this.minAttackInterval
                                        )
                                )
                        );

        this.stopAnimation();
    }

    @Override
    public void m_8041_() {
        this.attacking = false;
        this.stopAnimation();
    }

    /**
     * Calls Goal's m_8041_ directly, then clears the active move only while it is still
     * "ground_slam", so a move set by another goal is left alone.
     */
    private void stopAnimation() {
        super.m_8041_();

        if (boss.getActiveAttackMove().map(attackMove -> attackMove.equals("ground_slam")).orElse(false)) {
            boss.setActiveAttackMove("");
        }
    }

    @Override
    public boolean m_8036_() {
        return boss.m_5448_() != null;
    }
}
