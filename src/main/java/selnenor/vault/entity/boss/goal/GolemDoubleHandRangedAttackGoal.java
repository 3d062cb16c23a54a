/*
 * A ranged goal that fires two hand projectiles at the target at once, one from each side of the
 * boss. The base class handles timing and range. This class raises both hand-launch flags as the
 * pre-attack animation, then spawns both projectiles with damage equal to the boss's attack
 * attribute times damageMultiplier, and lowers the flags afterwards. While running it claims the
 * boss's active attack move, releases it only if it still holds it, and saves its multiplier to
 * NBT alongside the base fields.
 */
package selnenor.vault.entity.boss.goal;

import selnenor.vault.entity.boss.GolemBossEntity;
import selnenor.vault.entity.boss.GolemHandProjectileEntity;
import selnenor.vault.entity.boss.VaultBossBaseEntity;
import selnenor.vault.init.ModSounds;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.phys.Vec3;

public class GolemDoubleHandRangedAttackGoal extends RangedAttackGoalBase {
    public static final String TYPE = "golem_double_hand_ranged_attack";
    /**
     * Scales the boss's attack attribute for each projectile; stays 0.5 unless setAttributes or
     * deserializeNBT replaces it.
     */
    private float damageMultiplier = 0.5F;

    public GolemDoubleHandRangedAttackGoal(VaultBossBaseEntity boss) {
        super(boss, 1.0, 20, 25.0F, false);
        setPreAttackAnimationCooldown(13);
    }

    /**
     * Fluent setter: the movement, interval, radius and melee-range values go to the base through
     * setAttackAttributes, and only the multiplier is kept here.
     */
    public GolemDoubleHandRangedAttackGoal setAttributes(
            double speedModifier,
            int attackIntervalMin,
            int attackIntervalMax,
            float attackRadius,
            float maxInaccuracy,
            float damageMultiplier,
            boolean attackWhenInMeleeRange
    ) {
        setAttackAttributes(speedModifier, attackIntervalMin, attackIntervalMax, attackRadius, attackWhenInMeleeRange);
        this.damageMultiplier = damageMultiplier;
        return this;
    }

    @Override
    protected void playPreAttackAnimation() {
        // The launch flags are set only when the boss is a golem; other bosses still fire, just
        // without this animation.
        if (boss instanceof GolemBossEntity golem) {
            golem.setLaunchingLeftHand(true);
            golem.setLaunchingRightHand(true);
        }
    }

    protected void performRangedAttack(LivingEntity target, float power) {
        boss.f_19853_.m_5594_(null, boss.m_142538_(), ModSounds.ARTIFACT_BOSS_MAGIC_ATTACK, SoundSource.HOSTILE,
                1.0F, 1.0F);

        // The head rotation is treated as degrees and converted once for the sine and cosine
        // below.
        float radiansHeadRot = (float)(boss.m_6080_() * Math.PI / 180.0);

        double rightHandOffset = 1;
        // Hand position is 1.5 forward along the facing and offset sideways by the hand offset. At
        // rotation 0 (sin 0, cos 1) the right hand sits at x - 1, z + 1.5, and the left hand, with
        // offset -1, at x + 1, z + 1.5.
        double rightShotPosX = boss.m_20185_() - rightHandOffset * Mth.m_14089_(radiansHeadRot)
                - Mth.m_14031_(radiansHeadRot) * 1.5;
        double rightShotPosY = boss.m_20227_(0.8);
        double rightShotPosZ = boss.m_20189_() - rightHandOffset * Mth.m_14031_(radiansHeadRot)
                + Mth.m_14089_(radiansHeadRot) * 1.5;

        // The aim vector runs from the hand's spawn point, not the boss centre, to the target's
        // m_20227_(0.5) point, so each projectile comes in at its own angle.
        double rightVectorX = target.m_20185_() - rightShotPosX;
        double rightVectorY = target.m_20227_(0.5) - rightShotPosY;
        double rightVectorZ = target.m_20189_() - rightShotPosZ;

        GolemHandProjectileEntity rightHandProjectile = new GolemHandProjectileEntity(boss.m_183503_(), boss,
                rightVectorX, rightVectorY, rightVectorZ, target,
                (float)(boss.m_21133_(Attributes.f_22281_) * damageMultiplier), true);
        // The position is set after construction so the shot starts at the hand. Its motion is
        // then set to the projectile's own f_36813_/f_36814_/f_36815_ vector scaled by 0.95.
        rightHandProjectile.m_6034_(rightShotPosX, rightShotPosY, rightShotPosZ);
        rightHandProjectile.m_20256_(Vec3.f_82478_
                .m_82520_(rightHandProjectile.f_36813_, rightHandProjectile.f_36814_, rightHandProjectile.f_36815_)
                .m_82490_(0.95));
        boss.m_183503_().m_7967_(rightHandProjectile);

        // The same computation mirrored with offset -1; the final constructor flag is false for
        // this hand and true for the right.
        double leftHandOffset = -1;
        double leftShotPosX = boss.m_20185_() - leftHandOffset * Mth.m_14089_(radiansHeadRot)
                - Mth.m_14031_(radiansHeadRot) * 1.5;
        double leftShotPosY = boss.m_20227_(0.8);
        double leftShotPosZ = boss.m_20189_() - leftHandOffset * Mth.m_14031_(radiansHeadRot)
                + Mth.m_14089_(radiansHeadRot) * 1.5;

        double leftVectorX = target.m_20185_() - leftShotPosX;
        double leftVectorY = target.m_20227_(0.5) - leftShotPosY;
        double leftVectorZ = target.m_20189_() - leftShotPosZ;

        GolemHandProjectileEntity leftHandProjectile = new GolemHandProjectileEntity(boss.m_183503_(), boss,
                leftVectorX, leftVectorY, leftVectorZ, target,
                (float)(boss.m_21133_(Attributes.f_22281_) * damageMultiplier), false);
        leftHandProjectile.m_6034_(leftShotPosX, leftShotPosY, leftShotPosZ);
        leftHandProjectile.m_20256_(Vec3.f_82478_
                .m_82520_(leftHandProjectile.f_36813_, leftHandProjectile.f_36814_, leftHandProjectile.f_36815_)
                .m_82490_(0.95));
        boss.m_183503_().m_7967_(leftHandProjectile);

        // Once both projectiles are in flight, the launching and show flags for both hands are
        // lowered on a golem.
        if (boss instanceof GolemBossEntity golem) {
            golem.setLaunchingRightHand(false);
            golem.setShowRightHand(false);
            golem.setLaunchingLeftHand(false);
            golem.setShowLeftHand(false);
        }
    }

    public String getType() {
        return TYPE;
    }

    public CompoundTag serializeNBT() {
        CompoundTag nbt = super.serializeNBT();
        nbt.m_128350_("DamageMultiplier", this.damageMultiplier);
        return nbt;
    }

    public void deserializeNBT(CompoundTag nbt, VaultBossBaseEntity boss) {
        super.deserializeNBT(nbt, boss);
        // Only the multiplier is read here; the base class restores the rest.
        this.damageMultiplier = nbt.m_128457_("DamageMultiplier");
    }

    /**
     * Takes the active move only when none is set, so an ongoing move from another goal is not
     * replaced.
     */
    public void m_8056_() {
        super.m_8056_();
        if (boss.getActiveAttackMove().isEmpty()) {
            boss.setActiveAttackMove(getType());
        }
    }

    public void m_8041_() {
        super.m_8041_();
        // Clears the move only if it still equals this goal's TYPE, leaving any other goal's move
        // in place.
        if (boss.getActiveAttackMove().map(attackMove -> attackMove.equals(getType())).orElse(false)) {
            boss.setActiveAttackMove("");
        }
    }
}
