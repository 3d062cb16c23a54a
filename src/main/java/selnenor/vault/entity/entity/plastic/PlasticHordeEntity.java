/*
 * Sets up a melee monster and drives two GeckoLib controllers from its state. Movement chooses
 * walk or idle from limb swing, and Attack plays a one-shot swing while attackAnimationTick is
 * above zero. The server sets that counter to 10 when the monster hits. Clients set it through
 * entity event 4. Both sides count it down in m_8107_, so the server and each client share the
 * same 10-tick window.
 */
package selnenor.vault.entity.entity.plastic;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

import software.bernie.geckolib3.core.IAnimatable;
import software.bernie.geckolib3.core.IAnimationTickable;
import software.bernie.geckolib3.core.PlayState;
import software.bernie.geckolib3.core.builder.AnimationBuilder;
import software.bernie.geckolib3.core.builder.ILoopType;
import software.bernie.geckolib3.core.controller.AnimationController;
import software.bernie.geckolib3.core.event.predicate.AnimationEvent;
import software.bernie.geckolib3.core.manager.AnimationData;
import software.bernie.geckolib3.core.manager.AnimationFactory;
import software.bernie.geckolib3.util.GeckoLibUtil;

/**
 * The plastic horde soldier, a melee monster animated through GeckoLib (walk, idle and a one-shot
 * attack). The tier subclasses only choose the texture.
 */
public abstract class PlasticHordeEntity extends Monster implements IAnimatable, IAnimationTickable {
    private final AnimationFactory factory = GeckoLibUtil.createFactory(this);
    /**
     * Ticks left of the attack swing; 0 means no swing is playing.
     */
    private int attackAnimationTick;

    public PlasticHordeEntity(EntityType<? extends PlasticHordeEntity> type, Level level) {
        super(type, level);
    }

    /**
     * Uses the same priorities as the other melee mobs: floating, then the melee chase, then
     * strolling and looking. For targets, an attacker comes first and the nearest visible player
     * second.
     */
    @Override
    protected void m_8099_() {
        this.f_21345_.m_25352_(0, new FloatGoal(this));
        this.f_21345_.m_25352_(1, new MeleeAttackGoal(this, 1.0D, true));
        this.f_21345_.m_25352_(2, new WaterAvoidingRandomStrollGoal(this, 0.8D));
        this.f_21345_.m_25352_(3, new LookAtPlayerGoal(this, Player.class, 8.0F));
        this.f_21345_.m_25352_(4, new RandomLookAroundGoal(this));
        this.f_21346_.m_25352_(0, new HurtByTargetGoal(this));
        this.f_21346_.m_25352_(1, new NearestAttackableTargetGoal<>(this, Player.class, true));
    }

    @Override
    public boolean m_7327_(net.minecraft.world.entity.Entity target) {
        // The counter is set before the hit resolves, so the swing shows even when the attack
        // deals no damage.
        this.attackAnimationTick = 10;
        // Event 4 reaches clients, where m_7822_ starts the same 10-tick countdown.
        this.f_19853_.m_7605_(this, (byte) 4);
        return super.m_7327_(target);
    }

    @Override
    public void m_7822_(byte id) {
        if (id == 4) {
            this.attackAnimationTick = 10;
        } else {
            // Any other event id keeps its base handling.
            super.m_7822_(id);
        }
    }

    @Override
    public void m_8107_() {
        super.m_8107_();
        // Counting stops at zero: a swing that starts at 10 ends after ten calls, when the Attack
        // controller stops.
        if (this.attackAnimationTick > 0) {
            this.attackAnimationTick--;
        }
    }

    private <E extends IAnimatable> PlayState movement(AnimationEvent<E> event) {
        // Below 0.05 of limb swing the mob counts as standing, so tiny drift still shows idle.
        if (event.getLimbSwingAmount() > 0.05F) {
            event.getController().setAnimation(new AnimationBuilder().addAnimation("walk", ILoopType.EDefaultLoopTypes.LOOP));
        } else {
            event.getController().setAnimation(new AnimationBuilder().addAnimation("idle", ILoopType.EDefaultLoopTypes.LOOP));
        }
        return PlayState.CONTINUE;
    }

    private <E extends IAnimatable> PlayState attack(AnimationEvent<E> event) {
        if (this.attackAnimationTick > 0) {
            event.getController().setAnimation(new AnimationBuilder().addAnimation("attack", ILoopType.EDefaultLoopTypes.PLAY_ONCE));
            return PlayState.CONTINUE;
        }
        // Marking a reload lets the next swing start the one-shot clip from the beginning instead
        // of leaving it finished.
        event.getController().markNeedsReload();
        return PlayState.STOP;
    }

    @Override
    public void registerControllers(AnimationData data) {
        // A transition length of 0 switches clips at once. Both controllers run together, so the
        // attack plays over walk or idle.
        data.addAnimationController(new AnimationController(this, "Movement", 0.0F, this::movement));
        data.addAnimationController(new AnimationController(this, "Attack", 0.0F, this::attack));
    }

    @Override
    public AnimationFactory getFactory() {
        return this.factory;
    }

    @Override
    public int tickTimer() {
        // GeckoLib times the animations from the entity's own f_19797_ tick count.
        return this.f_19797_;
    }
}
