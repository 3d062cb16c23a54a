/*
 * Groups child layouts in order and finds the first layout of a given class by searching
 * depth-first through nested compounds. Each child is saved and loaded through CrystalData.LAYOUT,
 * so every child keeps its own kind. A child that the adapter cannot write or read is dropped from
 * the result.
 */
package selnenor.vault.item.crystal.layout;

import selnenor.vault.item.crystal.CrystalData;
import selnenor.vault.item.crystal.CrystalEntry;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Optional;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;

/**
 * Several layouts applied one after the other.
 */
public class CompoundCrystalLayout extends CrystalLayout {
    /**
     * The order matters: get and both NBT methods walk the children first to last.
     */
    private final List<CrystalLayout> children = new ArrayList<>();

    public CompoundCrystalLayout add(CrystalLayout layout) {
        this.children.add(layout);
        return this;
    }

    /**
     * The layout of the given class: the layout itself, or the first such child of a compound
     * layout; null for none.
     */
    @Nullable
    public static <T extends CrystalLayout> T get(CrystalLayout layout, Class<T> type) {
        // A compound matches itself first when the class asked for is CompoundCrystalLayout or one
        // of its supertypes; only otherwise are its children searched.
        if (type.isInstance(layout)) {
            return type.cast(layout);
        }
        if (layout instanceof CompoundCrystalLayout compound) {
            for (CrystalLayout child : compound.children) {
                // Depth-first, so a match nested inside an earlier child wins over a direct match
                // in a later child.
                T found = get(child, type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Override
    public Collection<CrystalEntry> getChildren() {
        // Returns a new list, so adding to or removing from it leaves the children unchanged.
        return new ArrayList<>(this.children);
    }

    @Override
    public Optional<CompoundTag> writeNbt() {
        CompoundTag nbt = new CompoundTag();
        ListTag list = new ListTag();
        for (CrystalLayout child : this.children) {
            // A child the adapter writes nothing for is left out, so reading back gives fewer
            // children.
            CrystalData.LAYOUT.writeNbt(child).ifPresent(list::add);
        }
        nbt.m_128365_("children", list);
        return Optional.of(nbt);
    }

    @Override
    public void readNbt(CompoundTag nbt) {
        // Cleared first so reading into a used instance replaces its children instead of appending
        // to them.
        this.children.clear();
        ListTag list = nbt.m_128437_("children", 10);
        for (int i = 0; i < list.size(); i++) {
            CrystalData.LAYOUT.readNbt(list.m_128728_(i)).ifPresent(this.children::add);
        }
    }
}
