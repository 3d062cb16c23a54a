/*
 * Stores and reads one string under a fixed key in an item stack's compound tag, on a modification
 * item whose id and GearModification go to its superclass.
 */
package selnenor.vault.item.modification;

import selnenor.vault.gear.modification.GearModification;

import java.util.Optional;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

/**
 * The faceted focus: a modification focus that carries the affix tag the reforge is steered at.
 */
public class ReforgeTagModificationFocus extends GearModificationItem {
    private static final String MODIFIER_TAG = "modTag";

    public ReforgeTagModificationFocus(ResourceLocation id, GearModification modification) {
        super(id, modification);
    }

    public static void setModifierTag(ItemStack stack, String tag) {
        // Writing under the same key again replaces the earlier value.
        stack.m_41784_().m_128359_(MODIFIER_TAG, tag);
    }

    public static Optional<String> getModifierTag(ItemStack stack) {
        CompoundTag tag = stack.m_41783_();
        // A stack with no tag, or a tag without the key, gives empty rather than a default string.
        if (tag == null || !tag.m_128441_(MODIFIER_TAG)) {
            return Optional.empty();
        }
        return Optional.of(tag.m_128461_(MODIFIER_TAG));
    }
}
