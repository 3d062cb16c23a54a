package selnenor.vault.core.data.adapter.vault;

import selnenor.vault.core.data.ICompound;
import selnenor.vault.core.data.adapter.IBitAdapter;
import selnenor.vault.core.data.sync.context.SyncContext;
import selnenor.vault.core.net.BitBuffer;

import java.util.Optional;
import java.util.function.Supplier;

import org.jetbrains.annotations.Nullable;

/**
 * Writes a nested compound (data object, data list or data map) with its own write, after a flag
 * that is true when it is absent, and reads it into a fresh instance from the constructor.
 */
public class CompoundAdapter<C extends ICompound<?>> implements IBitAdapter<C, SyncContext> {

    private final Supplier<C> constructor;

    public CompoundAdapter(Supplier<C> constructor) {
        this.constructor = constructor;
    }

    public static <C extends ICompound<?>> CompoundAdapter<C> of(Supplier<C> constructor) {
        return new CompoundAdapter<>(constructor);
    }

    @Override
    public void writeBits(@Nullable C value, BitBuffer buffer, SyncContext context) {
        buffer.writeBoolean(value == null);

        if (value != null) {
            value.write(buffer, context);
        }
    }

    @Override
    public Optional<C> readBits(BitBuffer buffer, SyncContext context) {
        if (buffer.readBoolean()) {
            return Optional.empty();
        }

        C value = this.constructor.get();
        value.read(buffer, context);
        return Optional.of(value);
    }
}
