/*
 * Ranged elite witch that swaps plain potion throwing for a weighted set of four custom brews and
 * also hits anything standing near it. Its own attack goal tracks sight, strafes inside a 12-unit
 * radius, repositions when the target is lost or too close, and calls m_6504_ with a clamped
 * distance factor. m_6504_ picks a brew and hands it to throwPotionAtTarget, which builds, aims
 * and spawns the potion. Separately, m_8119_ re-applies short mana-steal and poison effects on a
 * five-tick schedule held in nextPlayerAuraCheckGameTime.
 */
package selnenor.vault.entity.entity.elite;

import selnenor.vault.core.vault.modifier.spi.predicate.IModifierImmunity;
import selnenor.vault.core.vault.modifier.spi.predicate.ModifierPredicate;
import selnenor.vault.init.ModEffects;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.targeting.TargetingConditions;
import net.minecraft.world.entity.ai.util.DefaultRandomPos;
import net.minecraft.world.entity.monster.Witch;
import net.minecraft.world.entity.projectile.ThrownPotion;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.alchemy.Potion;
import net.minecraft.world.item.alchemy.PotionUtils;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public class EliteWitchEntity extends Witch implements IModifierImmunity {
    /**
     * Effects last 20 ticks but are reapplied every 5, so they stay active while an entity remains
     * in range and run out about 20 ticks after it leaves.
     */
    private static final int PLAYER_AURA_CHECK_TICKS = 5;
    private static final int PLAYER_AURA_EFFECT_TICKS = 20;
    private static final int PLAYER_AURA_AMPLIFIER = 1;
    /**
     * Ranges grow the box from m_142469_ on every side, so anything within 5 of it gets both auras
     * and anything between 5 and 8 gets only poison.
     */
    public static final int MANA_STEAL_AURA_RANGE = 5;
    public static final int POISON_AURA_RANGE = 8;
    /**
     * The 64 limit is wider than either aura box, so in practice the box passed to m_45955_
     * decides who is hit.
     */
    private static final TargetingConditions PLAYER_AURA_TARGETING =
            TargetingConditions.m_148352_().m_26883_(64.0D);

    /**
     * Starts at 0, so the first qualifying call applies the auras at once.
     */
    private long nextPlayerAuraCheckGameTime;

    public EliteWitchEntity(EntityType<? extends Witch> entityType, Level level) {
        super(entityType, level);
    }

    @Override
    protected void m_8099_() {
        super.m_8099_();
        this.f_21345_.m_25352_(1, new ElitePotionAttackGoal(this, 1.0D, 40, 70, 12.0F));
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        // The threshold moves 5 ahead before either aura is applied, so both auras share one
        // schedule; nothing runs while m_5776_ is true.
        if (!this.f_19853_.m_5776_() && this.f_19853_.m_46467_() >= this.nextPlayerAuraCheckGameTime) {
            this.nextPlayerAuraCheckGameTime = this.f_19853_.m_46467_() + PLAYER_AURA_CHECK_TICKS;
            applyPlayerAura(ModEffects.MANA_STEAL, MANA_STEAL_AURA_RANGE);
            applyPlayerAura(ModEffects.POISON, POISON_AURA_RANGE);
        }
    }

    /**
     * Gives every entity returned for the grown box a fresh 20-tick instance at amplifier 1, with
     * no stacking or scaling by distance.
     */
    private void applyPlayerAura(MobEffect effect, int range) {
        this.f_19853_
                .m_45955_(PLAYER_AURA_TARGETING, this, this.m_142469_().m_82400_(range))
                .forEach(player -> player.m_7292_(
                        new MobEffectInstance(effect, PLAYER_AURA_EFFECT_TICKS, PLAYER_AURA_AMPLIFIER)
                ));
    }

    /**
     * GLACIAL_SHATTER is refused outright; every other effect falls through to the inherited
     * decision.
     */
    @Override
    public boolean m_7301_(MobEffectInstance potionEffect) {
        if (potionEffect.m_19544_() == ModEffects.GLACIAL_SHATTER) {
            return false;
        }
        return super.m_7301_(potionEffect);
    }

    /**
     * One random roll picks the brew. Under distance 6: below 0.35 hex burst, below 0.7 lingering
     * cloud, below 0.9 crippling brew, otherwise cruel brew. Farther away the first band merges
     * into the lingering cloud, giving 70/20/10. Example: distance 4 and roll 0.2 give hex burst;
     * distance 9 and the same roll give lingering cloud.
     */
    @Override
    public void m_6504_(LivingEntity target, float distanceFactor) {
        if (this.m_34161_()) {
            return;
        }

        float distance = this.m_20270_(target);
        float random = this.m_21187_().nextFloat();

        if (distance < 6.0F && random < 0.35F) {
            performHexBurst(target);
        } else if (random < 0.7F) {
            performLingeringCloud(target);
        } else if (random < 0.9F) {
            performCripplingBrew(target, distanceFactor);
        } else {
            performCruelBrew(target);
        }
    }

    private void performCruelBrew(LivingEntity target) {
        // Amplifier follows the target's m_21233_ value: 60 gives 3, 45 gives 2, and anything
        // under 40 is lifted to 1.
        int amplifier = Math.max(1, (int) (target.m_21233_() / 20.0F));
        List<MobEffectInstance> effects = List.of(new MobEffectInstance(ModEffects.INSTANT_DAMAGE, 1, amplifier));
        this.throwPotionAtTarget(target, Items.f_42736_, null, effects, 0.8F, 7.5F, -15.0F);
    }

    /**
     * distanceFactor is distance over 12, clamped to 0.1–1, so the extra weakness is added only
     * when the target is closer than 6.
     */
    private void performCripplingBrew(LivingEntity target, float distanceFactor) {
        List<MobEffectInstance> effects = new ArrayList<>();
        effects.add(new MobEffectInstance(MobEffects.f_19610_, 60, 0));
        effects.add(new MobEffectInstance(ModEffects.SLOWNESS, 100, 1));
        if (distanceFactor < 0.5F) {
            effects.add(new MobEffectInstance(ModEffects.WEAKNESS, 120, 0));
        }
        this.throwPotionAtTarget(target, Items.f_42736_, null, effects, 0.75F, 7.0F, -15.0F);
    }

    private void performLingeringCloud(LivingEntity target) {
        List<MobEffectInstance> effects = new ArrayList<>();
        effects.add(new MobEffectInstance(ModEffects.POISON, 140, 1));
        effects.add(new MobEffectInstance(ModEffects.WEAKNESS, 120, 0));
        this.throwPotionAtTarget(target, Items.f_42739_, null, effects, 0.65F, 6.0F, -12.0F);
    }

    private void performHexBurst(LivingEntity target) {
        List<MobEffectInstance> effects = new ArrayList<>();
        effects.add(new MobEffectInstance(ModEffects.WEAKNESS, 120, 0));
        effects.add(new MobEffectInstance(ModEffects.SLOWNESS, 80, 2));
        effects.add(new MobEffectInstance(ModEffects.MINING_FATIGUE, 120, 1));
        // Both throws share one effect list; the second is looser (spread 6 then 8), so one can
        // land off-target while the other hits.
        for (int i = 0; i < 2; i++) {
            float inaccuracy = 6.0F + i * 2.0F;
            this.throwPotionAtTarget(target, Items.f_42736_, null, effects, 0.82F, inaccuracy, -18.0F);
        }
    }

    /**
     * The entity is added to the level only after its stack, rotation and velocity are set.
     * basePotion is applied only when non-null.
     */
    private void throwPotionAtTarget(LivingEntity target, Item potionItem, Potion basePotion, List<MobEffectInstance> customEffects, float velocity, float inaccuracy, float pitchAdjust) {
        Vec3 targetMotion = target.m_20184_();
        // Leads the target by one tick of its current motion on x and z; y ignores motion and aims
        // 1.1 below the target's m_20188_ height, measured from the witch's m_20186_.
        double xDiff = target.m_20185_() + targetMotion.f_82479_ - this.m_20185_();
        double yDiff = target.m_20188_() - 1.1 - this.m_20186_();
        double zDiff = target.m_20189_() + targetMotion.f_82481_ - this.m_20189_();
        // This horizontal distance sets the arc: yDiff gets 0.2 of it, so a target 10 away is
        // aimed 2 higher.
        double distance = Math.sqrt(xDiff * xDiff + zDiff * zDiff);
        ThrownPotion potionEntity = new ThrownPotion(this.f_19853_, this);
        ItemStack potionStack = new ItemStack(potionItem);
        if (basePotion != null) {
            PotionUtils.m_43549_(potionStack, basePotion);
        }
        // The colour is computed from the same effects and stored as CustomPotionColor; an empty
        // list leaves both effects and colour unset.
        if (!customEffects.isEmpty()) {
            PotionUtils.m_43552_(potionStack, customEffects);
            potionStack.m_41784_().m_128405_("CustomPotionColor", PotionUtils.m_43564_(customEffects));
        }
        potionEntity.m_37446_(potionStack);
        potionEntity.m_146926_(potionEntity.m_146909_() + pitchAdjust);
        potionEntity.m_6686_(xDiff, yDiff + distance * 0.2, zDiff, velocity, inaccuracy);
        if (!this.m_20067_()) {
            this.f_19853_.m_6263_(null, this.m_20185_(), this.m_20186_(), this.m_20189_(), SoundEvents.f_12553_, this.m_5720_(), 1.0F, 0.8F + this.f_19796_.nextFloat() * 0.4F);
        }

        this.f_19853_.m_7967_(potionEntity);
    }

    /**
     * Combat goal claiming movement and looking. attackTime counts down to the next throw, seeTime
     * measures net ticks with or without sight, strafingTime is -1 while chasing and counts up
     * while strafing, and repositionCooldown spaces out relocation attempts.
     */
    private static class ElitePotionAttackGoal extends Goal {
        private final EliteWitchEntity witch;
        private final double speedModifier;
        private final int attackIntervalMin;
        private final int attackIntervalMax;
        private final float attackRadius;
        private final float attackRadiusSqr;
        /**
         * Set to 0 on start, so the first tick with sight can throw.
         */
        private int attackTime = -1;
        private int seeTime;
        private boolean strafingClockwise;
        private boolean strafingBackwards;
        private int strafingTime = -1;
        private int repositionCooldown;
        private boolean repositioning;

        private ElitePotionAttackGoal(EliteWitchEntity witch, double speedModifier, int attackIntervalMin, int attackIntervalMax, float attackRadius) {
            this.witch = witch;
            this.speedModifier = speedModifier;
            this.attackIntervalMin = attackIntervalMin;
            this.attackIntervalMax = attackIntervalMax;
            this.attackRadius = attackRadius;
            // Distances are compared squared; radius 12 gives 144.
            this.attackRadiusSqr = attackRadius * attackRadius;
            this.m_7021_(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
        }

        @Override
        public boolean m_8036_() {
            LivingEntity target = this.witch.m_5448_();
            return target != null && target.m_6084_();
        }

        @Override
        public boolean m_8045_() {
            LivingEntity target = this.witch.m_5448_();
            return target != null && target.m_6084_();
        }

        @Override
        public void m_8056_() {
            this.attackTime = 0;
            this.seeTime = 0;
            this.strafingTime = -1;
            this.repositionCooldown = 0;
            this.repositioning = false;
        }

        @Override
        public void m_8041_() {
            this.witch.m_21573_().m_26573_();
            this.witch.m_21561_(false);
            this.seeTime = 0;
            this.attackTime = -1;
        }

        @Override
        public void m_8037_() {
            LivingEntity target = this.witch.m_5448_();
            if (target == null) {
                return;
            }
            // seeTime moves one step per tick within ±60, so after a full 60 it takes 75 unseen
            // ticks to reach the -15 reposition threshold.
            double distanceSqr = this.witch.m_20280_(target);
            boolean canSee = this.witch.m_21574_().m_148306_(target);
            if (this.repositionCooldown > 0) {
                this.repositionCooldown--;
            }
            if (canSee) {
                this.seeTime++;
            } else {
                this.seeTime--;
            }
            this.seeTime = Mth.m_14045_(this.seeTime, -60, 60);
            // While a reposition path is still running it is left alone and strafing stays at -1.
            // Otherwise, within the radius and after 5 net ticks of sight, navigation stops and
            // strafing counts up; else the witch chases at speedModifier and strafing resets to -1.
            this.repositioning = this.repositioning && this.witch.m_21573_().m_26572_();
            if (this.repositioning) {
                this.strafingTime = -1;
            } else if (distanceSqr <= this.attackRadiusSqr && this.seeTime >= 5) {
                this.witch.m_21573_().m_26573_();
                this.strafingTime++;
            } else {
                this.witch.m_21573_().m_5624_(target, this.speedModifier);
                this.strafingTime = -1;
            }
            // Repositions after 15 net unseen ticks, or whenever the target is within about 5.37
            // (0.2 × 144 = 28.8 squared), seen or not.
            if (!canSee && this.seeTime <= -15 || distanceSqr < this.attackRadiusSqr * 0.2F) {
                this.tryReposition(target, distanceSqr);
            }
            // Every 20 strafing ticks each direction flips on its own 30% roll, then the counter
            // restarts.
            if (this.strafingTime >= 20) {
                if (this.witch.m_21187_().nextFloat() < 0.3F) {
                    this.strafingClockwise = !this.strafingClockwise;
                }
                if (this.witch.m_21187_().nextFloat() < 0.3F) {
                    this.strafingBackwards = !this.strafingBackwards;
                }
                this.strafingTime = 0;
            }
            if (this.strafingTime > -1) {
                // Distance overrides the random choice: beyond about 10.4 (108 squared) it moves
                // forward, within 6 (36 squared) it backs off, and in between the last choice
                // stands.
                if (distanceSqr > this.attackRadiusSqr * 0.75F) {
                    this.strafingBackwards = false;
                } else if (distanceSqr < this.attackRadiusSqr * 0.25F) {
                    this.strafingBackwards = true;
                }
                float forward = this.strafingBackwards ? -0.6F : 0.6F;
                float sideways = this.strafingClockwise ? 0.6F : -0.6F;
                this.witch.m_21566_().m_24988_(forward, sideways);
                this.witch.m_21563_().m_24960_(target, 30.0F, 30.0F);
            } else {
                this.witch.m_21563_().m_24960_(target, 30.0F, 30.0F);
            }
            // Returning before the decrement freezes the countdown while m_34161_ is true.
            if (this.witch.m_34161_()) {
                return;
            }
            // attackTime keeps falling while the target is hidden, so the first tick sight returns
            // fires at once.
            if (--this.attackTime <= 0) {
                if (!canSee) {
                    return;
                }
                // Example: a target 9 away gives 0.75; one 0.5 away gives about 0.04, lifted to
                // 0.1.
                float distanceFactor = (float) Math.sqrt(distanceSqr) / this.attackRadius;
                float clampedFactor = Mth.m_14036_(distanceFactor, 0.1F, 1.0F);
                this.witch.m_6504_(target, clampedFactor);
                this.attackTime = getNextAttackInterval(clampedFactor);
                this.witch.m_21561_(true);
            }
            if (this.seeTime <= 0) {
                this.witch.m_21561_(false);
            }
        }

        /**
         * Closer targets wait longer: factor 1.0 gives 40, 0.5 gives 55, 0.1 gives 67; the max
         * keeps the result at least attackIntervalMin.
         */
        private int getNextAttackInterval(float clampedFactor) {
            int intervalRange = this.attackIntervalMax - this.attackIntervalMin;
            int interval = this.attackIntervalMin + Mth.m_14143_((1.0F - clampedFactor) * intervalRange);
            return Math.max(this.attackIntervalMin, interval);
        }

        /**
         * If the navigation accepts a spot, an 80-tick cooldown starts and strafing is cancelled.
         * If no spot is found or accepted and the target is within about 4.65 (21.6 squared),
         * backwards strafing is forced instead.
         */
        private void tryReposition(LivingEntity target, double distanceSqr) {
            if (this.repositionCooldown > 0) {
                return;
            }
            Vec3 desired = DefaultRandomPos.m_148407_(this.witch, 8, 4, target.m_20182_());
            if (desired == null) {
                desired = DefaultRandomPos.m_148403_(this.witch, 8, 4);
            }
            if (desired != null && this.witch.m_21573_().m_26519_(desired.f_82479_, desired.f_82480_, desired.f_82481_, this.speedModifier)) {
                this.repositionCooldown = 80;
                this.repositioning = true;
                this.strafingTime = -1;
                this.witch.m_21561_(false);
                return;
            }
            if (distanceSqr < this.attackRadiusSqr * 0.15F) {
                this.strafingBackwards = true;
            }
        }
    }

    /**
     * Always TRUE; setImmunity discards its argument, so callers cannot change it.
     */
    @Override
    public ModifierPredicate getImmunity() {
        return ModifierPredicate.TRUE;
    }

    @Override
    public void setImmunity(ModifierPredicate immunity) {}
}
