/*
 * Bridges Forge's INBTSerializable to Optional-based NBT methods. The deprecated default methods
 * forward to writeNbt and readNbt, and an empty write is returned to Forge as null.
 */
package selnenor.vault.core.data.serializable;

import java.util.Optional;

import javax.annotation.Nullable;

import net.minecraft.nbt.Tag;
import net.minecraftforge.common.util.INBTSerializable;

public interface INbtSerializable<N extends Tag> extends INBTSerializable<N> {
    Optional<N> writeNbt();
    void readNbt(N nbt);

    @Deprecated
    @Nullable
    @Override
    default N serializeNBT() {
        return writeNbt().orElse(null);
    }

    @Deprecated
    @Override
    default void deserializeNBT(N nbt) {
        readNbt(nbt);
    }
}
