// Stand-in for Forge 1.18.2: net.minecraftforge.common.loot.IGlobalLootModifier.
package net.minecraftforge.common.loot;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.loot.LootContext;

import javax.annotation.Nonnull;
import java.util.List;

public interface IGlobalLootModifier {
    @Nonnull
    List<ItemStack> apply(List<ItemStack> generatedLoot, LootContext context);
}
