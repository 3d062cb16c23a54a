/*
 * Prices enchanting from one gear enchantment entry. getCost first looks for a per-level list
 * under the enchantment's registry name and uses the item at the level's position when the level
 * falls inside that list. Otherwise it scales the shared per-level cost by the level, building
 * fresh stacks through copies.
 */
package selnenor.vault.config.gear;

import com.google.gson.annotations.Expose;

import selnenor.vault.config.Config;
import selnenor.vault.util.EnchantmentCost;
import selnenor.vault.util.EnchantmentEntry;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * What enchanting gear costs. An enchantment may list its cost per level (first entry for level
 * 1); any other enchantment and level costs the per-level cost times the level.
 */
public class VaultGearEnchantmentConfig extends Config {

    @Expose
    private Cost costPerLevel;
    @Expose
    private Map<ResourceLocation, List<Cost>> enchantmentCosts;

    @Override
    public String getName() {
        return "vault_gear_enchantment";
    }

    @Override
    protected void reset() {
        this.costPerLevel = new Cost(List.of(new ItemStack(Items.f_42616_, 4)), 3);
        this.enchantmentCosts = new LinkedHashMap<>();
    }

    public EnchantmentCost getCost(EnchantmentEntry entry) {
        int level = entry.getLevel();
        ResourceLocation id = entry.getEnchantment() == null ? null : entry.getEnchantment().getRegistryName();
        List<Cost> costs = id == null ? null : this.enchantmentCosts.get(id);
        // A list of two Costs covers levels 1 and 2 only. Level 3, or level 0, falls through to
        // the scaled default.
        if (costs != null && level >= 1 && level <= costs.size()) {
            Cost cost = costs.get(level - 1);
            return new EnchantmentCost(copies(cost.items, 1), cost.levels);
        }
        // With the default of 3 levels per level, an entry at level 4 costs 12 levels. An entry
        // with no enchantment or id also lands here.
        return new EnchantmentCost(copies(this.costPerLevel.items, level), this.costPerLevel.levels * level);
    }

    /**
     * Makes one new stack per configured stack, each given the source's m_41613_ value times the
     * multiplier.
     */
    private static List<ItemStack> copies(List<ItemStack> items, int times) {
        List<ItemStack> result = new ArrayList<>();
        for (ItemStack stack : items) {
            ItemStack copy = stack.m_41777_();
            copy.m_41764_(stack.m_41613_() * times);
            result.add(copy);
        }
        return result;
    }

    public static class Cost {
        @Expose
        private List<ItemStack> items;
        @Expose
        private int levels;

        public Cost(List<ItemStack> items, int levels) {
            // Copied into its own list, so later changes to the caller's list do not reach this
            // Cost.
            this.items = new ArrayList<>(items);
            this.levels = levels;
        }
    }
}
