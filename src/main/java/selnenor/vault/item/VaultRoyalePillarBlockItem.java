/*
 * A block item for the vault royale pillar that uses the shared VaultRoyalePillarISTER.INSTANCE as
 * its client render properties and otherwise acts as a plain BlockItem.
 */
package selnenor.vault.item;

import selnenor.vault.client.render.VaultRoyalePillarISTER;

import java.util.function.Consumer;

import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraftforge.client.IItemRenderProperties;

public class VaultRoyalePillarBlockItem extends BlockItem {
   public VaultRoyalePillarBlockItem(Block block, Item.Properties properties) {
      super(block, properties);
   }

   @Override
   public void initializeClient(Consumer<IItemRenderProperties> consumer) {
      consumer.accept(VaultRoyalePillarISTER.INSTANCE);
   }
}
