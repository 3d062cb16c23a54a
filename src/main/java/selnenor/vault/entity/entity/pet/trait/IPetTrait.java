/*
 * Contract that each trait here implements: its state round-trips through a CompoundTag, getType
 * names it, and the remaining hooks do nothing unless a trait overrides them.
 */
package selnenor.vault.entity.entity.pet.trait;

import selnenor.vault.entity.entity.PetEntity;

import net.minecraft.nbt.CompoundTag;

import software.bernie.geckolib3.core.manager.AnimationData;

public interface IPetTrait {

    CompoundTag serializeNBT();
    void deserializeNBT(CompoundTag nbt, PetEntity pet);

    String getType();

    default void registerControllers(PetEntity pet, AnimationData data) {

    }

    default void tick(PetEntity pet) {

    }

    default void apply(PetEntity pet) {

    }

    default void addStack(IPetTrait trait) {

    }

}
