/*
 * Makes a pet blink every interval tick calls by setting a play-once, mood-dependent animation on
 * a Blink controller from tick. The countdown and interval round-trip through a CompoundTag under
 * lowercase keys, and stacking keeps the shorter interval.
 */
package selnenor.vault.entity.entity.pet.trait;

import selnenor.vault.entity.entity.PetEntity;
import selnenor.vault.entity.entity.pet.PetHelper;

import net.minecraft.nbt.CompoundTag;

import software.bernie.geckolib3.core.PlayState;
import software.bernie.geckolib3.core.builder.AnimationBuilder;
import software.bernie.geckolib3.core.builder.ILoopType;
import software.bernie.geckolib3.core.controller.AnimationController;
import software.bernie.geckolib3.core.manager.AnimationData;

public class BlinkPetTrait implements IPetTrait {

    public static final String TYPE = "blink";
    private int interval = 40;
    private int cooldown = interval;

    @Override
    public CompoundTag serializeNBT() {
        CompoundTag nbt = new CompoundTag();

        nbt.m_128405_("interval", this.interval);
        nbt.m_128405_("cooldown", this.cooldown);

        return nbt;
    }

    @Override
    public void deserializeNBT(CompoundTag nbt, PetEntity pet) {
        if (nbt.m_128441_("interval")) this.interval = nbt.m_128451_("interval");

        if (nbt.m_128441_("cooldown")) {
            this.cooldown = nbt.m_128451_("cooldown");
        } else {
            this.cooldown = this.interval;
        }
    }

    @Override
    public void registerControllers(PetEntity pet, AnimationData data) {
        // Transition length is 0, and the predicate always returns STOP without setting anything,
        // so the animation comes only from tick.
        data.addAnimationController(new AnimationController<>(
                pet, "Blink", 0, event -> PlayState.STOP
        ));
    }

    @Override
    public String getType() {
        return TYPE;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void tick(PetEntity pet) {
        // Counting pauses while m_5803_ holds, so no blink is started during that time.
        if (pet.m_5803_()) return;

        this.cooldown--;

        if (this.cooldown <= 0) {
            AnimationData data = pet.getFactory().getOrCreateAnimationData(pet.m_142049_());

            AnimationController<?> controller = (AnimationController<?>) data.getAnimationControllers().get("Blink");

            // Without a Blink controller nothing plays, but the cooldown below is still reset, so
            // the next attempt comes a full interval later.
            if (controller != null) {
                controller.markNeedsReload();
                // The animation name comes from PetHelper.getMoodAnimation for the pet's type and
                // current mood, so it can differ from one blink to the next.
                controller.setAnimation(
                        new AnimationBuilder()
                                .addAnimation(PetHelper.getMoodAnimation(pet.getPetType(), pet.getPetMood(), "blink"), ILoopType.EDefaultLoopTypes.PLAY_ONCE)
                );
            }

            this.cooldown = this.interval;
        }
    }

    @Override
    public void addStack(IPetTrait trait) {
        if (trait instanceof BlinkPetTrait other) {
            // Example: intervals of 40 and 30 stack to 30.
            this.interval = Math.min(this.interval, other.interval);
        }
    }
}
