package selnenor.vault.util.nbt;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.ArrayList;
import java.util.Set;
import java.util.function.Function;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;

/**
 * Reading and writing collections and containers as NBT lists.
 */
public class NBTHelper {

    /**
     * Writes each value, converted to a tag, into a list under the key.
     */
    public static <V, T extends Tag> void writeCollection(CompoundTag tag, String key, Collection<V> values, Class<T> tagType, Function<V, T> writer) {
        ListTag list = new ListTag();

        for (V value : values) {
            list.add(writer.apply(value));
        }

        tag.m_128365_(key, list);
    }

    /**
     * Reads the list under the key into the collection. A list that already has entries (such as
     * a fixed-size item list) is filled from its start; anything beyond is added.
     */
    @SuppressWarnings("unchecked")
    public static <V, T extends Tag, C extends Collection<V>> C readCollection(CompoundTag tag, String key, Class<T> tagType, Function<T, V> reader, C collection) {
        if (!(tag.m_128423_(key) instanceof ListTag list)) {
            return collection;
        }

        int index = 0;

        for (Tag element : list) {
            if (!tagType.isInstance(element)) {
                continue;
            }

            V value = reader.apply((T) element);

            if (collection instanceof List<?> && index < collection.size()) {
                ((List<V>) collection).set(index, value);
            } else {
                collection.add(value);
            }

            index++;
        }

        return collection;
    }

    public static <V, T extends Tag> List<V> readList(CompoundTag tag, String key, Class<T> tagType, Function<T, V> reader) {
        return readCollection(tag, key, tagType, reader, new ArrayList<>());
    }

    public static <V, T extends Tag> Set<V> readSet(CompoundTag tag, String key, Class<T> tagType, Function<T, V> reader) {
        return readCollection(tag, key, tagType, reader, new HashSet<>());
    }

    /**
     * The non-empty slots of the container, each with its slot index.
     */
    public static ListTag serializeSimpleContainer(Container container) {
        ListTag list = new ListTag();

        for (int slot = 0; slot < container.m_6643_(); slot++) {
            ItemStack stack = container.m_8020_(slot);

            if (!stack.m_41619_()) {
                CompoundTag entry = new CompoundTag();
                entry.m_128405_("Slot", slot);
                stack.m_41739_(entry);
                list.add(entry);
            }
        }

        return list;
    }

    /**
     * Empties the container, then puts back the slots in the list.
     */
    public static void deserializeSimpleContainer(Container container, ListTag list) {
        for (int slot = 0; slot < container.m_6643_(); slot++) {
            container.m_6836_(slot, ItemStack.f_41583_);
        }

        for (int i = 0; i < list.size(); i++) {
            CompoundTag entry = list.m_128728_(i);
            int slot = entry.m_128451_("Slot");

            if (slot >= 0 && slot < container.m_6643_()) {
                container.m_6836_(slot, ItemStack.m_41712_(entry));
            }
        }
    }
}
