/*
 * Turns a companion relic recipe's output into a crafted relic by replacing the stack's
 * modifierPool list with concrete modifier ids. createOutput reads the pool entries, and
 * resolveModifiers turns each entry into one or more ids using a single random source and the
 * crafting vault level. The ids are stored on the relic before the pool list is dropped.
 */
package selnenor.vault.gear.crafting.recipe;

import selnenor.vault.VaultMod;
import selnenor.vault.config.recipe.ForgeRecipeType;
import selnenor.vault.container.oversized.OverSizedItemStack;
import selnenor.vault.core.random.JavaRandom;
import selnenor.vault.core.vault.modifier.spi.VaultModifier;
import selnenor.vault.init.ModConfigs;
import selnenor.vault.item.CompanionRelicItem;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

public class CompanionRelicForgeRecipe extends VaultForgeRecipe {
    public CompanionRelicForgeRecipe(ResourceLocation id, ItemStack output) {
        super(ForgeRecipeType.COMPANION_RELICS, id, output);
    }

    public CompanionRelicForgeRecipe(ResourceLocation id, ItemStack output, List<ItemStack> inputs) {
        super(ForgeRecipeType.COMPANION_RELICS, id, output, inputs);
    }

    @Override
    public ItemStack createOutput(List<OverSizedItemStack> consumed, ServerPlayer crafter, int vaultLevel) {
        ItemStack result = getRawOutput();
        // Outputs with no tag or no modifierPool entry are returned unchanged, so plain relic
        // recipes need no pool.
        if (result.m_41782_() && result.m_41783_().m_128425_("modifierPool", 9)) {
            ListTag poolEntries = result.m_41783_().m_128437_("modifierPool", 8);
            List<ResourceLocation> resolved = resolveModifiers(poolEntries, vaultLevel);
            CompanionRelicItem.setModifiers(result, resolved);
            // Removing the pool after setModifiers keeps the crafted relic from carrying the
            // unresolved entries alongside its rolled modifiers.
            result.m_41783_().m_128473_("modifierPool");
        }
        return result;
    }

    private static List<ResourceLocation> resolveModifiers(ListTag poolEntries, int vaultLevel) {
        List<ResourceLocation> resolved = new ArrayList<>();
        JavaRandom random = JavaRandom.ofNanoTime();
        for (Tag tag : poolEntries) {
            // Entries that are not strings are skipped silently, and the resulting list keeps the
            // order of the remaining entries.
            if (!(tag instanceof StringTag stringTag)) {
                continue;
            }
            String id = stringTag.m_7916_();
            // Entries prefixed with '@' name a modifier pool to roll from
            if (id.startsWith("@")) {
                ResourceLocation poolId = ResourceLocation.parse(id.substring(1));
                // One '@' entry can add several ids: for entries ["@a:pool", "a:speed"], the
                // rolled pool's modifiers come first, then a:speed. An unknown pool is logged and
                // contributes nothing.
                List<VaultModifier<?>> pool = ModConfigs.VAULT_MODIFIER_POOLS.getRandom(poolId, vaultLevel, random);
                if (pool == null) {
                    VaultMod.LOGGER.error("Unknown companion relic modifier pool: {}", poolId);
                    continue;
                }
                for (VaultModifier<?> modifier : pool) {
                    resolved.add(modifier.getId());
                }
            } else {
                resolved.add(ResourceLocation.parse(id));
            }
        }
        return resolved;
    }
}
