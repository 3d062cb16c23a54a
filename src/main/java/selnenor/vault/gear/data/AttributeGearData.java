/*
 * Holds a list of attribute instances plus a version and a UUID, and moves them between an item
 * stack and memory. read(stack) picks the data class for the stack's item with createFor and fills
 * it from the long array under TAG_KEY. write(stack) packs the fields into a bit buffer, stores
 * it, clears the lean flag and drops the stack's GearDataCache entry. toNbt and readNbt give a
 * separate compound-tag form of the same fields. Lookups walk getAllInstances, which subclasses
 * may widen, while the editing methods change only the plain list.
 */
package selnenor.vault.gear.data;

import selnenor.vault.core.net.ArrayBitBuffer;
import selnenor.vault.core.net.BitBuffer;
import selnenor.vault.gear.attribute.VaultGearAttribute;
import selnenor.vault.gear.attribute.VaultGearAttributeInstance;
import selnenor.vault.gear.attribute.VaultGearAttributeRegistry;
import selnenor.vault.gear.attribute.type.VaultGearAttributeTypeMerger;
import selnenor.vault.gear.item.VaultGearItem;
import selnenor.vault.item.gear.IVaultUsesItem;
import selnenor.vault.init.ModGearAttributes;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

/**
 * Attributes kept on an item stack, packed into a bit buffer stored as a long array under
 * "vaultGearData". Each piece carries the layout version it was written with and a UUID of its
 * own.
 */
public class AttributeGearData implements ReadOnlyGearData {
    public static final String TAG_KEY = "vaultGearData";
    public static final String LEAN_KEY = "vaultGearLean";

    /**
     * Replaced by read or readNbt; a new object starts at the current layout version.
     */
    protected GearDataVersion version = GearDataVersion.current();
    /**
     * Each new object draws a random UUID, which read overwrites with the stored one.
     */
    protected UUID identifier = UUID.randomUUID();
    protected final List<VaultGearAttributeInstance<?>> attributes = new ArrayList<>();

    protected AttributeGearData() {
    }

    /**
     * Lets subclasses build an object straight from a buffer laid out as write(BitBuffer) produces
     * it.
     */
    protected AttributeGearData(BitBuffer buf) {
        this.read(buf);
    }

    public static AttributeGearData empty() {
        return new AttributeGearData();
    }

    public static boolean hasData(ItemStack stack) {
        CompoundTag tag = stack.m_41783_();
        return tag != null && tag.m_128441_(TAG_KEY);
    }

    public static boolean isLean(ItemStack stack) {
        CompoundTag tag = stack.m_41783_();
        // A stack is lean only when the key exists and is true. writeLean sets it and every
        // write(stack) clears it.
        return tag != null && tag.m_128441_(LEAN_KEY) && tag.m_128471_(LEAN_KEY);
    }

    /**
     * A fresh, empty data object of the kind the stack's item keeps.
     */
    public static AttributeGearData createFor(ItemStack stack) {
        // The checks run in this order, so an item that matches several kinds gets the first: a
        // JewelItem that is also a VaultGearItem gets JewelGearData.
        Object item = stack.m_41720_();
        if (item instanceof selnenor.vault.item.tool.JewelItem) {
            return new JewelGearData();
        }
        if (item == selnenor.vault.init.ModItems.CARD_DECK) {
            return new CardDeckGearData();
        }
        if (item instanceof IVaultUsesItem) {
            return new UsesGearData();
        }
        if (item instanceof VaultGearItem) {
            return new VaultGearData();
        }
        return new AttributeGearData();
    }

    /**
     * The stack's data, read as the kind its item keeps; an empty one when the stack holds none.
     */
    @SuppressWarnings("unchecked")
    public static <T extends AttributeGearData> T read(ItemStack stack) {
        // Without a tag, the returned object keeps its defaults: no attributes, the current
        // version and a random UUID. The cast to T is unchecked, so asking for a subclass the item
        // does not map to fails with ClassCastException at the caller.
        AttributeGearData data = createFor(stack);
        CompoundTag tag = stack.m_41783_();
        if (tag != null && tag.m_128441_(TAG_KEY)) {
            data.read(ArrayBitBuffer.backing(tag.m_128467_(TAG_KEY), 0));
        }
        return (T) data;
    }

    public static Optional<UUID> readUUID(ItemStack stack) {
        // Decodes the whole stack data just to return its UUID; empty when the stack has no data.
        return hasData(stack) ? Optional.of(read(stack).identifier) : Optional.empty();
    }

    public static Optional<GearDataVersion> readVersion(ItemStack stack) {
        return hasData(stack) ? Optional.of(read(stack).version) : Optional.empty();
    }

    /**
     * Data of the stack's kind filled from the NBT form written by toNbt.
     */
    public static AttributeGearData fromNbt(ItemStack stack, CompoundTag tag) {
        AttributeGearData data = createFor(stack);
        data.readNbt(tag);
        return data;
    }

    /**
     * Fields are read in the order write(BitBuffer) puts them: version, UUID, then a count and the
     * instances. Instances that come back null are skipped, so the list can end up shorter than
     * the count.
     */
    protected void read(BitBuffer buf) {
        this.version = buf.readEnum(GearDataVersion.class);
        this.identifier = buf.readUUID();
        this.attributes.clear();
        int count = buf.readInt();
        for (int i = 0; i < count; i++) {
            VaultGearAttributeInstance<?> instance = VaultGearAttributeInstance.read(buf);
            if (instance != null) {
                this.attributes.add(instance);
            }
        }
    }

    protected void write(BitBuffer buf) {
        // The buffer always records the current layout version rather than the version field, so a
        // read followed by a write brings the stored version up to date.
        buf.writeEnum(GearDataVersion.current());
        buf.writeUUID(this.identifier);
        buf.writeCollection(this.attributes, (instance, out) -> instance.write(out));
    }

    public void write(ItemStack stack) {
        ArrayBitBuffer buf = ArrayBitBuffer.empty();
        this.write(buf);
        CompoundTag tag = stack.m_41784_();
        tag.m_128388_(TAG_KEY, buf.toLongArray());
        // A full write clears the lean mark; writeLean sets it again only after this call.
        tag.m_128473_(LEAN_KEY);
        // Runs after the tag has changed, dropping the stack's GearDataCache entry.
        GearDataCache.removeCache(stack);
    }

    /**
     * Writes the data and marks the stack as reduced to its lean form.
     */
    public void writeLean(ItemStack stack) {
        this.write(stack);
        stack.m_41784_().m_128379_(LEAN_KEY, true);
    }

    public CompoundTag toNbt() {
        CompoundTag tag = new CompoundTag();
        // Unlike write(BitBuffer), the NBT form keeps the version field as it stands, stored by
        // enum name.
        tag.m_128359_("version", this.version.name());
        tag.m_128362_("id", this.identifier);
        ListTag list = new ListTag();
        for (VaultGearAttributeInstance<?> instance : this.attributes) {
            list.add(writeInstance(instance));
        }
        tag.m_128365_("attributes", list);
        return tag;
    }

    protected void readNbt(CompoundTag tag) {
        // A missing version or id leaves the defaults in place, while the attributes are always
        // rebuilt from the list.
        if (tag.m_128441_("version")) {
            this.version = GearDataVersion.valueOf(tag.m_128461_("version"));
        }
        if (tag.m_128403_("id")) {
            this.identifier = tag.m_128342_("id");
        }
        this.attributes.clear();
        // Type 10 selects compound entries, the form writeInstance produces; a missing list reads
        // as empty.
        ListTag list = tag.m_128437_("attributes", 10);
        for (int i = 0; i < list.size(); i++) {
            VaultGearAttributeInstance<?> instance = readInstance(list.m_128728_(i));
            if (instance != null) {
                this.attributes.add(instance);
            }
        }
    }

    protected static <T> CompoundTag writeInstance(VaultGearAttributeInstance<T> instance) {
        CompoundTag tag = new CompoundTag();
        // The attribute is stored by registry name, and its value in the attribute type's own NBT
        // form.
        tag.m_128359_("id", String.valueOf(instance.getAttribute().getRegistryName()));
        tag.m_128365_("value", instance.getAttribute().getType().nbtWrite(instance.getValue()));
        return tag;
    }

    @Nullable
    protected static VaultGearAttributeInstance<?> readInstance(CompoundTag tag) {
        VaultGearAttribute<?> attribute = VaultGearAttributeRegistry.getAttribute(new ResourceLocation(tag.m_128461_("id")));
        // An unregistered id or a missing value gives null, and readNbt then drops that entry.
        if (attribute == null || !tag.m_128441_("value")) {
            return null;
        }
        return readValue(attribute, tag.m_128423_("value"));
    }

    /**
     * Binding T here ties the read value to the attribute's type, so the instance is built without
     * a cast.
     */
    private static <T> VaultGearAttributeInstance<T> readValue(VaultGearAttribute<T> attribute, Tag value) {
        return new VaultGearAttributeInstance<>(attribute, attribute.getType().nbtRead(value));
    }

    public GearDataVersion getVersion() {
        return this.version;
    }

    public UUID getIdentifier() {
        return this.identifier;
    }

    public void setIdentifier(UUID identifier) {
        this.identifier = identifier;
    }

    public List<VaultGearAttributeInstance<?>> getAttributes() {
        // Returns the live list, so changes made through it change this data.
        return this.attributes;
    }

    @Override
    public <T, V> V get(VaultGearAttribute<T> attribute, VaultGearAttributeTypeMerger<T, V> merger) {
        // Starts from the merger's base and folds in each matching instance in order; matches go
        // by object identity. With intSum, instances holding 2 and 3 give 0 + 2 + 3 = 5, and no
        // instances leave the base of 0.
        V merged = merger.getBaseValue();
        for (VaultGearAttributeInstance<?> instance : this.getAllInstances()) {
            if (instance.getAttribute() == attribute) {
                merged = merger.merge(merged, attribute.getType().cast(instance.getValue()));
            }
        }
        return merged;
    }

    @Override
    public <T> Optional<T> getFirstValue(VaultGearAttribute<T> attribute) {
        for (VaultGearAttributeInstance<?> instance : this.getAllInstances()) {
            if (instance.getAttribute() == attribute) {
                // A null stored value gives empty, the same as a missing attribute.
                return Optional.ofNullable(attribute.getType().cast(instance.getValue()));
            }
        }
        return Optional.empty();
    }

    @Override
    public boolean hasAttribute(VaultGearAttribute<?> attribute) {
        for (VaultGearAttributeInstance<?> instance : this.getAllInstances()) {
            if (instance.getAttribute() == attribute) {
                return true;
            }
        }
        return false;
    }

    /**
     * Every instance the data holds; vault gear adds its modifiers.
     */
    protected Iterable<? extends VaultGearAttributeInstance<?>> getAllInstances() {
        return this.attributes;
    }

    public <T> void addAttribute(VaultGearAttributeInstance<T> instance) {
        this.attributes.add(instance);
    }

    public <T> void createOrReplaceAttributeValue(VaultGearAttribute<T> attribute, T value) {
        this.createOrReplaceAttributeValue(attribute, value, false);
    }

    /**
     * Sets the first plain attribute of that kind to value, or adds it; when removeOthers is set,
     * further instances of the same attribute are dropped.
     */
    @SuppressWarnings("unchecked")
    public <T> void createOrReplaceAttributeValue(VaultGearAttribute<T> attribute, T value, boolean removeOthers) {
        // Touches only the plain list, never instances that only getAllInstances adds. For [A=1,
        // B, A=2], setting A to 5 gives [A=5, B, A=2], or [A=5, B] when removeOthers is set.
        boolean replaced = false;
        Iterator<VaultGearAttributeInstance<?>> it = this.attributes.iterator();
        while (it.hasNext()) {
            VaultGearAttributeInstance<?> instance = it.next();
            if (instance.getAttribute() != attribute) {
                continue;
            }
            if (!replaced) {
                ((VaultGearAttributeInstance<T>) instance).setValue(value);
                replaced = true;
            } else if (removeOthers) {
                it.remove();
            }
        }
        if (!replaced) {
            // A new instance goes at the end of the list.
            this.attributes.add(new VaultGearAttributeInstance<>(attribute, value));
        }
    }

    /**
     * Removes every plain instance of the attribute; returns the first one removed, or null when
     * there was none.
     */
    @javax.annotation.Nullable
    public VaultGearAttributeInstance<?> removeAttribute(VaultGearAttribute<?> attribute) {
        // For [A=1, B, A=2], removing A leaves [B] and returns the A=1 instance.
        VaultGearAttributeInstance<?> first = null;
        Iterator<VaultGearAttributeInstance<?>> it = this.attributes.iterator();
        while (it.hasNext()) {
            VaultGearAttributeInstance<?> instance = it.next();
            if (instance.getAttribute() == attribute) {
                if (first == null) {
                    first = instance;
                }
                it.remove();
            }
        }
        return first;
    }

    /** The plain instances of the attribute, in order. */
    @SuppressWarnings("unchecked")
    public <T> java.util.stream.Stream<VaultGearAttributeInstance<T>> getAttributes(VaultGearAttribute<T> attribute) {
        // The cast is unchecked; it relies on each instance of an attribute holding that
        // attribute's type.
        return this.attributes.stream()
                .filter(instance -> instance.getAttribute() == attribute)
                .map(instance -> (VaultGearAttributeInstance<T>) instance);
    }

    @Override
    public boolean isModifiable() {
        // Any true IS_CORRUPTED instance blocks modification. With none, anyTrue starts at false
        // and the data stays modifiable.
        return !this.get(ModGearAttributes.IS_CORRUPTED, VaultGearAttributeTypeMerger.anyTrue());
    }

    @Override
    public boolean isImbued() {
        return this.get(ModGearAttributes.IMBUED, VaultGearAttributeTypeMerger.anyTrue());
    }
}
