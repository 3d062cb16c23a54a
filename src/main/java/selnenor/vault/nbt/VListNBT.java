package selnenor.vault.nbt;

import java.util.ArrayList;
import java.util.function.Supplier;

import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraftforge.common.util.INBTSerializable;

/**
 * A list of NBT-serializable values that saves as a list tag, each value as its own tag and read
 * back into a fresh value from the supplier.
 */
public class VListNBT<T extends INBTSerializable<N>, N extends Tag> extends ArrayList<T> implements INBTSerializable<ListTag> {
    private final Supplier<T> supplier;

    protected VListNBT(Supplier<T> supplier) {
        this.supplier = supplier;
    }

    public static <T extends INBTSerializable<N>, N extends Tag> VListNBT<T, N> of(Supplier<T> supplier) {
        return new VListNBT<>(supplier);
    }

    @Override
    public ListTag serializeNBT() {
        ListTag list = new ListTag();
        for (T value : this) {
            list.add(value.serializeNBT());
        }
        return list;
    }

    /** Replaces the contents with the values read from the list. */
    @SuppressWarnings("unchecked")
    @Override
    public void deserializeNBT(ListTag list) {
        this.clear();
        for (Tag tag : list) {
            T value = this.supplier.get();
            value.deserializeNBT((N) tag);
            this.add(value);
        }
    }
}
