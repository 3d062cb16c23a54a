/*
 * Holds the full state of a piece of vault gear on top of AttributeGearData: scalar fields plus
 * one modifier list per affix type, kept in an EnumMap that the constructor fills for every type
 * so lookups never yield null. The same fields travel through two encodings, the order-sensitive
 * bit-buffer form (read/write) and the keyed NBT form (toNbt/readNbt). Mutators edit the kept
 * lists in place and find affixes either by identity or by attribute, value and identifier. The
 * nested Type enum picks which lists, with or without the plain attributes, a lookup streams over.
 */
package selnenor.vault.gear.data;

import selnenor.vault.core.net.BitBuffer;
import selnenor.vault.gear.VaultGearRarity;
import selnenor.vault.gear.VaultGearState;
import selnenor.vault.gear.attribute.VaultGearAttribute;
import selnenor.vault.gear.attribute.VaultGearAttributeInstance;
import selnenor.vault.gear.attribute.VaultGearAttributeSerializer;
import selnenor.vault.gear.attribute.VaultGearModifier;
import selnenor.vault.gear.attribute.type.VaultGearAttributeTypeMerger;
import selnenor.vault.init.ModGearAttributes;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.stream.Stream;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

/**
 * The data of a piece of vault gear: item level, rarity, state, repair slots, its plain
 * attributes (base stats and self data) and its affixes (implicits, prefixes, suffixes).
 * <br><br>
 * <b>Thread safety</b>: a data object is read from and written to one stack on one thread; read a
 * fresh copy to use it elsewhere.
 */
public class VaultGearData extends AttributeGearData implements ReadOnlyVaultGearData {
    /**
     * These defaults are what a fresh object holds, and what readNbt keeps for rarity and state
     * when their keys are missing.
     */
    private int itemLevel = 0;
    private VaultGearRarity rarity = VaultGearRarity.SCRAPPY;
    private VaultGearState state = VaultGearState.UNIDENTIFIED;
    private int repairSlots = 0;
    private int usedRepairSlots = 0;
    /**
     * EnumMap iterates in AffixType declaration order, which fixes the order of the encoded lists
     * and of getAllModifierAffixes.
     */
    private final Map<VaultGearModifier.AffixType, List<VaultGearModifier<?>>> modifiers = new EnumMap<>(VaultGearModifier.AffixType.class);

    public VaultGearData() {
        // Every affix type gets a list up front; read, write and the mutators call get(type)
        // without a null check.
        for (VaultGearModifier.AffixType type : VaultGearModifier.AffixType.values()) {
            this.modifiers.put(type, new ArrayList<>());
        }
    }

    public VaultGearData(BitBuffer buf) {
        // Runs the no-argument constructor first so the lists exist before read fills them.
        this();
        this.read(buf);
    }

    public static VaultGearData read(ItemStack stack) {
        AttributeGearData data = AttributeGearData.read(stack);
        // Data already decoded as vault gear is returned as is.
        if (data instanceof VaultGearData gearData) {
            return gearData;
        }
        // Stacks whose item keeps no vault gear data are read as vault gear all the same.
        VaultGearData gearData = new VaultGearData();
        // Otherwise a fresh object decodes the raw long array from offset 0 with this class's own
        // layout; with no tag or no key the defaults stay.
        net.minecraft.nbt.CompoundTag tag = stack.m_41783_();
        if (tag != null && tag.m_128441_(TAG_KEY)) {
            gearData.read(selnenor.vault.core.net.ArrayBitBuffer.backing(tag.m_128467_(TAG_KEY), 0));
        }
        return gearData;
    }

    public static boolean hasData(ItemStack stack) {
        return AttributeGearData.hasData(stack);
    }

    public static Optional<UUID> readUUID(ItemStack stack) {
        return AttributeGearData.readUUID(stack);
    }

    /**
     * Gear written before the current layout, still waiting for the catalogue migration.
     */
    public static boolean isWaitingForConversion(ItemStack stack) {
        // An empty version gives false. Example: stored V0_13 against current V0_17, whose ordinal
        // 1 is greater than 0, gives true; stored V0_17 gives false.
        return readVersion(stack).map(version -> GearDataVersion.current().isLaterThan(version)).orElse(false);
    }

    @Override
    protected void read(BitBuffer buf) {
        // The super part comes first and the fields follow in a fixed order that write must mirror
        // exactly; a change to one side without the other misaligns every later value.
        super.read(buf);
        this.itemLevel = buf.readInt();
        this.rarity = buf.readEnum(VaultGearRarity.class);
        this.state = buf.readEnum(VaultGearState.class);
        this.repairSlots = buf.readInt();
        this.usedRepairSlots = buf.readInt();
        // Adding or reordering AffixType constants changes which list each stored count belongs
        // to.
        for (VaultGearModifier.AffixType type : VaultGearModifier.AffixType.values()) {
            List<VaultGearModifier<?>> list = this.modifiers.get(type);
            list.clear();
            // Each list is preceded by an int count and the loop runs count times; null results
            // are dropped, so the loaded list can be shorter than count.
            int count = buf.readInt();
            for (int i = 0; i < count; i++) {
                VaultGearModifier<?> modifier = VaultGearModifier.readModifier(buf);
                if (modifier != null) {
                    list.add(modifier);
                }
            }
        }
    }

    @Override
    protected void write(BitBuffer buf) {
        super.write(buf);
        buf.writeInt(this.itemLevel);
        buf.writeEnum(this.rarity);
        buf.writeEnum(this.state);
        buf.writeInt(this.repairSlots);
        buf.writeInt(this.usedRepairSlots);
        for (VaultGearModifier.AffixType type : VaultGearModifier.AffixType.values()) {
            // One collection per affix type, in the same enum order read walks; each modifier
            // writes itself.
            buf.writeCollection(this.modifiers.get(type), (modifier, out) -> modifier.write(out));
        }
    }

    /**
     * The plain NBT form (as unpack shows it for editing) also holds the level, rarity, state,
     * repair slots and each affix list, so pack gives the gear back whole.
     */
    @Override
    public CompoundTag toNbt() {
        CompoundTag tag = super.toNbt();
        tag.m_128405_("itemLevel", this.itemLevel);
        // Rarity and state are stored by enum name so readNbt can restore them with valueOf.
        tag.m_128359_("rarity", this.rarity.name());
        tag.m_128359_("state", this.state.name());
        tag.m_128405_("repairSlots", this.repairSlots);
        tag.m_128405_("usedRepairSlots", this.usedRepairSlots);
        for (VaultGearModifier.AffixType type : VaultGearModifier.AffixType.values()) {
            ListTag list = new ListTag();
            this.modifiers.get(type).forEach(modifier -> list.add(VaultGearAttributeSerializer.serializeTag(modifier)));
            // Each affix type's list goes under that type's own key, in list order.
            tag.m_128365_(type.getKey(), list);
        }
        return tag;
    }

    @Override
    protected void readNbt(CompoundTag tag) {
        super.readNbt(tag);
        this.itemLevel = tag.m_128451_("itemLevel");
        // A missing rarity or state key leaves the current value; a name that matches no constant
        // makes valueOf throw IllegalArgumentException.
        if (tag.m_128441_("rarity")) {
            this.rarity = VaultGearRarity.valueOf(tag.m_128461_("rarity"));
        }
        if (tag.m_128441_("state")) {
            this.state = VaultGearState.valueOf(tag.m_128461_("state"));
        }
        this.repairSlots = tag.m_128451_("repairSlots");
        this.usedRepairSlots = tag.m_128451_("usedRepairSlots");
        for (VaultGearModifier.AffixType type : VaultGearModifier.AffixType.values()) {
            List<VaultGearModifier<?>> list = this.modifiers.get(type);
            list.clear();
            // Type id 10 asks for a list of compound tags under the affix type's key.
            ListTag modifierTags = tag.m_128437_(type.getKey(), 10);
            for (int i = 0; i < modifierTags.size(); i++) {
                // Passes this.version along with each tag; entries that deserialize to null are
                // skipped.
                VaultGearModifier<?> modifier = VaultGearAttributeSerializer.deserializeTag(modifierTags.m_128728_(i), this.version);
                if (modifier != null) {
                    list.add(modifier);
                }
            }
        }
    }

    @Override
    protected Iterable<? extends VaultGearAttributeInstance<?>> getAllInstances() {
        // Collects the stream into a list so the result can be iterated more than once.
        return this.getAllAttributes().toList();
    }

    @Override
    public int getItemLevel() {
        return this.itemLevel;
    }

    public void setItemLevel(int itemLevel) {
        this.itemLevel = itemLevel;
    }

    @Override
    public VaultGearRarity getRarity() {
        return this.rarity;
    }

    public void setRarity(VaultGearRarity rarity) {
        this.rarity = rarity;
    }

    /** Whether the gear has been sealed; any true seal flag counts. */
    public boolean isSealed() {
        return this.get(ModGearAttributes.IS_SEALED, VaultGearAttributeTypeMerger.anyTrue());
    }

    @Override
    public VaultGearState getState() {
        return this.state;
    }

    public void setState(VaultGearState state) {
        this.state = state;
    }

    @Override
    public int getRepairSlots() {
        return this.repairSlots;
    }

    public void setRepairSlots(int repairSlots) {
        this.repairSlots = repairSlots;
    }

    @Override
    public int getUsedRepairSlots() {
        return this.usedRepairSlots;
    }

    public void setUsedRepairSlots(int usedRepairSlots) {
        this.usedRepairSlots = usedRepairSlots;
    }

    @Override
    public boolean hasModifier(ResourceLocation id) {
        // Matches on the modifier identifier only, across every affix type.
        for (VaultGearModifier<?> modifier : this.getAllModifierAffixes()) {
            if (id.equals(modifier.getModifierIdentifier())) {
                return true;
            }
        }
        return false;
    }

    @Override
    public List<VaultGearModifier<?>> getModifiers(VaultGearModifier.AffixType type) {
        // Returns the kept list itself; adding to or removing from it edits the gear directly.
        return this.modifiers.get(type);
    }

    /**
     * The instances of one attribute within the given part of the data.
     */
    @SuppressWarnings("unchecked")
    public <T> List<VaultGearAttributeInstance<T>> getModifiers(VaultGearAttribute<T> attribute, Type type) {
        List<VaultGearAttributeInstance<T>> found = new ArrayList<>();
        type.getAttributeSource(this).forEach(instance -> {
            // Attributes are compared by reference; the unchecked cast holds because a matching
            // instance carries this very attribute.
            if (instance.getAttribute() == attribute) {
                found.add((VaultGearAttributeInstance<T>) instance);
            }
        });
        return found;
    }

    public List<VaultGearModifier<?>> getModifiersFulfilling(Predicate<VaultGearModifier<?>> predicate) {
        List<VaultGearModifier<?>> found = new ArrayList<>();
        for (VaultGearModifier<?> modifier : this.getAllModifierAffixes()) {
            if (predicate.test(modifier)) {
                found.add(modifier);
            }
        }
        return found;
    }

    public boolean hasModifierOfCategory(VaultGearModifier.AffixCategory category) {
        // True when any affix of any type reports the category.
        return !this.getModifiersFulfilling(modifier -> modifier.hasCategory(category)).isEmpty();
    }

    public Set<String> getExistingModifierGroups(Type type) {
        Set<String> groups = new LinkedHashSet<>();
        type.getAttributeSource(this).forEach(instance -> {
            // Plain attributes are not modifiers and are skipped; empty group names are ignored,
            // and the LinkedHashSet keeps each group once, in first-seen order.
            if (instance instanceof VaultGearModifier<?> modifier && !modifier.getModifierGroup().isEmpty()) {
                groups.add(modifier.getModifierGroup());
            }
        });
        return groups;
    }

    @Override
    public List<VaultGearModifier<?>> getAllModifierAffixes() {
        // A new list in affix-type order, so callers may change it without touching the gear.
        List<VaultGearModifier<?>> all = new ArrayList<>();
        for (VaultGearModifier.AffixType type : VaultGearModifier.AffixType.values()) {
            all.addAll(this.modifiers.get(type));
        }
        return all;
    }

    @Override
    public Stream<? extends VaultGearAttributeInstance<?>> getAllAttributes() {
        return Type.ALL.getAttributeSource(this);
    }

    /**
     * Whether a prefix or suffix slot is still free.
     */
    public boolean hasOpenAffixSlots() {
        for (VaultGearModifier.AffixType type : VaultGearModifier.AffixType.explicits()) {
            // Stops at the first explicit type that reports a free slot.
            if (selnenor.vault.gear.GearRollHelper.freeSlots(this, type) > 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Whether an equal affix (same attribute, value and source) is already on the gear.
     */
    private boolean hasEqual(VaultGearModifier<?> modifier) {
        for (VaultGearModifier<?> present : this.getAllModifierAffixes()) {
            // Objects.equals lets null values or identifiers match each other; the check spans
            // every affix type, not only the one being added to.
            if (present.getAttribute() == modifier.getAttribute()
                    && java.util.Objects.equals(present.getValue(), modifier.getValue())
                    && java.util.Objects.equals(present.getModifierIdentifier(), modifier.getModifierIdentifier())) {
                return true;
            }
        }
        return false;
    }

    public boolean addModifier(VaultGearModifier.AffixType type, VaultGearModifier<?> modifier) {
        return this.addModifier(type, modifier, false);
    }

    /**
     * Adds the affix at the end of its type; unless allowDuplicate is set, an affix equal to one
     * already on the gear is refused.
     */
    public boolean addModifier(VaultGearModifier.AffixType type, VaultGearModifier<?> modifier, boolean allowDuplicate) {
        if (!allowDuplicate && this.hasEqual(modifier)) {
            return false;
        }
        // True whenever the affix is added, since every kept list is an ArrayList.
        return this.modifiers.get(type).add(modifier);
    }

    public boolean addModifierFirst(VaultGearModifier.AffixType type, VaultGearModifier<?> modifier) {
        return this.addModifierFirst(type, modifier, false);
    }

    public boolean addModifierFirst(VaultGearModifier.AffixType type, VaultGearModifier<?> modifier, boolean allowDuplicate) {
        if (!allowDuplicate && this.hasEqual(modifier)) {
            return false;
        }
        // Index 0 shifts the existing affixes of this type one place back.
        this.modifiers.get(type).add(0, modifier);
        return true;
    }

    public boolean removeModifier(VaultGearModifier<?> modifier) {
        return this.removeModifier(modifier, false);
    }

    /**
     * Removes that very affix; with byValue, an equal affix (same attribute, value and source)
     * counts too.
     */
    public boolean removeModifier(VaultGearModifier<?> modifier, boolean byValue) {
        for (List<VaultGearModifier<?>> list : this.modifiers.values()) {
            for (int i = 0; i < list.size(); i++) {
                VaultGearModifier<?> present = list.get(i);
                // && binds tighter than ||, so an identical object always matches and the value
                // comparison only counts when byValue is set.
                if (present == modifier || byValue && present.getAttribute() == modifier.getAttribute()
                        && java.util.Objects.equals(present.getValue(), modifier.getValue())
                        && java.util.Objects.equals(present.getModifierIdentifier(), modifier.getModifierIdentifier())) {
                    // Only the first match is removed, searching types in enum order and each list
                    // front to back.
                    list.remove(i);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Puts the replacement where that very affix stands, so the line keeps its position; false
     * when the affix is not on the gear.
     */
    public boolean replaceModifierInPlace(VaultGearModifier<?> current, VaultGearModifier<?> replacement) {
        for (List<VaultGearModifier<?>> list : this.modifiers.values()) {
            for (int i = 0; i < list.size(); i++) {
                // Identity only; an equal but distinct affix does not match.
                if (list.get(i) == current) {
                    list.set(i, replacement);
                    return true;
                }
            }
        }
        return false;
    }

    /** Moves that very affix to the end of the target affix list; false when it is not on the gear. */
    public boolean moveModifier(VaultGearModifier<?> modifier, VaultGearModifier.AffixType target) {
        // Removal is by identity; moving an affix to the type it already has sends it to the end
        // of that list.
        if (!this.removeModifier(modifier)) {
            return false;
        }
        this.modifiers.get(target).add(modifier);
        return true;
    }

    public void setModifiers(VaultGearModifier.AffixType type, List<VaultGearModifier<?>> modifiers) {
        List<VaultGearModifier<?>> list = this.modifiers.get(type);
        // The caller's elements are copied into the kept list, which stays the same object, so
        // lists returned by getModifiers remain valid.
        list.clear();
        list.addAll(modifiers);
    }

    /**
     * Removes the attribute from the given part of the data.
     */
    public boolean removeAttribute(VaultGearAttribute<?> attribute, Type type) {
        boolean removed = false;
        // Plain attributes count as removed when the super removal returns non-null.
        if (type.attributes) {
            removed = this.removeAttribute(attribute) != null;
        }
        for (VaultGearModifier.AffixType affixType : type.affixTypes) {
            // |= makes every listed affix type run its removeIf even after an earlier hit, so all
            // instances of the attribute go.
            removed |= this.modifiers.get(affixType).removeIf(modifier -> modifier.getAttribute() == attribute);
        }
        return removed;
    }

    /**
     * The parts of the data a lookup may cover: the plain attributes, one kind of affix, all
     * affixes, or everything.
     */
    public enum Type {
        /**
         * ALL and ATTRIBUTES include the plain attributes; ATTRIBUTES passes no affix types, so
         * its array is empty.
         */
        ALL(true, VaultGearModifier.AffixType.values()),
        ATTRIBUTES(true),
        MODIFIERS(false, VaultGearModifier.AffixType.values()),
        IMPLICIT_MODIFIERS(false, VaultGearModifier.AffixType.IMPLICIT),
        EXPLICIT_MODIFIERS(false, VaultGearModifier.AffixType.PREFIX, VaultGearModifier.AffixType.SUFFIX),
        PREFIXES(false, VaultGearModifier.AffixType.PREFIX),
        SUFFIXES(false, VaultGearModifier.AffixType.SUFFIX);

        private final boolean attributes;
        private final VaultGearModifier.AffixType[] affixTypes;

        Type(boolean attributes, VaultGearModifier.AffixType... affixTypes) {
            this.attributes = attributes;
            this.affixTypes = affixTypes;
        }

        public Stream<? extends VaultGearAttributeInstance<?>> getAttributeSource(VaultGearData data) {
            // Plain attributes come first, then each affix list in the order given here; e.g.
            // EXPLICIT_MODIFIERS yields prefixes followed by suffixes. The stream is lazy and
            // reads the live lists when consumed.
            Stream<? extends VaultGearAttributeInstance<?>> source = this.attributes ? data.attributes.stream() : Stream.empty();
            for (VaultGearModifier.AffixType type : this.affixTypes) {
                source = Stream.concat(source, data.modifiers.get(type).stream());
            }
            return source;
        }
    }
}
