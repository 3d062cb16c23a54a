package selnenor.vault.nbt;

import java.util.HashMap;
import java.util.UUID;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraftforge.common.util.INBTSerializable;

/**
 * A map to NBT-serializable values that saves as a list of {"Key", "Value"} compounds; keys are
 * written and read by the given functions, values read back into fresh ones from the supplier.
 */
public class VMapNBT<K, V extends INBTSerializable<CompoundTag>> extends HashMap<K, V> implements INBTSerializable<ListTag> {
    private final Function<K, Tag> keyWriter;
    private final Function<Tag, K> keyReader;
    private final Supplier<V> supplier;

    protected VMapNBT(Function<K, Tag> keyWriter, Function<Tag, K> keyReader, Supplier<V> supplier) {
        this.keyWriter = keyWriter;
        this.keyReader = keyReader;
        this.supplier = supplier;
    }

    /** A map keyed by UUIDs, stored as int arrays. */
    public static <V extends INBTSerializable<CompoundTag>> VMapNBT<UUID, V> ofUUID(Supplier<V> supplier) {
        return new VMapNBT<>(NbtUtils::m_129226_, NbtUtils::m_129233_, supplier);
    }

    @Override
    public ListTag serializeNBT() {
        ListTag list = new ListTag();
        this.forEach((key, value) -> {
            CompoundTag entry = new CompoundTag();
            entry.m_128365_("Key", this.keyWriter.apply(key));
            entry.m_128365_("Value", value.serializeNBT());
            list.add(entry);
        });
        return list;
    }

    /** Replaces the contents with the entries read from the list. */
    @Override
    public void deserializeNBT(ListTag list) {
        this.clear();
        for (Tag tag : list) {
            if (tag instanceof CompoundTag entry && entry.m_128441_("Key")) {
                V value = this.supplier.get();
                value.deserializeNBT(entry.m_128469_("Value"));
                this.put(this.keyReader.apply(entry.m_128423_("Key")), value);
            }
        }
    }
}
