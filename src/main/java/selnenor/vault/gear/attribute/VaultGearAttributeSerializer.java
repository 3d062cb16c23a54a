/*
 * Converts a gear modifier to an NBT compound and back, so a line can be stored apart from the
 * gear that would carry it. serializeTag writes the attribute id and value, the tier, the optional
 * source identifier, the group, the category names, the time added and the current data version's
 * name. deserializeTag undoes this. It returns null when the attribute is unknown or the value is
 * missing, and falls back to defaults when other keys are absent.
 */
package selnenor.vault.gear.attribute;

import selnenor.vault.gear.data.GearDataVersion;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.resources.ResourceLocation;

/**
 * A gear modifier as NBT: its attribute, value, tier, source, group and categories, for data
 * kept outside gear (such as an imbuement altar's offered options).
 */
public final class VaultGearAttributeSerializer {
    private VaultGearAttributeSerializer() {
    }

    public static CompoundTag serializeTag(VaultGearModifier<?> modifier) {
        CompoundTag tag = new CompoundTag();
        writeValue(tag, modifier);
        tag.m_128405_("tier", modifier.getRolledTier());
        // Written only when present, so the reader's presence check restores a null identifier.
        if (modifier.getModifierIdentifier() != null) {
            tag.m_128359_("identifier", modifier.getModifierIdentifier().toString());
        }
        tag.m_128359_("group", modifier.getModifierGroup());
        ListTag categories = new ListTag();
        // Categories are stored by enum name, which deserializeTag turns back into constants with
        // valueOf.
        modifier.getCategories().forEach(category -> categories.add(StringTag.m_129297_(category.name())));
        tag.m_128365_("categories", categories);
        tag.m_128356_("added", modifier.getGameTimeAdded());
        tag.m_128359_("version", GearDataVersion.current().name());
        return tag;
    }

    /**
     * Generic so that the attribute's type and the modifier's value share T, which lets nbtWrite
     * accept getValue().
     */
    private static <T> void writeValue(CompoundTag tag, VaultGearModifier<T> modifier) {
        tag.m_128359_("attribute", String.valueOf(modifier.getAttribute().getRegistryName()));
        tag.m_128365_("value", modifier.getAttribute().getType().nbtWrite(modifier.getValue()));
    }

    /**
     * The modifier written by serializeTag, read as of the given data version; null when its
     * attribute is no longer registered.
     */
    @Nullable
    public static VaultGearModifier<?> deserializeTag(CompoundTag tag, GearDataVersion version) {
        VaultGearAttribute<?> attribute = VaultGearAttributeRegistry.getAttribute(new ResourceLocation(tag.m_128461_("attribute")));
        if (attribute == null || !tag.m_128441_("value")) {
            return null;
        }
        VaultGearModifier<?> modifier = readValue(attribute, tag);
        // A missing tier becomes -1, the same value a new modifier starts with.
        modifier.setRolledTier(tag.m_128441_("tier") ? tag.m_128451_("tier") : -1);
        modifier.setModifierIdentifier(tag.m_128441_("identifier") ? new ResourceLocation(tag.m_128461_("identifier")) : null);
        modifier.setModifierGroup(tag.m_128461_("group"));
        ListTag categories = tag.m_128437_("categories", 8);
        for (int i = 0; i < categories.size(); i++) {
            try {
                // valueOf throws IllegalArgumentException for a name that is not a constant; the
                // catch absorbs it one entry at a time, so the remaining categories still load.
                modifier.addCategory(VaultGearModifier.AffixCategory.valueOf(categories.m_128778_(i)));
            } catch (IllegalArgumentException ignored) {
                // a category this version no longer knows is dropped
            }
        }
        // Without this key the modifier keeps its starting time of -1.
        if (tag.m_128441_("added")) {
            modifier.setGameTimeAdded(tag.m_128454_("added"));
        }
        return modifier;
    }

    private static <T> VaultGearModifier<T> readValue(VaultGearAttribute<T> attribute, CompoundTag tag) {
        return new VaultGearModifier<>(attribute, attribute.getType().nbtRead(tag.m_128423_("value")));
    }
}
