/*
 * Converts registry entries to and from their registry id in four forms: bits, data streams, NBT
 * and JSON. Every form is delegated to the identifier adapter in Adapters. Each write goes through
 * idOf, which throws for an entry the registry has no key for. Each read goes through byId, which
 * turns a missing or unknown id into null. Null values and the nullable flag are handled by
 * NullableAdapter around these value methods.
 */
package selnenor.vault.core.data.adapter.util;

import com.google.gson.JsonElement;

import selnenor.vault.core.data.adapter.Adapters;
import selnenor.vault.core.data.adapter.basic.NullableAdapter;
import selnenor.vault.core.net.BitBuffer;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Optional;
import java.util.function.Supplier;

import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.registries.IForgeRegistry;
import net.minecraftforge.registries.IForgeRegistryEntry;

/**
 * An entry of a game registry (items, effects, enchantments), written as its registry id. Ids the
 * registry does not know read as empty.
 */
public class RegistryEntryAdapter<T extends IForgeRegistryEntry<T>> extends NullableAdapter<T, Tag, JsonElement> {

    /**
     * The registry is fetched from this supplier on each lookup and is never held.
     */
    private final Supplier<IForgeRegistry<T>> registry;

    public RegistryEntryAdapter(Supplier<IForgeRegistry<T>> registry, boolean nullable) {
        super(nullable);
        this.registry = registry;
    }

    @Override
    public RegistryEntryAdapter<T> asNullable() {
        // The copy keeps the same registry supplier; only the nullable flag differs.
        return new RegistryEntryAdapter<>(this.registry, true);
    }

    private ResourceLocation idOf(T value) {
        ResourceLocation id = this.registry.get().getKey(value);

        if (id == null) {
            throw new IllegalArgumentException("Unregistered entry " + value);
        }

        return id;
    }

    private T byId(ResourceLocation id) {
        // containsKey is checked first, so an unknown id gives null instead of relying on what
        // getValue returns for an absent id.
        return id != null && this.registry.get().containsKey(id) ? this.registry.get().getValue(id) : null;
    }

    @Override
    protected void writeBitsValue(T value, BitBuffer buffer) {
        Adapters.IDENTIFIER.writeBits(this.idOf(value), buffer);
    }

    @Override
    protected T readBitsValue(BitBuffer buffer) {
        // An empty identifier becomes a null id here, and byId turns that into a null entry.
        return this.byId(Adapters.IDENTIFIER.readBits(buffer).orElse(null));
    }

    @Override
    protected void writeDataValue(T value, DataOutput data) throws IOException {
        Adapters.IDENTIFIER.writeData(this.idOf(value), data);
    }

    @Override
    protected T readDataValue(DataInput data) throws IOException {
        return this.byId(Adapters.IDENTIFIER.readData(data).orElse(null));
    }

    @Override
    protected Tag writeNbtValue(T value) {
        return Adapters.IDENTIFIER.writeNbt(this.idOf(value)).orElse(null);
    }

    @Override
    protected Optional<T> readNbtValue(Tag nbt) {
        // An id that parses but is unknown maps to null, and Optional.map turns that into an empty
        // result.
        return Adapters.IDENTIFIER.readNbt(nbt).map(this::byId);
    }

    @Override
    protected JsonElement writeJsonValue(T value) {
        return Adapters.IDENTIFIER.writeJson(this.idOf(value)).orElse(null);
    }

    @Override
    protected Optional<T> readJsonValue(JsonElement json) {
        return Adapters.IDENTIFIER.readJson(json).map(this::byId);
    }
}
