/*
 * Turns gear data into the set of GearMark values that GearRules consults. For a stack the marks
 * come from its GearDataCache, while of(ReadOnlyGearData) derives them from the data itself. Vault
 * gear adds state, uniqueness and rarity marks, and all gear adds marks from flags and attributes.
 * The unique, etched and soulbound helpers read the same data, so names and rule checks agree.
 */
package selnenor.vault.gear.marks;

import selnenor.vault.gear.VaultGearRarity;
import selnenor.vault.gear.VaultGearState;
import selnenor.vault.gear.attribute.VaultGearAttribute;
import selnenor.vault.gear.attribute.type.VaultGearAttributeTypeMerger;
import selnenor.vault.gear.data.GearDataCache;
import selnenor.vault.gear.data.ReadOnlyGearData;
import selnenor.vault.gear.data.ReadOnlyVaultGearData;
import selnenor.vault.init.ModGearAttributes;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.world.item.ItemStack;

/**
 * Derives the set of marks a gear item currently carries.
 */
public final class GearMarks {

    private static final String ETCHED_KIND_NAME = "Etched";

    private GearMarks() {
    }

    /**
     * Returns the marks held by the stack's GearDataCache rather than deriving them here.
     */
    public static Set<GearMark> of(ItemStack stack) {
        return GearDataCache.of(stack).getMarks();
    }

    public static Set<GearMark> of(ReadOnlyGearData data) {
        EnumSet<GearMark> marks = EnumSet.noneOf(GearMark.class);

        // Vault gear counts any state other than IDENTIFIED as unidentified. Other gear counts
        // only when a STATE value is present and is not IDENTIFIED, so gear with no state gets no
        // UNIDENTIFIED mark. UNIQUE and CHAOTIC are only ever set for vault gear.
        if (data instanceof ReadOnlyVaultGearData vaultData) {
            if (vaultData.getState() != VaultGearState.IDENTIFIED) {
                marks.add(GearMark.UNIDENTIFIED);
            }

            if (isRealUnique(vaultData)) {
                marks.add(GearMark.UNIQUE);
            }

            if (vaultData.getRarity() == VaultGearRarity.CHAOTIC) {
                marks.add(GearMark.CHAOTIC);
            }
        } else if (data.getFirstValue(ModGearAttributes.STATE)
                .map(state -> state != VaultGearState.IDENTIFIED)
                .orElse(false)) {
            marks.add(GearMark.UNIDENTIFIED);
        }

        if (data.hasAttribute(ModGearAttributes.ETCHING)) {
            marks.add(GearMark.ETCHED);
        }
        // Boolean flags go through isFlagged, so one true value is enough to set the mark.
        if (isFlagged(data, ModGearAttributes.IS_SEALED)) {
            marks.add(GearMark.SEALED);
        }
        if (isFlagged(data, ModGearAttributes.IS_BRICKED)) {
            marks.add(GearMark.CORRUPTED);
        }
        if (isFlagged(data, ModGearAttributes.IMBUED)) {
            marks.add(GearMark.IMBUED);
        }
        if (isFlagged(data, ModGearAttributes.SOULBOUND)) {
            marks.add(GearMark.SOULBOUND);
        }
        if (data.hasAttribute(ModGearAttributes.CRAFTED_BY)) {
            marks.add(GearMark.CRAFTED);
        }

        // Callers get a read-only set; trying to add to it throws.
        return Collections.unmodifiableSet(marks);
    }

    public static boolean has(ItemStack stack, GearMark mark) {
        return of(stack).contains(mark);
    }

    /**
     * Unique rarity with a unique item key attached.
     */
    public static boolean isRealUnique(ReadOnlyVaultGearData data) {
        // Unique rarity alone is not enough: without UNIQUE_ITEM_KEY the gear does not count as a
        // real unique.
        return data.getRarity() == VaultGearRarity.UNIQUE
                && data.hasAttribute(ModGearAttributes.UNIQUE_ITEM_KEY);
    }

    /** Same as {@link #isRealUnique(ReadOnlyVaultGearData)}, from already-derived marks. */
    public static boolean isRealUnique(GearDataCache data) {
        return data.getMarks().contains(GearMark.UNIQUE);
    }

    public static boolean isEtched(ReadOnlyGearData data) {
        return data.hasAttribute(ModGearAttributes.ETCHING);
    }

    /**
     * The rarity's name, except for etched gear that is not a real unique, which is named
     * {@code Etched} in the rarity's color.
     */
    public static Component kindName(ReadOnlyVaultGearData data) {
        // Etched gear of any rarity R that is not a real unique shows "Etched" in R's color, while
        // an etched real unique keeps R's own name.
        if (isEtched(data) && !isRealUnique(data)) {
            return new TextComponent(ETCHED_KIND_NAME)
                    .m_130948_(Style.f_131099_.m_131148_(data.getRarity().getColor()));
        }

        return data.getRarity().getDisplayName();
    }

    public static boolean isSoulbound(ItemStack stack) {
        return has(stack, GearMark.SOULBOUND);
    }

    private static boolean isFlagged(ReadOnlyGearData data, VaultGearAttribute<Boolean> flag) {
        // The anyTrue merger combines every value of the flag, so a single true counts.
        return data.get(flag, VaultGearAttributeTypeMerger.anyTrue());
    }
}
