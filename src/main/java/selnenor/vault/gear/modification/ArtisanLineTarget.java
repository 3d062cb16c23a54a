/*
 * Keeps a line key on a focus stack's NBT under one string entry and reads it back, so a material
 * can carry its target while recipe matching still compares the bare focus. aimedAt writes the key
 * onto a copy, lineOf reads it, and focusOnly strips it before comparison.
 */
package selnenor.vault.gear.modification;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;

/**
 * Stores the line a focus is aimed at in the focus stack's NBT.
 */
public final class ArtisanLineTarget {

    /** The longest line key an action accepts. */
    public static final int MAX_KEY_LENGTH = 128;

    private static final String LINE_TAG = "ArtisanLine";

    private ArtisanLineTarget() {
    }

    /** A copy of {@code focus} carrying the line's key; an empty key adds nothing to the copy. */
    public static ItemStack aimedAt(ItemStack focus, String lineKey) {
        ItemStack aimed = focus.m_41777_();
        // Skipping the write for an empty key leaves the copy's NBT exactly as the focus had it.
        if (!lineKey.isEmpty()) {
            aimed.m_41784_().m_128359_(LINE_TAG, lineKey);
        }
        return aimed;
    }

    /** The line {@code material} aims at, blank if it aims at none. */
    public static String lineOf(ItemStack material) {
        CompoundTag tag = material.m_41783_();
        // A stack with no tag at all yields the blank string, so lineOf is safe to call on a bare
        // focus.
        return tag == null ? "" : tag.m_128461_(LINE_TAG);
    }

    /**
     * The bare focus from {@code material}, for matching. An emptied tag is dropped too,
     * so the focus compares clean against a bare ingredient.
     */
    public static ItemStack focusOnly(ItemStack material) {
        CompoundTag tag = material.m_41783_();
        if (tag == null || !tag.m_128441_(LINE_TAG)) {
            // When no line key is present the same stack comes back uncopied, so callers must not
            // change the result.
            return material;
        }
        ItemStack focus = material.m_41777_();
        CompoundTag focusTag = focus.m_41784_();
        focusTag.m_128473_(LINE_TAG);
        if (focusTag.m_128456_()) {
            focus.m_41751_(null);
        }
        return focus;
    }
}
