/*
 * Plays a GeckoLib animation on a pet through its own named controller, either looping it through
 * the predicate or, in periodic mode, having tick set a play-once animation on that controller
 * every interval calls. In periodic mode the predicate leaves the controller alone. The settings
 * and the running cooldown round-trip through a CompoundTag. Stacking two of these traits keeps
 * the shorter interval.
 */
package selnenor.vault.entity.entity.pet.trait;

import selnenor.vault.entity.entity.PetEntity;

import lombok.Setter;
import lombok.experimental.Accessors;

import net.minecraft.nbt.CompoundTag;

import software.bernie.geckolib3.core.PlayState;
import software.bernie.geckolib3.core.builder.AnimationBuilder;
import software.bernie.geckolib3.core.builder.ILoopType;
import software.bernie.geckolib3.core.controller.AnimationController;
import software.bernie.geckolib3.core.event.predicate.AnimationEvent;
import software.bernie.geckolib3.core.manager.AnimationData;

/**
 * Because chain is set, the Lombok setters on interval, cooldown and periodic return this, so the
 * calls can be strung together after of or periodic.
 */
@Accessors(chain = true)
public class AnimationControllerTrait implements IPetTrait {

    public static final String TYPE = "custom_animation";
    private String controllerName = "Custom";
    private String animation = "idle";
    private int transitionLength = 5;
    @Setter
    private int interval = 40;
    /**
     * Starts equal to the default interval of 40, so a default periodic trait first fires on its
     * 40th counted tick call.
     */
    @Setter
    private int cooldown = interval;
    @Setter
    private boolean periodic = false;

    public static AnimationControllerTrait of(String controllerName, String animation, int transitionLength) {
        AnimationControllerTrait trait = new AnimationControllerTrait();

        trait.controllerName = controllerName;
        trait.animation = animation;
        trait.transitionLength = transitionLength;

        return trait;
    }

    /**
     * Cooldown is reset to the new interval as well, because the field initializer captured the
     * default of 40 before of returned.
     */
    public static AnimationControllerTrait periodic(String controllerName, String animation, int transitionLength, int interval) {
        AnimationControllerTrait trait = of(controllerName, animation, transitionLength);

        trait.interval = interval;
        trait.cooldown = interval;
        trait.periodic = true;

        return trait;
    }

    @Override
    public CompoundTag serializeNBT() {
        CompoundTag nbt = new CompoundTag();

        nbt.m_128359_("Controller", this.controllerName);
        nbt.m_128359_("Animation", this.animation);
        nbt.m_128405_("Transition", this.transitionLength);
        nbt.m_128405_("Interval", this.interval);
        nbt.m_128405_("Cooldown", this.cooldown);
        nbt.m_128379_("Periodic", this.periodic);

        return nbt;
    }

    @Override
    public void deserializeNBT(CompoundTag nbt, PetEntity pet) {
        if (nbt.m_128441_("Controller")) {
            this.controllerName = nbt.m_128461_("Controller");
        }

        if (nbt.m_128441_("Animation")) {
            this.animation = nbt.m_128461_("Animation");
        }

        if (nbt.m_128441_("Transition")) {
            this.transitionLength = nbt.m_128451_("Transition");
        }

        // Interval is read before Cooldown, so when the Cooldown branch is not taken, cooldown
        // falls back to the interval just loaded rather than the previous one.
        if (nbt.m_128441_("Interval")) {
            this.interval = nbt.m_128451_("Interval");
        }

        if (nbt.m_128441_("Cooldown")) {
            this.cooldown = nbt.m_128451_("Cooldown");
        } else {
            this.cooldown = this.interval;
        }

        if (nbt.m_128441_("Periodic")) {
            this.periodic = nbt.m_128471_("Periodic");
        }
    }

    @Override
    public String getType() {
        return TYPE;
    }

    @Override
    public void registerControllers(PetEntity pet, AnimationData data) {
        // tick later looks this controller up by controllerName, so the name given here must match
        // it.
        data.addAnimationController(new AnimationController<>(
                pet, this.controllerName, this.transitionLength, this::predicate
        ));
    }

    /**
     * Frozen or m_5803_ pets get STOP here. Periodic traits get CONTINUE without setting an
     * animation; otherwise the looping animation would take over the controller that tick() drives.
     */
    private PlayState predicate(AnimationEvent<PetEntity> event) {
        PetEntity pet = event.getAnimatable();

        if (pet.isDisplayFrozen() || pet.m_5803_()) {
            return PlayState.STOP;
        }

        // Periodic animations are started from tick() instead
        if (this.periodic) {
            return PlayState.CONTINUE;
        }

        if ("dance".equals(this.animation) && pet.isDancing()) {
            event.getController().setAnimation(new AnimationBuilder().addAnimation("dance", ILoopType.EDefaultLoopTypes.LOOP));
            return PlayState.CONTINUE;
        } else {
            // A non-periodic trait sets its animation as a loop on every predicate call, so it
            // keeps playing until the pet is frozen or m_5803_.
            event.getController().setAnimation(new AnimationBuilder().addAnimation(this.animation, ILoopType.EDefaultLoopTypes.LOOP));
        }

        return PlayState.CONTINUE;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void tick(PetEntity pet) {
        if (!this.periodic) return;
        // While m_5803_ holds, cooldown is not decremented, so the countdown pauses and resumes
        // from where it stopped.
        if (pet.m_5803_()) return;

        this.cooldown--;

        // Example: with interval 40 and cooldown reset to 40, the animation fires on the 40th
        // counted call. An interval of zero or less fires on every counted call.
        if (this.cooldown <= 0) {
            AnimationData data = pet.getFactory().getOrCreateAnimationData(pet.m_142049_());

            AnimationController<?> controller = (AnimationController<?>) data.getAnimationControllers().get(this.controllerName);

            // If the pet's AnimationData lacks the controller, it is added here with the same
            // predicate before it is used.
            if (controller == null) {
                data.addAnimationController(new AnimationController<>(
                        pet, this.controllerName, this.transitionLength, this::predicate
                ));

                controller = (AnimationController<?>) data.getAnimationControllers().get(this.controllerName);
            }

            // markNeedsReload lets setAnimation restart the same play-once animation instead of
            // treating it as already set.
            controller.markNeedsReload();
            controller.setAnimation(
                    new AnimationBuilder()
                            .addAnimation(this.animation, ILoopType.EDefaultLoopTypes.PLAY_ONCE)
            );

            this.cooldown = this.interval;
        }
    }

    @Override
    public void addStack(IPetTrait trait) {
        if (trait instanceof AnimationControllerTrait other) {
            // Only the interval is merged. Example: intervals 40 and 20 stack to 20, and the
            // current cooldown still runs out before the new interval applies.
            this.interval = Math.min(this.interval, other.interval);
        }
    }
}
