package selnenor.vault.integration.jei;

import selnenor.vault.config.VaultRecyclerConfig;
import selnenor.vault.config.entry.ChanceItemStackEntry;
import selnenor.vault.init.ModConfigs;
import selnenor.vault.item.gear.RecyclableItem;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * One vault recycler page: an item the recycler takes and the three outputs it gives for it, each
 * with its chance and count range, as the recycler looks them up.
 */
public record VaultRecyclerRecipeJEI(ItemStack input, List<ChanceItemStackEntry> outputs) {

    /** A page for every registered recyclable item. */
    public static List<VaultRecyclerRecipeJEI> getRecipeList() {
        List<VaultRecyclerRecipeJEI> recipes = new ArrayList<>();
        ForgeRegistries.ITEMS.getValues().forEach(item -> {
            if (item instanceof RecyclableItem) {
                // The same lookup the recycler makes, by the item alone.
                VaultRecyclerConfig.RecyclerOutput output = ModConfigs.VAULT_RECYCLER.getRecyclingOutputOrDefault(item);
                recipes.add(new VaultRecyclerRecipeJEI(new ItemStack(item),
                        List.of(output.getMainOutput(), output.getExtraOutput1(), output.getExtraOutput2())));
            }
        });
        return recipes;
    }
}
