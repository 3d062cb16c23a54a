package selnenor.vault.core.data.key;

import selnenor.vault.core.Version;

import net.minecraft.resources.ResourceLocation;

/**
 * The key of one field of a data object, versioned by the mod's Version. The class given to of
 * names the field's value type.
 */
public class FieldKey<T> extends GenericFieldKey<FieldKey<T>, T, Version> {

    public FieldKey(ResourceLocation id) {
        super(id);
    }

    public static <T> FieldKey<T> of(String name, Class<? super T> type) {
        return new FieldKey<>(idOf(name));
    }
}
