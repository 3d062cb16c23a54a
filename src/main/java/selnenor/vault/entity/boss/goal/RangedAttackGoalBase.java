/*
 * Shoots at the boss's target from range, as a goal that is also a trait. apply hands the goal to
 * addTraitGoal, addStack counts haste stacks, and the NBT methods carry the tuning and that count.
 * In m_8037_ two counters run in turn: attackTime counts down to the wind-up, then preAttackTicks
 * counts the wind-up down to performRangedAttack. After the shot, attackTime is set again from the
 * distance. m_8041_ resets the counters.
 */
package selnenor.vault.entity.boss.goal;

import selnenor.vault.entity.boss.VaultBossBaseEntity;
import selnenor.vault.entity.boss.VaultBossEntity;
import selnenor.vault.entity.boss.trait.ITrait;
import selnenor.vault.entity.boss.trait.ModifierType;

import java.util.EnumSet;
import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.Goal;

/**
 * A boss trait that shoots at its target from range, like a skeleton's bow goal: it walks up to
 * attackRadius, and once the target has been seen long enough and the interval is over, plays a
 * pre-attack animation, waits preAttackAnimationCooldown ticks and then performs the attack with a
 * power that grows with distance. Ability haste stacks shorten the interval.
 */
public abstract class RangedAttackGoalBase extends Goal implements ITrait {

    protected final VaultBossBaseEntity boss;
    private double speedModifier;
    private int attackIntervalMin;
    private int attackIntervalMax;
    private float attackRadius;
    private float attackRadiusSqr;
    private boolean attackWhenInMeleeRange;
    private int preAttackAnimationCooldown;
    private int hasteStacks;

    @Nullable
    private LivingEntity target;
    /**
     * Below 0 means no countdown is running, and m_8037_ starts one from the current distance.
     */
    private int attackTime = -1;
    /**
     * Consecutive ticks the target was seen; any tick without sight resets it to 0.
     */
    private int seeTime;
    private int preAttackTicks = -1;

    protected RangedAttackGoalBase(VaultBossBaseEntity boss, double speedModifier, int attackInterval, float attackRadius, boolean attackWhenInMeleeRange) {
        this.boss = boss;
        // Min and max are both attackInterval, so the wait doesn't vary with distance until
        // setAttackAttributes is given other bounds.
        this.setAttackAttributes(speedModifier, attackInterval, attackInterval, attackRadius, attackWhenInMeleeRange);
        this.m_7021_(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
    }

    protected void setAttackAttributes(double speedModifier, int attackIntervalMin, int attackIntervalMax, float attackRadius, boolean attackWhenInMeleeRange) {
        this.speedModifier = speedModifier;
        this.attackIntervalMin = attackIntervalMin;
        // Max is raised to min when given smaller, e.g. min 40 and max 20 both become 40.
        this.attackIntervalMax = Math.max(attackIntervalMin, attackIntervalMax);
        this.attackRadius = attackRadius;
        this.attackRadiusSqr = attackRadius * attackRadius;
        this.attackWhenInMeleeRange = attackWhenInMeleeRange;
    }

    protected void setPreAttackAnimationCooldown(int ticks) {
        this.preAttackAnimationCooldown = ticks;
    }

    /** Starts the visual wind-up; the attack follows preAttackAnimationCooldown ticks later. */
    protected abstract void playPreAttackAnimation();

    protected abstract void performRangedAttack(LivingEntity target, float power);

    @Override
    public void apply(VaultBossEntity boss) {
        boss.addTraitGoal(this);
    }

    @Override
    public void addStack(@Nullable ITrait trait, ModifierType modifierType, VaultBossEntity boss) {
        // Only ABILITY_HASTE counts; the passed trait and other modifier types are ignored.
        if (modifierType == ModifierType.ABILITY_HASTE) {
            this.hasteStacks++;
        }
    }

    private int interval(int base) {
        // Integer division by 1 + stacks, floored at 1: base 60 with 2 stacks gives 20, and base 1
        // with 3 stacks gives 1.
        return Math.max(1, base / (1 + this.hasteStacks));
    }

    private boolean inMeleeRange(LivingEntity target) {
        // The boss width is doubled and squared, then the target's width is added unsquared, and
        // the result is compared with the squared distance. Width 1.5 and a target of 0.6 give 9 +
        // 0.6 = 9.6.
        double reach = this.boss.m_20205_() * 2.0F * this.boss.m_20205_() * 2.0F + target.m_20205_();
        return this.boss.m_20280_(target) <= reach;
    }

    @Override
    public boolean m_8036_() {
        LivingEntity target = this.boss.m_5448_();
        if (target == null || !target.m_6084_()) {
            return false;
        }
        return this.attackWhenInMeleeRange || !this.inMeleeRange(target);
    }

    @Override
    public boolean m_8045_() {
        // Keeps running while the stored target lives and the navigation's m_26571_ is false, even
        // after m_8036_ turns false.
        return this.m_8036_() || (this.target != null && this.target.m_6084_() && !this.boss.m_21573_().m_26571_());
    }

    @Override
    public void m_8056_() {
        this.target = this.boss.m_5448_();
    }

    @Override
    public void m_8041_() {
        // Resetting attackTime to -1 makes the next run compute a fresh interval instead of
        // resuming.
        this.target = null;
        this.seeTime = 0;
        this.attackTime = -1;
        this.preAttackTicks = -1;
    }

    @Override
    public boolean m_183429_() {
        return true;
    }

    @Override
    public void m_8037_() {
        LivingEntity target = this.boss.m_5448_();
        if (target == null) {
            return;
        }
        this.target = target;
        double distanceSqr = this.boss.m_20275_(target.m_20185_(), target.m_20186_(), target.m_20189_());
        boolean canSee = this.boss.m_21574_().m_148306_(target);
        this.seeTime = canSee ? this.seeTime + 1 : 0;

        // The boss stops only inside the radius with the target seen for 5 ticks in a row;
        // otherwise it paths toward the target.
        if (distanceSqr <= this.attackRadiusSqr && this.seeTime >= 5) {
            this.boss.m_21573_().m_26573_();
        } else {
            this.boss.m_21573_().m_5624_(target, this.speedModifier);
        }
        this.boss.m_21563_().m_24960_(target, 30.0F, 30.0F);

        if (this.preAttackTicks >= 0) {
            if (--this.preAttackTicks <= 0) {
                this.preAttackTicks = -1;
                // Power is distance over radius, clamped to 0.1..1 for the shot; with radius 20, a
                // target at 10 gives 0.5.
                float power = (float) Math.sqrt(distanceSqr) / this.attackRadius;
                this.performRangedAttack(target, Mth.m_14036_(power, 0.1F, 1.0F));
                // The next wait uses the unclamped power between the haste-shortened bounds. Power
                // 0.5 with min 20 and max 60 gives floor(0.5 × 40 + 20) = 40; a target at 30 gives
                // power 1.5 and a wait of 80.
                this.attackTime = Mth.m_14107_(power * (this.interval(this.attackIntervalMax) - this.interval(this.attackIntervalMin))
                        + this.interval(this.attackIntervalMin));
            }
            return;
        }
        if (--this.attackTime == 0) {
            // Without sight or range the shot is skipped. attackTime then goes from 0 to -1 on the
            // next tick, and a fresh interval is computed.
            if (!canSee || distanceSqr > this.attackRadiusSqr) {
                return;
            }
            this.playPreAttackAnimation();
            // At least 1 so the wind-up branch runs; a cooldown of 0 fires on the next tick.
            this.preAttackTicks = Math.max(1, this.preAttackAnimationCooldown);
        } else if (this.attackTime < 0) {
            float power = (float) Math.sqrt(distanceSqr) / this.attackRadius;
            this.attackTime = Mth.m_14107_(power * (this.interval(this.attackIntervalMax) - this.interval(this.attackIntervalMin))
                    + this.interval(this.attackIntervalMin));
        }
    }

    @Override
    public CompoundTag serializeNBT() {
        // Only the tuning and haste stacks are saved; the target and the counters start over after
        // loading.
        CompoundTag nbt = new CompoundTag();
        nbt.m_128347_("SpeedModifier", this.speedModifier);
        nbt.m_128405_("AttackIntervalMin", this.attackIntervalMin);
        nbt.m_128405_("AttackIntervalMax", this.attackIntervalMax);
        nbt.m_128350_("AttackRadius", this.attackRadius);
        nbt.m_128379_("AttackWhenInMeleeRange", this.attackWhenInMeleeRange);
        nbt.m_128405_("PreAttackAnimationCooldown", this.preAttackAnimationCooldown);
        nbt.m_128405_("HasteStacks", this.hasteStacks);
        return nbt;
    }

    @Override
    public void deserializeNBT(CompoundTag nbt, VaultBossBaseEntity boss) {
        // Going through setAttackAttributes recomputes attackRadiusSqr and reapplies the rule that
        // max is not below min.
        this.setAttackAttributes(nbt.m_128459_("SpeedModifier"), nbt.m_128451_("AttackIntervalMin"), nbt.m_128451_("AttackIntervalMax"),
                nbt.m_128457_("AttackRadius"), nbt.m_128471_("AttackWhenInMeleeRange"));
        this.preAttackAnimationCooldown = nbt.m_128451_("PreAttackAnimationCooldown");
        this.hasteStacks = nbt.m_128451_("HasteStacks");
    }
}
