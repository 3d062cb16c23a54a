package selnenor.vault.core.data.adapter;

import java.util.Optional;

import net.minecraft.nbt.Tag;

import org.jetbrains.annotations.Nullable;

/**
 * Converts values of type T to NBT tags of type N and back. A null value writes no tag, and a
 * missing or unreadable tag reads as empty.
 */
public interface INbtAdapter<T, N extends Tag, C> {
    Optional<N> writeNbt(@Nullable T value, C context);

    Optional<T> readNbt(@Nullable N nbt, C context);
}
