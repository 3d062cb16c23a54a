package selnenor.vault.config.gear;

import com.google.gson.annotations.Expose;

import selnenor.vault.config.Config;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.function.Predicate;

import javax.annotation.Nullable;

/**
 * The modifier tag groups a faceted focus can be tuned to, by tag key. Each group names the
 * modifier tags it covers. Retired tag keys can be mapped to a current one.
 */
public class VaultGearTagConfig extends Config {

    private static final Random RANDOM = new Random();

    @Expose
    private LinkedHashMap<String, ModTagGroup> groups;
    /** Retired tag key to the tag key that replaces it. */
    @Expose
    private Map<String, String> replacements;

    @Override
    public String getName() {
        return "gear/gear_tags";
    }

    @Override
    protected void reset() {
        this.groups = new LinkedHashMap<>();
        this.groups.put("offense", new ModTagGroup("Offense", 0xE05050, "damage", "attack_speed", "critical"));
        this.groups.put("defense", new ModTagGroup("Defense", 0x5080E0, "health", "armor", "resistance"));
        this.groups.put("utility", new ModTagGroup("Utility", 0x50C070, "movement", "mana", "cooldown"));
        this.groups.put("loot", new ModTagGroup("Loot", 0xE0C050, "item_quantity", "item_rarity", "durability"));
        this.replacements = new LinkedHashMap<>();
    }

    @Override
    protected boolean isValid() {
        return this.groups != null;
    }

    /** The tag keys, in configured order. */
    public Set<String> getTags() {
        return this.groups.keySet();
    }

    @Nullable
    public ModTagGroup getGroupTag(String tag) {
        return this.groups.get(tag);
    }

    /** The key a retired tag key was mapped to, or null when it has none. */
    @Nullable
    public String mappedReplacementFor(@Nullable String tag) {
        if (tag == null || this.replacements == null) {
            return null;
        }
        String replacement = this.replacements.get(tag);
        return replacement != null && this.groups.containsKey(replacement) ? replacement : null;
    }

    /** A random tag key, or null when there is none. */
    @Nullable
    public String getRandomTag() {
        return this.getRandomTag(tag -> true);
    }

    /** A random tag key the filter accepts, or null when none does. */
    @Nullable
    public String getRandomTag(Predicate<String> filter) {
        List<String> tags = new ArrayList<>();
        for (String tag : this.groups.keySet()) {
            if (filter.test(tag)) {
                tags.add(tag);
            }
        }
        return tags.isEmpty() ? null : tags.get(RANDOM.nextInt(tags.size()));
    }

    /** A named group of modifier tags. */
    public static class ModTagGroup {
        @Expose
        private String displayName;
        @Expose
        private int color;
        @Expose
        private List<String> modifierTags;
        /** The affix types the group's modifiers are offered as; none configured leaves it to the modifiers. */
        @Expose
        private List<selnenor.vault.gear.attribute.VaultGearModifier.AffixType> affixType;

        public ModTagGroup(String displayName, int color, String... modifierTags) {
            this.displayName = displayName;
            this.color = color;
            this.modifierTags = new ArrayList<>(List.of(modifierTags));
        }

        public String getDisplayName() {
            return this.displayName;
        }

        public int getColor() {
            return this.color;
        }

        /** The display name in the group's colour. */
        public net.minecraft.network.chat.MutableComponent getDisplayComponent() {
            return new net.minecraft.network.chat.TextComponent(this.displayName)
                    .m_130948_(net.minecraft.network.chat.Style.f_131099_.m_178520_(this.color));
        }

        public List<selnenor.vault.gear.attribute.VaultGearModifier.AffixType> getAffixType() {
            return this.affixType;
        }

        /** The modifier tags of the gear tier config this group covers. */
        public List<String> getModifierTags() {
            return this.modifierTags;
        }
    }
}
