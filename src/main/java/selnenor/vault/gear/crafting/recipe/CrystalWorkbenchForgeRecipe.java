package selnenor.vault.gear.crafting.recipe;

import selnenor.vault.config.recipe.ForgeRecipeType;
import selnenor.vault.container.crystal.CrystalWorkbenchPreview;
import selnenor.vault.container.oversized.OverSizedItemStack;
import selnenor.vault.core.random.JavaRandom;
import selnenor.vault.core.vault.modifier.spi.VaultModifier;
import selnenor.vault.init.ModConfigs;
import selnenor.vault.item.InfusedCatalystItem;

import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

/**
 * A catalyst or inscription of the crystal workbench. Its output names a "pool", rolled at the
 * crafter's level when crafted: a catalyst's modifiers from the vault modifier pool (keeping its
 * size), an inscription's room and time from the inscription pool.
 */
public class CrystalWorkbenchForgeRecipe extends VaultForgeRecipe {
    public CrystalWorkbenchForgeRecipe(ForgeRecipeType type, ResourceLocation id, ItemStack output, List<ItemStack> inputs) {
        super(type, id, output, inputs);
    }

    @Override
    public ItemStack createOutput(List<OverSizedItemStack> consumed, ServerPlayer crafter, int vaultLevel) {
        ItemStack output = this.getRawOutput();
        CompoundTag tag = output.m_41783_();
        if (tag == null || !tag.m_128425_("pool", 8)) {
            return output;
        }
        ResourceLocation pool = new ResourceLocation(tag.m_128461_("pool"));
        output.m_41749_("pool");
        if (this.getType() == ForgeRecipeType.INSCRIPTION) {
            ModConfigs.INSCRIPTION.generate(pool, vaultLevel, JavaRandom.ofNanoTime()).ifPresent(data -> data.write(output));
            return output;
        }
        List<VaultModifier<?>> modifiers = ModConfigs.VAULT_MODIFIER_POOLS.getRandom(pool, vaultLevel, JavaRandom.ofNanoTime());
        return InfusedCatalystItem.create(InfusedCatalystItem.getSize(output).orElse(CrystalWorkbenchPreview.DEFAULT_LIST_ITEM_SIZE),
                modifiers == null ? List.of() : modifiers.stream().map(VaultModifier::getId).toList());
    }
}
