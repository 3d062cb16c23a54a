package selnenor.vault.core.data.adapter;

import com.google.gson.JsonElement;

import net.minecraft.nbt.Tag;

/**
 * An adapter for all five forms (bits, bytes, data streams, NBT and JSON) that takes a context of
 * type C in each of them.
 */
public interface IComplexAdapter<T, N extends Tag, J extends JsonElement, C>
        extends IBitAdapter<T, C>, IByteAdapter<T, C>, IDataAdapter<T, C>, INbtAdapter<T, N, C>, IJsonAdapter<T, J, C> {
}
