/*
 * Writes a registry key as a flag that is true when there is no key, followed by a segmented
 * index, and reads it back. The index comes from a resolver when the sync context is a
 * RegistryIndexContext that supplies one for the registry. Otherwise it comes from the registry's
 * own id-ordered key list for the context's version. The writer and the reader must use the same
 * source, or the index points at a different key. Reads from the registry's list pass through
 * RetiredAddonObjectiveLayout, which checks the saved index and can map it when the registry has
 * retired ids.
 */
package selnenor.vault.core.data.adapter.vault;

import selnenor.vault.core.Version;
import selnenor.vault.core.data.adapter.Adapters;
import selnenor.vault.core.data.adapter.IBitAdapter;
import selnenor.vault.core.data.key.VersionedKey;
import selnenor.vault.core.data.key.registry.KeyIndexResolver;
import selnenor.vault.core.data.key.registry.KeyRegistry;
import selnenor.vault.core.data.sync.context.RegistryIndexContext;
import selnenor.vault.core.data.sync.context.SyncContext;
import selnenor.vault.core.net.BitBuffer;

import java.util.List;
import java.util.Optional;
import java.util.function.Supplier;

import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.Nullable;

/**
 * A key of a registry, written as its index among the registry's keys of the data version (or
 * among the ids of the resolver the sync context holds for the registry), after a flag that is
 * true when there is no key. Saved data that still holds objective types of retired addons is
 * read through RetiredAddonObjectiveLayout.
 */
public class RegistryKeyAdapter<K extends VersionedKey<?, ?, Version>> implements IBitAdapter<K, SyncContext> {

    /**
     * Fetched on each call, so keys registered after this adapter was built are still seen.
     */
    private final Supplier<? extends KeyRegistry<K, ?, Version>> registry;

    public RegistryKeyAdapter(Supplier<? extends KeyRegistry<K, ?, Version>> registry) {
        this.registry = registry;
    }

    public static <K extends VersionedKey<?, ?, Version>> RegistryKeyAdapter<K> of(Supplier<? extends KeyRegistry<K, ?, Version>> registry) {
        return new RegistryKeyAdapter<>(registry);
    }

    @SuppressWarnings("unchecked")
    @Nullable
    private KeyIndexResolver<Version> resolver(KeyRegistry<K, ?, Version> registry, SyncContext context) {
        // Any other context type gives null, which sends both the read and the write to the
        // registry's own version order.
        return context instanceof RegistryIndexContext<?> indices ? ((RegistryIndexContext<Version>) indices).getResolver(registry) : null;
    }

    @Override
    public void writeBits(@Nullable K value, BitBuffer buffer, SyncContext context) {
        KeyRegistry<K, ?, Version> registry = this.registry.get();
        Version version = context.getVersion();
        KeyIndexResolver<Version> resolver = this.resolver(registry, context);
        // A null value and a key that registry.getIndex cannot find in the version (-1) both give
        // a negative index. Both are then written as absent, so such a key reads back as empty.
        int index = value == null ? -1 : resolver != null ? resolver.getIndex(value.getId()) : registry.getIndex(value, version);
        buffer.writeBoolean(index < 0);

        if (index >= 0) {
            // Only a non-negative index is written, so an absent key costs just the flag bit.
            Adapters.INT_SEGMENTED_7.writeBits(index, buffer);
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    public Optional<K> readBits(BitBuffer buffer, SyncContext context) {
        if (buffer.readBoolean()) {
            return Optional.empty();
        }

        int savedIndex = Adapters.INT_SEGMENTED_7.readBits(buffer).orElseThrow();
        KeyRegistry<K, ?, Version> registry = this.registry.get();
        KeyIndexResolver<Version> resolver = this.resolver(registry, context);

        if (resolver != null) {
            return Optional.ofNullable((K) resolver.getKey(savedIndex));
        }

        Version version = context.getVersion();
        int currentSize = registry.getSize(version);
        RetiredAddonObjectiveLayout.requireSavedIndexInsideCurrentTypes(registry, savedIndex, currentSize);
        List<ResourceLocation> retiredIds = RetiredAddonObjectiveLayout.retiredIdsOf(registry);
        // With no retired ids the saved index is used as is. Otherwise currentIndexOf maps it,
        // reading the current ids by index for the data version.
        int index = retiredIds.isEmpty() ? savedIndex
                : RetiredAddonObjectiveLayout.currentIndexOf(savedIndex, currentSize, i -> registry.getKey(i, version).getId(), retiredIds);
        // An index outside the version's range makes getKey return null, so the read comes back
        // empty.
        return Optional.ofNullable(registry.getKey(index, version));
    }
}
