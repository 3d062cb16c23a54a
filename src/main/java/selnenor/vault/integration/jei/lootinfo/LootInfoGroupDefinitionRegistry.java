package selnenor.vault.integration.jei.lootinfo;

import selnenor.vault.VaultMod;
import selnenor.vault.core.world.loot.LootSources;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import mezz.jei.api.recipe.RecipeType;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

/**
 * The loot-info groups JEI shows, one category each: one per group of loot sources (chests,
 * completion crates, dungeons...). Keyed by the group's id, which LootInfoFactory turns back into
 * the group's pages. Built once, so every registration phase sees the same definitions.
 */
public final class LootInfoGroupDefinitionRegistry {

    /** One loot-info category: its group, recipe type, icon and catalyst stack, and title. */
    public record Definition(LootSources.Group group, RecipeType<LootInfoPage> recipeType, ItemStack itemStack,
                             Component titleComponent) {
    }

    private static Map<ResourceLocation, Definition> definitions;

    private LootInfoGroupDefinitionRegistry() {
    }

    public static synchronized Map<ResourceLocation, Definition> get() {
        if (definitions == null) {
            final Map<ResourceLocation, Definition> built = new LinkedHashMap<>();
            for (LootSources.Group group : LootSources.Group.values()) {
                final String path = "loot_info_" + group.name().toLowerCase(Locale.ROOT);
                built.put(VaultMod.id(path), new Definition(group,
                        RecipeType.create(VaultMod.MOD_ID, path, LootInfoPage.class),
                        iconOf(group), new TextComponent(titleOf(group))));
            }
            definitions = Collections.unmodifiableMap(built);
        }
        return definitions;
    }

    /** The group a key names, if any. */
    public static java.util.Optional<LootSources.Group> groupOf(ResourceLocation id) {
        return java.util.Optional.ofNullable(get().get(id)).map(Definition::group);
    }

    /** The first icon among the group's sources; empty when none has one. */
    private static ItemStack iconOf(LootSources.Group group) {
        return LootSources.sources().stream()
                .filter(source -> source.group() == group && !source.icon().m_41619_())
                .map(source -> source.icon().m_41777_())
                .findFirst()
                .orElse(ItemStack.f_41583_);
    }

    private static String titleOf(LootSources.Group group) {
        return switch (group) {
            case CHESTS -> "Vault Chest Loot";
            case COMPLETION_CRATES -> "Completion Crate Loot";
            case DUNGEONS -> "Dungeon Loot";
            case TREASURE_ROOMS -> "Treasure Room Loot";
            case OTHER -> "Other Vault Loot";
            case REWARDS -> "Reward Loot";
            case GREED -> "Greed Loot";
        };
    }
}
