/*
 * Keeps a boss's current fight animation in four synchronized entity-data values and plays it
 * through one GeckoLib controller. Callers set a name and speed with playFightAnimation, which
 * also bumps a serial. On each predicate call, the controller compares that serial with the last
 * one it saw, and only on a change does it reload and set the animation. Looping or
 * hold-on-last-frame builders come from the subclass's isLoopingAnimation and are cached in a
 * static map. Other overrides zero horizontal velocity, refuse damage while hidden, and return
 * false or do nothing for several inherited hooks.
 */
package selnenor.vault.entity.boss.fight;

import selnenor.vault.entity.boss.VaultBossEntity;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import software.bernie.geckolib3.core.PlayState;
import software.bernie.geckolib3.core.builder.AnimationBuilder;
import software.bernie.geckolib3.core.builder.ILoopType;
import software.bernie.geckolib3.core.controller.AnimationController;
import software.bernie.geckolib3.core.event.predicate.AnimationEvent;
import software.bernie.geckolib3.core.manager.AnimationData;

/**
 * Base for the fight bosses. Animation selection is synchronized through entity
 * data and sampled by a permanently registered GeckoLib controller.
 */
public abstract class FightBossEntity extends VaultBossEntity {

    public static final String IDLE_ANIMATION = "idle";
    private static final int ANIMATION_BLEND_TICKS = 4;
    private static final EntityDataAccessor<String> ANIMATION_NAME = SynchedEntityData.m_135353_(FightBossEntity.class,
            EntityDataSerializers.f_135030_);
    private static final EntityDataAccessor<Float> ANIMATION_SPEED = SynchedEntityData.m_135353_(FightBossEntity.class,
            EntityDataSerializers.f_135029_);
    /**
     * The serial makes a repeat of the same name count as a new request, which comparing names
     * alone would miss for two identical calls in a row.
     */
    private static final EntityDataAccessor<Integer> ANIMATION_SERIAL = SynchedEntityData.m_135353_(FightBossEntity.class,
            EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Boolean> MIRRORED = SynchedEntityData.m_135353_(FightBossEntity.class,
            EntityDataSerializers.f_135035_);
    /**
     * Shared by every instance and subclass and keyed by mode plus name, so a non-looping "slam"
     * is stored under "hold/slam" and reused by any boss asking for it.
     */
    private static final Map<String, AnimationBuilder> ANIMATIONS = new HashMap<>();
    /**
     * Starts at -1, unlike the initial serial 0, so the first predicate call always sees a change
     * and marks the controller for reload; it is per instance and not synchronized.
     */
    private int seenAnimationSerial = -1;
    private boolean hidden;

    protected FightBossEntity(EntityType<? extends Monster> entityType, Level level) {
        super(entityType, level);
    }

    protected abstract boolean isLoopingAnimation(String animationName);

    @Override
    protected void m_8097_() {
        super.m_8097_();
        this.f_19804_.m_135372_(ANIMATION_NAME, IDLE_ANIMATION);
        this.f_19804_.m_135372_(ANIMATION_SPEED, 1.0F);
        this.f_19804_.m_135372_(ANIMATION_SERIAL, 0);
        this.f_19804_.m_135372_(MIRRORED, false);
    }

    @Override
    protected void m_8099_() {}

    public void playFightAnimation(String animationName, double speed) {
        this.f_19804_.m_135381_(ANIMATION_NAME, animationName);
        this.f_19804_.m_135381_(ANIMATION_SPEED, (float) speed);
        // Read-then-write increment, so after n calls the serial is n.
        this.f_19804_.m_135381_(ANIMATION_SERIAL, this.f_19804_.m_135370_(ANIMATION_SERIAL) + 1);
    }

    @Override
    public void registerControllers(AnimationData animationData) {
        animationData.addAnimationController(new AnimationController<>(this, "FightController",
                ANIMATION_BLEND_TICKS, this::fightAnimationController));
    }

    private PlayState fightAnimationController(AnimationEvent<FightBossEntity> event) {
        AnimationController<FightBossEntity> controller = event.getController();
        int serial = this.f_19804_.m_135370_(ANIMATION_SERIAL);
        String animationName = this.f_19804_.m_135370_(ANIMATION_NAME);

        // The reload happens once per request, and later frames with the same serial leave the
        // controller playing. For idle the reload is still marked but no animation is set.
        if (serial != this.seenAnimationSerial) {
            this.seenAnimationSerial = serial;
            controller.markNeedsReload();
            if (!IDLE_ANIMATION.equals(animationName)) {
                controller.setAnimation(animationFor(animationName));
                controller.setAnimationSpeed(this.f_19804_.m_135370_(ANIMATION_SPEED));
            }
        }

        // Idle stops the controller; any other name keeps it running, holding the last frame for
        // non-looping animations.
        return IDLE_ANIMATION.equals(animationName) ? PlayState.STOP : PlayState.CONTINUE;
    }

    private AnimationBuilder animationFor(String animationName) {
        // One answer picks both the cache prefix and the loop type, so the two always agree for a
        // given key.
        boolean looping = isLoopingAnimation(animationName);
        return ANIMATIONS.computeIfAbsent((looping ? "loop/" : "hold/") + animationName,
                key -> new AnimationBuilder().addAnimation(animationName,
                        looping ? ILoopType.EDefaultLoopTypes.LOOP : ILoopType.EDefaultLoopTypes.HOLD_ON_LAST_FRAME));
    }

    public boolean isMirrored() {
        return this.f_19804_.m_135370_(MIRRORED);
    }

    public void setMirrored(boolean mirrored) {
        this.f_19804_.m_135381_(MIRRORED, mirrored);
    }

    public boolean isHiddenInFight() {
        return hidden;
    }

    public void setHiddenInFight(boolean hidden) {
        this.hidden = hidden;
        // The hidden flag is a plain field, not entity data, so only this side's copy guards
        // damage below.
        this.m_6842_(hidden);
    }

    @Override
    public void m_8107_() {
        Vec3 movement = this.m_20184_();
        // Zeroes only the horizontal parts and keeps the vertical one, so (0.3, -0.08, 0) becomes
        // (0, -0.08, 0) before the superclass call.
        if (movement.f_82479_ != 0.0 || movement.f_82481_ != 0.0) {
            this.m_20334_(0.0, movement.f_82480_, 0.0);
        }

        super.m_8107_();
    }

    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        // While hidden, every damage call returns false without reaching the superclass.
        return this.hidden ? false : super.m_6469_(source, amount);
    }

    @Override
    public boolean m_6094_() {
        return false;
    }

    public void m_7334_(Entity entity) {}

    @Override
    public void m_5997_(double x, double y, double z) {}

    @Override
    public boolean m_142535_(float fallDistance, float multiplier, DamageSource source) {
        return false;
    }
}
