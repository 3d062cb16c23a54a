package selnenor.vault.core.data.key;

import selnenor.vault.core.Version;

import java.util.function.Supplier;

import net.minecraft.resources.ResourceLocation;

/**
 * The key of one type of a polymorphic family (objectives, layouts, elixir tasks ...): per version
 * it supplies a fresh instance of that type. The class given to of names the family.
 */
public class SupplierKey<T> extends VersionedKey<SupplierKey<T>, Supplier<? extends T>, Version> {

    public SupplierKey(ResourceLocation id) {
        super(id);
    }

    public static <T> SupplierKey<T> of(String name, Class<? super T> type) {
        return new SupplierKey<>(idOf(name));
    }
}
