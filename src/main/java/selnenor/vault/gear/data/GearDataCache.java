/*
 * Reads a stack's gear data through AttributeGearData.read and keeps the result in a static weak
 * map keyed by the stack, so repeated lookups on the same stack skip decoding. Each entry
 * remembers the long array it was decoded from, and of rebuilds the entry when the stack's tag now
 * holds a different array object. Instance getters answer from the kept data. Marks and jewel
 * colours are computed on first request and stay with that entry until a re-read replaces it.
 */
package selnenor.vault.gear.data;

import selnenor.vault.gear.VaultGearRarity;
import selnenor.vault.gear.VaultGearState;
import selnenor.vault.gear.attribute.VaultGearAttribute;
import selnenor.vault.gear.attribute.VaultGearModifier;
import selnenor.vault.gear.attribute.type.VaultGearAttributeTypeMerger;
import selnenor.vault.gear.marks.GearMark;
import selnenor.vault.gear.marks.GearMarks;
import selnenor.vault.init.ModGearAttributes;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.WeakHashMap;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

/**
 * Gear data read once per stack and kept until the stack's data changes, for code that looks at
 * the same stacks every frame (tooltips, overlays, renderers). Answers derived from the data
 * (marks, jewel colours) are kept with it.
 */
public class GearDataCache {
    private static final String CLIENT_CACHE = "clientCache";
    /**
     * Weak keys let an entry go once its stack is no longer otherwise reachable; the synchronized
     * wrapper guards each single map call.
     */
    private static final Map<ItemStack, GearDataCache> CACHE = Collections.synchronizedMap(new WeakHashMap<>());

    /**
     * The very array object the data was decoded from, or null when the stack had no gear-data
     * tag; of compares it by reference, not by content.
     */
    @Nullable
    private final long[] source;
    private final AttributeGearData data;
    /**
     * Filled on the first call to getMarks or getJewelColorComponents and never cleared; a re-read
     * builds a new cache object instead.
     */
    private Set<GearMark> marks;
    private List<Integer> jewelColors;

    private GearDataCache(@Nullable long[] source, AttributeGearData data) {
        this.source = source;
        this.data = data;
    }

    @Nullable
    private static long[] sourceOf(ItemStack stack) {
        CompoundTag tag = stack.m_41783_();
        // Null when the stack has no tag or the tag lacks the gear-data key.
        return tag != null && tag.m_128441_(AttributeGearData.TAG_KEY) ? tag.m_128467_(AttributeGearData.TAG_KEY) : null;
    }

    public static GearDataCache of(ItemStack stack) {
        long[] source = sourceOf(stack);
        GearDataCache cache = CACHE.get(stack);
        // Reference comparison: the entry is reused only while the tag still holds the same array
        // object. Data rewritten as an equal but new array is read again. A stack with no data
        // matches a cached null source, so it keeps its earlier read until removeCache.
        if (cache == null || cache.source != source) {
            cache = new GearDataCache(source, AttributeGearData.read(stack));
            CACHE.put(stack, cache);
        }
        return cache;
    }

    public static ReadOnlyGearData read(ItemStack stack) {
        return of(stack).data;
    }

    /**
     * The stack's data as vault gear (items that keep other data are read as vault gear too).
     */
    public static VaultGearData readVaultGear(ItemStack stack) {
        AttributeGearData data = of(stack).data;
        // Non-vault data is re-read as vault gear on every call; that result is not cached.
        return data instanceof VaultGearData gearData ? gearData : VaultGearData.read(stack);
    }

    public static void removeCache(ItemStack stack) {
        CACHE.remove(stack);
        CompoundTag tag = stack.m_41783_();
        if (tag != null) {
            // Also drops the clientCache entry from the stack's own tag, not only the map entry.
            tag.m_128473_(CLIENT_CACHE);
        }
    }

    @Nullable
    public VaultGearState getState() {
        if (this.data instanceof VaultGearData gearData) {
            return gearData.getState();
        }
        // Data that is not vault gear has no state field, so the STATE attribute is used; null
        // when it is absent.
        return this.data.getFirstValue(ModGearAttributes.STATE).orElse(null);
    }

    @Nullable
    public VaultGearRarity getRarity() {
        return this.data instanceof VaultGearData gearData ? gearData.getRarity() : null;
    }

    public Optional<ResourceLocation> getGearModel() {
        return this.data.getFirstValue(ModGearAttributes.GEAR_MODEL);
    }

    @Nullable
    public ResourceLocation getUniqueItemKey() {
        return this.data.getFirstValue(ModGearAttributes.UNIQUE_ITEM_KEY).orElse(null);
    }

    @Nullable
    public String getGearRollType() {
        return this.data.getFirstValue(ModGearAttributes.GEAR_ROLL_TYPE).orElse(null);
    }

    public boolean isSealed() {
        return this.data.get(ModGearAttributes.IS_SEALED, VaultGearAttributeTypeMerger.anyTrue());
    }

    public boolean isModifiable() {
        return this.data.isModifiable();
    }

    public boolean hasAttribute(VaultGearAttribute<?> attribute) {
        return this.data.hasAttribute(attribute);
    }

    public boolean hasModifierOfCategory(VaultGearModifier.AffixCategory category) {
        return this.data instanceof VaultGearData gearData && gearData.hasModifierOfCategory(category);
    }

    public Set<GearMark> getMarks() {
        if (this.marks == null) {
            this.marks = GearMarks.of(this.data);
        }
        return this.marks;
    }

    /**
     * The colours of the jewel's explicit affixes, in order (prefixes, then suffixes).
     */
    public List<Integer> getJewelColorComponents() {
        if (this.jewelColors == null) {
            List<Integer> colors = new ArrayList<>();
            if (this.data instanceof VaultGearData gearData) {
                for (VaultGearModifier.AffixType type : VaultGearModifier.AffixType.explicits()) {
                    for (VaultGearModifier<?> modifier : gearData.getModifiers(type)) {
                        // One colour per explicit affix, in affix-type order and then list order;
                        // non-vault data yields an empty list.
                        colors.add(modifier.getAttribute().getReader().getRgbColor());
                    }
                }
            }
            this.jewelColors = colors;
        }
        // The kept list itself is returned and shared by every caller of this entry.
        return this.jewelColors;
    }
}
