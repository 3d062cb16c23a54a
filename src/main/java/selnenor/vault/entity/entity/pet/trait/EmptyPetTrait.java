/*
 * Placeholder trait that carries only a type string, saved and restored under the key type, and
 * keeps every default no-op hook of IPetTrait; the registry uses it for Dance.
 */
package selnenor.vault.entity.entity.pet.trait;

import selnenor.vault.entity.entity.PetEntity;

import net.minecraft.nbt.CompoundTag;

public class EmptyPetTrait implements IPetTrait {

    public String type;

    public EmptyPetTrait(String type) {
        this.type = type;
    }

    @Override
    public CompoundTag serializeNBT() {
        CompoundTag nbt = new CompoundTag();

        nbt.m_128359_("type", this.type);

        return nbt;
    }

    @Override
    public void deserializeNBT(CompoundTag nbt, PetEntity pet) {
        if (nbt.m_128441_("type")) {
            this.type = nbt.m_128461_("type");
        }
    }

    @Override
    public String getType() {
        return this.type;
    }
}
