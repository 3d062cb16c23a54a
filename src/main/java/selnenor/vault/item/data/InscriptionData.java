/*
 * Holds an inscription's room entries, modifier ids, optional extra time, model, colour and super
 * flag, and moves them to and from the stack's NBT. from() starts with defaults and loads the
 * "InscriptionData" compound only if the stack has it; write() stores the result of save() there.
 * Mutators chain or set fields in place, and load() replaces every field, so loading into a used
 * instance keeps nothing of its earlier state.
 */
package selnenor.vault.item.data;

import selnenor.vault.core.world.generator.layout.ArchitectRoomEntry;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

/**
 * What an inscription adds to a crystal or personal vault: rooms (from a pool, or of a room
 * type), vault modifiers, extra time; plus how it looks (model and colour) and whether it is a
 * super inscription. Kept on the stack under "InscriptionData".
 */
public class InscriptionData {
    private static final String TAG_KEY = "InscriptionData";

    /**
     * Final and handed out by getEntries, so callers share and can change this very list; load
     * clears it instead of replacing it.
     */
    private final List<Entry> entries = new ArrayList<>();
    private List<ResourceLocation> modifiers = new ArrayList<>();
    /**
     * Null means no time was set; save then omits the "time" key and load turns its absence back
     * into null.
     */
    @Nullable
    private Integer time;
    private int model;
    /**
     * White, which load also falls back to when "color" is missing.
     */
    private int color = 0xFFFFFF;
    private boolean isSuper;

    public static InscriptionData empty() {
        return new InscriptionData();
    }

    public static InscriptionData from(ItemStack stack) {
        InscriptionData data = new InscriptionData();
        CompoundTag tag = stack.m_41783_();
        if (tag != null && tag.m_128441_(TAG_KEY)) {
            data.load(tag.m_128469_(TAG_KEY));
        }
        return data;
    }

    /**
     * Replaces any earlier InscriptionData compound on the stack with the full current state.
     */
    public void write(ItemStack stack) {
        stack.m_41784_().m_128365_(TAG_KEY, this.save());
    }

    public List<Entry> getEntries() {
        return this.entries;
    }

    public InscriptionData add(ResourceLocation pool, int count, int color) {
        this.entries.add(new Entry(pool, null, count, color));
        return this;
    }

    public InscriptionData add(ArchitectRoomEntry.Type type, int count, int color) {
        this.entries.add(new Entry(null, type, count, color));
        return this;
    }

    /** The inscription's size: the number of rooms over all its entries. */
    public int getSize() {
        // Sums counts over all entries: entries of 2 and 3 rooms give a size of 5, and no entries
        // give 0.
        int size = 0;
        for (Entry entry : this.getEntries()) {
            size += entry.getCount();
        }
        return size;
    }

    public List<ResourceLocation> getModifiers() {
        return this.modifiers;
    }

    public void setModifiers(List<ResourceLocation> modifiers) {
        // Copies the argument, so later changes to the caller's list do not reach this object.
        this.modifiers = new ArrayList<>(modifiers);
    }

    public void addModifier(ResourceLocation modifier) {
        // Appends without checking for duplicates, so the same id can appear twice.
        this.modifiers.add(modifier);
    }

    @Nullable
    public Integer getTime() {
        return this.time;
    }

    public void setTime(int time) {
        this.time = time;
    }

    public int getModel() {
        return this.model;
    }

    public void setModel(int model) {
        this.model = model;
    }

    public int getColor() {
        return this.color;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public boolean isSuper() {
        return this.isSuper;
    }

    public void setSuper(boolean isSuper) {
        this.isSuper = isSuper;
    }

    public CompoundTag save() {
        CompoundTag nbt = new CompoundTag();
        ListTag entries = new ListTag();
        for (Entry entry : this.entries) {
            entries.add(entry.save());
        }
        nbt.m_128365_("entries", entries);
        ListTag modifiers = new ListTag();
        for (ResourceLocation modifier : this.modifiers) {
            CompoundTag modifierTag = new CompoundTag();
            modifierTag.m_128359_("id", modifier.toString());
            modifiers.add(modifierTag);
        }
        nbt.m_128365_("modifiers", modifiers);
        if (this.time != null) {
            nbt.m_128405_("time", this.time);
        }
        nbt.m_128405_("model", this.model);
        nbt.m_128405_("color", this.color);
        nbt.m_128379_("super", this.isSuper);
        return nbt;
    }

    public void load(CompoundTag nbt) {
        // Cleared first so that loading replaces the entries instead of adding to them.
        this.entries.clear();
        ListTag entries = nbt.m_128437_("entries", 10);
        for (int i = 0; i < entries.size(); i++) {
            this.entries.add(Entry.load(entries.m_128728_(i)));
        }
        this.modifiers = new ArrayList<>();
        ListTag modifiers = nbt.m_128437_("modifiers", 10);
        for (int i = 0; i < modifiers.size(); i++) {
            this.modifiers.add(new ResourceLocation(modifiers.m_128728_(i).m_128461_("id")));
        }
        this.time = nbt.m_128441_("time") ? nbt.m_128451_("time") : null;
        this.model = nbt.m_128451_("model");
        // A missing colour falls back to white like the field default; model and super are read
        // with no presence check.
        this.color = nbt.m_128441_("color") ? nbt.m_128451_("color") : 0xFFFFFF;
        this.isSuper = nbt.m_128471_("super");
    }

    /**
     * Rooms an inscription adds: count rooms from a template pool, or of a room type.
     */
    public static class Entry {
        /**
         * Either pool or type may be null; each add method sets exactly one, but load accepts a
         * tag with both or with neither.
         */
        @Nullable
        private final ResourceLocation pool;
        @Nullable
        private final ArchitectRoomEntry.Type type;
        public final int count;
        private final int color;

        public Entry(@Nullable ResourceLocation pool, @Nullable ArchitectRoomEntry.Type type, int count, int color) {
            this.pool = pool;
            this.type = type;
            this.count = count;
            this.color = color;
        }

        @Nullable
        public ResourceLocation getPool() {
            return this.pool;
        }

        @Nullable
        public ArchitectRoomEntry.Type getType() {
            return this.type;
        }

        public int getCount() {
            return this.count;
        }

        public int getColor() {
            return this.color;
        }

        /**
         * Only the non-null of pool and type are set, along with the count; the entry's colour is
         * not carried into the room entry.
         */
        public ArchitectRoomEntry toRoomEntry() {
            ArchitectRoomEntry entry = new ArchitectRoomEntry();
            if (this.pool != null) {
                entry.set(ArchitectRoomEntry.POOL, this.pool);
            }
            if (this.type != null) {
                entry.set(ArchitectRoomEntry.TYPE, this.type);
            }
            entry.set(ArchitectRoomEntry.COUNT, this.count);
            return entry;
        }

        private CompoundTag save() {
            CompoundTag nbt = new CompoundTag();
            if (this.pool != null) {
                nbt.m_128359_("pool", this.pool.toString());
            }
            if (this.type != null) {
                nbt.m_128359_("type", this.type.name());
            }
            nbt.m_128405_("count", this.count);
            nbt.m_128405_("color", this.color);
            return nbt;
        }

        private static Entry load(CompoundTag nbt) {
            // The type is stored by enum name, so valueOf throws IllegalArgumentException if the
            // saved name is not a constant of ArchitectRoomEntry.Type.
            return new Entry(nbt.m_128441_("pool") ? new ResourceLocation(nbt.m_128461_("pool")) : null,
                    nbt.m_128441_("type") ? ArchitectRoomEntry.Type.valueOf(nbt.m_128461_("type")) : null,
                    nbt.m_128451_("count"), nbt.m_128441_("color") ? nbt.m_128451_("color") : 0xFFFFFF);
        }
    }
}
