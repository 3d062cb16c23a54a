/*
 * Short-lived melee mob that chases and attacks the nearest player, vanishes on any single hit
 * from a player, and fades out by itself after MAX_LIFETIME ticks. Its tick counts lifetime on
 * both sides: the server despawns it with sound and particles, while the client only emits ambient
 * particles. It gives no experience, makes no sound, takes no fall damage, cannot be pushed, and
 * is not removed for being far away. A single GeckoLib controller picks an attack, run or idle
 * animation for its model.
 */
package selnenor.vault.entity.boss.attack.vessel;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;

import software.bernie.geckolib3.core.IAnimatable;
import software.bernie.geckolib3.core.PlayState;
import software.bernie.geckolib3.core.builder.AnimationBuilder;
import software.bernie.geckolib3.core.builder.ILoopType;
import software.bernie.geckolib3.core.controller.AnimationController;
import software.bernie.geckolib3.core.event.predicate.AnimationEvent;
import software.bernie.geckolib3.core.manager.AnimationData;
import software.bernie.geckolib3.core.manager.AnimationFactory;
import software.bernie.geckolib3.util.GeckoLibUtil;

public class VesselPhantomEntity extends Monster implements IAnimatable {

    private static final int MAX_LIFETIME = 200;
    private static final float DAMAGE_MULTIPLIER = 0.3F;

    private final AnimationFactory factory = GeckoLibUtil.createFactory(this);

    private int lifetime;

    @Nullable
    private UUID ownerUUID;

    public VesselPhantomEntity(EntityType<? extends VesselPhantomEntity> type, Level level) {
        super(type, level);
        // No experience reward.
        this.f_21364_ = 0;
    }

    /**
     * Health 1, follow range 24, speed 0.42, attack 2.4, and knockback resistance 1.0, which is
     * full resistance.
     */
    public static AttributeSupplier.Builder createAttributes() {
        return Monster.m_33035_()
                .m_22268_(Attributes.f_22276_, 1.0)
                .m_22268_(Attributes.f_22277_, 24.0)
                .m_22268_(Attributes.f_22279_, 0.42)
                .m_22268_(Attributes.f_22281_, 2.4F)
                .m_22268_(Attributes.f_22278_, 1.0);
    }

    @Override
    protected void m_8099_() {
        // The melee goal at speed 1.0 keeps chasing a target it can't see; the target goal picks
        // the nearest player it can see.
        this.f_21345_.m_25352_(1, new MeleeAttackGoal(this, 1.0, true));
        this.f_21346_.m_25352_(1, new NearestAttackableTargetGoal<>(this, Player.class, true));
    }

    public void setOwnerUUID(@Nullable UUID uuid) {
        this.ownerUUID = uuid;
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        // Counted on server and client alike; the server removes the mob once the count passes
        // 200, on its 201st tick.
        this.lifetime++;

        if (!this.f_19853_.f_46443_) {
            if (this.lifetime > MAX_LIFETIME) {
                despawnWithEffects();
            }
        } else {
            // Every 4th tick one particle appears at a random point inside the body's width and
            // height.
            if (this.lifetime % 4 == 0) {
                double offsetX = (this.f_19796_.nextDouble() - 0.5) * this.m_20205_();
                double offsetZ = (this.f_19796_.nextDouble() - 0.5) * this.m_20205_();
                this.f_19853_.m_7106_(ParticleTypes.f_123799_,
                        this.m_20185_() + offsetX,
                        this.m_20186_() + this.f_19796_.nextDouble() * this.m_20206_(),
                        this.m_20189_() + offsetZ,
                        0, 0.02, 0);
            }

            // Every 8th tick another particle rises from 0.5 to 1.5 blocks above the feet with a
            // small sideways drift.
            if (this.lifetime % 8 == 0) {
                this.f_19853_.m_7106_(ParticleTypes.f_123789_,
                        this.m_20185_(),
                        this.m_20186_() + 0.5 + this.f_19796_.nextDouble(),
                        this.m_20189_(),
                        (this.f_19796_.nextDouble() - 0.5) * 0.05,
                        0.05,
                        (this.f_19796_.nextDouble() - 0.5) * 0.05);
            }
        }
    }

    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        // A hit from any player removes the mob whatever the amount. All other damage returns
        // false and is ignored, so its health never drops.
        if (source.m_7639_() instanceof Player) {
            despawnWithEffects();
            return true;
        }

        return false;
    }

    private void despawnWithEffects() {
        // The effects play only on the server; the discard below runs on either side.
        if (this.f_19853_ instanceof ServerLevel serverLevel) {
            serverLevel.m_6263_(null, this.m_20185_(), this.m_20186_(), this.m_20189_(),
                    SoundEvents.f_11983_, SoundSource.HOSTILE, 1.0F, 0.5F);
            serverLevel.m_8767_(ParticleTypes.f_123799_,
                    this.m_20185_(), this.m_20186_() + 1.0, this.m_20189_(),
                    25, 0.4, 0.8, 0.4, 0.08);
            serverLevel.m_8767_(ParticleTypes.f_123759_,
                    this.m_20185_(), this.m_20186_() + 1.0, this.m_20189_(),
                    15, 0.3, 0.5, 0.3, 0.05);
        }

        this.m_146870_();
    }

    @Override
    public boolean m_142535_(float fallDistance, float multiplier, DamageSource source) {
        return false;
    }

    // Cannot be pushed
    @Override
    public void m_5997_(double x, double y, double z) {
    }

    @Override
    public boolean m_6094_() {
        // Together with the empty push above, collisions can't shove it.
        return false;
    }

    @Override
    public boolean m_6785_(double distance) {
        // Never removed for distance; only its lifetime or a player's hit ends it.
        return false;
    }

    @Override
    public AABB m_6921_() {
        // Widened by 2 blocks on each horizontal side, so the model isn't culled while its hitbox
        // alone is off screen.
        return super.m_6921_().m_82377_(2.0, 0.0, 2.0);
    }

    @Nullable
    @Override
    protected SoundEvent m_7515_() {
        // The ambient, hurt and death sounds are all null, so the mob makes none of these sounds.
        return null;
    }

    @Nullable
    @Override
    protected SoundEvent m_7975_(DamageSource source) {
        return null;
    }

    @Nullable
    @Override
    protected SoundEvent m_5592_() {
        return null;
    }

    @Override
    public void registerControllers(AnimationData data) {
        // Blends between animations over 3 ticks.
        data.addAnimationController(new AnimationController<>(this, "Controller", 3, this::animController));
    }

    private <T extends IAnimatable> PlayState animController(AnimationEvent<T> event) {
        // The attack animation wins while the mob is swinging, even when it is moving; otherwise
        // it runs while moving and idles when still.
        if (this.f_20911_) {
            event.getController().setAnimation(ATTACK_ANIM);
            return PlayState.CONTINUE;
        } else if (event.isMoving()) {
            event.getController().setAnimation(RUN_ANIM);
            return PlayState.CONTINUE;
        } else {
            event.getController().setAnimation(IDLE_ANIM);
            return PlayState.CONTINUE;
        }
    }

    @Override
    public AnimationFactory getFactory() {
        return this.factory;
    }

    /**
     * These static builders are set when the class loads, before any instance calls the controller
     * above. Idle and run loop; the attack combo plays once.
     */
    private static final AnimationBuilder IDLE_ANIM = new AnimationBuilder()
            .addAnimation("idle", ILoopType.EDefaultLoopTypes.LOOP);
    private static final AnimationBuilder RUN_ANIM = new AnimationBuilder()
            .addAnimation("run", ILoopType.EDefaultLoopTypes.LOOP);
    private static final AnimationBuilder ATTACK_ANIM = new AnimationBuilder()
            .addAnimation("attack_combo", ILoopType.EDefaultLoopTypes.PLAY_ONCE);
}
