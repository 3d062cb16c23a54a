// Stand-in for Forge 1.18.2: net.minecraftforge.common.util.INBTSerializable.
package net.minecraftforge.common.util;

import net.minecraft.nbt.Tag;

public interface INBTSerializable<T extends Tag> {
    T serializeNBT();

    void deserializeNBT(T nbt);
}
