/*
 * Extends an attribute value with affix bookkeeping: the tier it rolled at, the config entry it
 * came from, a group name, a set of categories and the game time it was added. These fields travel
 * two ways. write and readModifier carry them over a BitBuffer in one fixed order after the
 * attribute and value, and toNbt writes them into a compound. Categories steer behaviour elsewhere
 * through AffixCategory's queries, such as whether artisan foci may change the line, while
 * AffixType names where the line sits on the gear.
 */
package selnenor.vault.gear.attribute;

import selnenor.vault.VaultMod;
import selnenor.vault.core.net.BitBuffer;

import java.util.EnumSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.TextColor;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.resources.ResourceLocation;

/**
 * An attribute value placed on gear as an affix (implicit, prefix or suffix). Besides the value it
 * keeps the tier it rolled at, the config entry it came from, its group and its categories
 * (legendary, corrupted, crafted…).
 */
public class VaultGearModifier<T> extends VaultGearAttributeInstance<T> {
    /**
     * -1 until a tier is set; deserializeTag uses the same value when a tag has no tier.
     */
    private int rolledTier = -1;
    @Nullable
    private ResourceLocation modifierIdentifier;
    /**
     * Never null, because the setter maps null to an empty string; write and toNbt therefore
     * always have a string to store.
     */
    private String modifierGroup = "";
    /**
     * An EnumSet, so adding a category twice keeps one entry, and iteration follows declaration
     * order.
     */
    private final Set<AffixCategory> categories = EnumSet.noneOf(AffixCategory.class);
    /**
     * Stays -1 until set; write, readModifier and toNbt carry it as is.
     */
    private long gameTimeAdded = -1L;

    public VaultGearModifier(VaultGearAttribute<T> attribute, T value) {
        super(attribute, value);
    }

    public static <T> VaultGearModifier<T> cast(VaultGearAttribute<T> attribute, Object value) {
        // Same as the inherited cast, but builds a modifier, leaving tier, source, group,
        // categories and time at their defaults.
        return new VaultGearModifier<>(attribute, attribute.getType().cast(value));
    }

    public int getRolledTier() {
        return this.rolledTier;
    }

    public void setRolledTier(int rolledTier) {
        this.rolledTier = rolledTier;
    }

    @Nullable
    public ResourceLocation getModifierIdentifier() {
        return this.modifierIdentifier;
    }

    public void setModifierIdentifier(@Nullable ResourceLocation modifierIdentifier) {
        this.modifierIdentifier = modifierIdentifier;
    }

    public String getModifierGroup() {
        return this.modifierGroup;
    }

    public void setModifierGroup(String modifierGroup) {
        this.modifierGroup = modifierGroup == null ? "" : modifierGroup;
    }

    /** The line's own categories; callers copying a line add to them. */
    public Set<AffixCategory> getCategories() {
        return this.categories;
    }

    public boolean hasCategory(AffixCategory category) {
        return this.categories.contains(category);
    }

    public boolean hasAnyCategoryMatching(Predicate<AffixCategory> test) {
        return this.categories.stream().anyMatch(test);
    }

    public boolean hasNoCategoryMatching(Predicate<AffixCategory> test) {
        return this.categories.stream().noneMatch(test);
    }

    /** Whether the artisan foci may change this line: none of its categories forbids it. */
    public boolean canBeModified() {
        // For example, a line with CRAFTED and GREATER may be changed, but adding FROZEN to it
        // makes this false.
        return this.hasNoCategoryMatching(AffixCategory::cannotBeModifiedByArtisanFoci);
    }

    public VaultGearModifier<T> addCategory(AffixCategory category) {
        this.categories.add(category);
        return this;
    }

    public VaultGearModifier<T> removeCategory(AffixCategory category) {
        this.categories.remove(category);
        return this;
    }

    public long getGameTimeAdded() {
        return this.gameTimeAdded;
    }

    public void setGameTimeAdded(long gameTimeAdded) {
        this.gameTimeAdded = gameTimeAdded;
    }

    /**
     * A copy with the same value, tier, source, group and categories.
     */
    public VaultGearModifier<T> copy() {
        VaultGearModifier<T> copy = new VaultGearModifier<>(this.getAttribute(), this.getValue());
        copy.rolledTier = this.rolledTier;
        copy.modifierIdentifier = this.modifierIdentifier;
        copy.modifierGroup = this.modifierGroup;
        // The copy gets its own category set filled with the same entries, so later adds or
        // removes on either side do not reach the other; the value object itself is shared.
        copy.categories.addAll(this.categories);
        copy.gameTimeAdded = this.gameTimeAdded;
        return copy;
    }

    @Override
    public void write(BitBuffer buf) {
        // The attribute identifier and value go first, then the fields below in the exact order
        // readModifier reads them; changing one side alone misaligns every later field.
        super.write(buf);
        buf.writeInt(this.rolledTier);
        // A flag marks whether an identifier follows, since a null one is written as nothing.
        buf.writeBoolean(this.modifierIdentifier != null);
        if (this.modifierIdentifier != null) {
            buf.writeIdentifier(this.modifierIdentifier);
        }
        buf.writeString(this.modifierGroup);
        buf.writeCollection(this.categories, (category, out) -> out.writeEnum(category));
        buf.writeLong(this.gameTimeAdded);
    }

    /**
     * Writes the attribute, value, tier, source, group, categories and time into the tag.
     */
    public void toNbt(CompoundTag tag) {
        ResourceLocation attributeId = this.getAttribute().getRegistryName();
        // A missing registry name is stored as an empty string rather than left out.
        tag.m_128359_("attribute", attributeId == null ? "" : attributeId.toString());
        Tag value = this.getAttribute().getType().nbtWrite(this.getValue());
        // The value is left out when its type writes nothing for it.
        if (value != null) {
            tag.m_128365_("value", value);
        }
        tag.m_128405_("tier", this.rolledTier);
        if (this.modifierIdentifier != null) {
            tag.m_128359_("identifier", this.modifierIdentifier.toString());
        }
        tag.m_128359_("group", this.modifierGroup);
        ListTag categories = new ListTag();
        this.categories.forEach(category -> categories.add(StringTag.m_129297_(category.name())));
        tag.m_128365_("categories", categories);
        tag.m_128356_("time", this.gameTimeAdded);
    }

    @Nullable
    public static VaultGearModifier<?> readModifier(BitBuffer buf) {
        VaultGearAttribute<?> attribute = VaultGearAttributeRegistry.getAttribute(buf.readIdentifier());
        if (attribute == null) {
            // An unregistered attribute gives null before anything past its identifier is read.
            return null;
        }
        VaultGearModifier<?> modifier = readValue(buf, attribute);
        modifier.rolledTier = buf.readInt();
        modifier.modifierIdentifier = buf.readBoolean() ? buf.readIdentifier() : null;
        modifier.modifierGroup = buf.readString();
        // Read into a list first; adding the list to the EnumSet collapses any repeated category.
        List<AffixCategory> categories = buf.readCollection(java.util.ArrayList::new, in -> in.readEnum(AffixCategory.class));
        modifier.categories.addAll(categories);
        modifier.gameTimeAdded = buf.readLong();
        return modifier;
    }

    /**
     * Generic helper so the wildcard attribute binds to T and its decoded value fits the
     * constructor.
     */
    private static <T> VaultGearModifier<T> readValue(BitBuffer buf, VaultGearAttribute<T> attribute) {
        return new VaultGearModifier<>(attribute, attribute.getType().readValue(buf));
    }

    @Override
    public String toString() {
        return "VaultGearModifier{" + this.getAttribute().getRegistryName() + "=" + this.getValue() + ", tier=" + this.rolledTier + ", categories=" + this.categories + "}";
    }

    public enum AffixType {
        IMPLICIT("implicit", "Implicit"),
        PREFIX("prefix", "Prefix"),
        SUFFIX("suffix", "Suffix");

        private final String key;
        private final String displayName;

        AffixType(String key, String displayName) {
            this.key = key;
            this.displayName = displayName;
        }

        public String getKey() {
            return this.key;
        }

        public String getDisplayName() {
            return this.displayName;
        }

        /** The display name of one affix of this type: "Prefix". */
        public String getSingular() {
            return this.displayName;
        }

        /** The display name of several affixes of this type: "Prefixes", "Implicits". */
        public String getPlural() {
            // Only a name ending in "x" takes "es": "Suffix" becomes "Suffixes", while "Implicit"
            // becomes "Implicits".
            return this.displayName + (this.displayName.endsWith("x") ? "es" : "s");
        }

        public boolean isExplicit() {
            return this != IMPLICIT;
        }

        /**
         * The affixes rolled from the gear's tier config: prefixes then suffixes.
         */
        public static AffixType[] explicits() {
            // A new array on each call, so a caller may reorder or overwrite it without affecting
            // other callers.
            return new AffixType[]{PREFIX, SUFFIX};
        }

        /**
         * Implicits show no mark; explicit affixes are led by a sign-like mark.
         */
        public String getAffixPrefix(boolean positive) {
            return "";
        }

        public MutableComponent getAffixPrefixComponent(boolean positive) {
            // Wraps whatever getAffixPrefix returns, so the text form and the component form
            // always agree.
            return new TextComponent(this.getAffixPrefix(positive));
        }
    }

    public enum AffixCategory {
        /**
         * NONE has an empty display name, which getDescriptor reports as no descriptor.
         */
        NONE("", 0xFFFFFF),
        LEGENDARY("Legendary", 0xFFAA00),
        GREATER("Greater", 0x55FFFF),
        CORRUPTED("Corrupted", 0xAA0000),
        CRAFTED("Crafted", 0xFF55FF),
        FROZEN("Frozen", 0x55AAFF),
        IMBUED("Imbued", 0xA0E0FF),
        ABILITY_ENHANCEMENT("Ability Enhancement", 0x9B6CFF),
        LEGACY("Legacy", 0xAAAAAA);

        private final String displayName;
        private final int rgb;

        AffixCategory(String displayName, int rgb) {
            this.displayName = displayName;
            this.rgb = rgb;
        }

        public String getDisplayName() {
            return this.displayName;
        }

        public TextColor getTextColor() {
            return TextColor.m_131266_(this.rgb);
        }

        public Style getStyle() {
            // An empty style with only this category's color set.
            return Style.f_131099_.m_131148_(this.getTextColor());
        }

        public Optional<String> getDescriptor() {
            return this.displayName.isEmpty() ? Optional.empty() : Optional.of(this.displayName);
        }

        /**
         * The mark drawn over a gear icon that carries a line of this category, or null for
         * categories that get no mark.
         */
        @Nullable
        public ResourceLocation getOverlayIcon() {
            return switch (this) {
                // The lowercased constant name becomes the file name, so FROZEN maps to
                // textures/gui/gear_overlay/frozen.png; Locale.ROOT keeps the lowercasing the same
                // under every system locale.
                case LEGENDARY, GREATER, CORRUPTED, CRAFTED, FROZEN ->
                        VaultMod.id("textures/gui/gear_overlay/" + this.name().toLowerCase(java.util.Locale.ROOT) + ".png");
                // NONE, IMBUED, ABILITY_ENHANCEMENT and LEGACY get no mark.
                default -> null;
            };
        }

        /** Lines of these categories are left alone by the artisan foci (the set imbuing skips too). */
        public boolean cannotBeModifiedByArtisanFoci() {
            // GREATER, CRAFTED, IMBUED, ABILITY_ENHANCEMENT and NONE stay open to change.
            return this == LEGENDARY || this == FROZEN || this == CORRUPTED || this == LEGACY;
        }

        /** Legendary lines roll above the level's tier range, so only their own tier is described. */
        public boolean onlyDisplayCurrentTierInformation() {
            return this == LEGENDARY;
        }
    }
}
