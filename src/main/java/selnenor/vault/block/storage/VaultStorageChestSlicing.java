/*
 * Turns breaking a storage chest into taking one stack out of it. On the server, a break that
 * fails the m_6144_ check asks the chest for a slice, cancels the break and pops the stack above
 * the block. Breaks that pass that check go through unless the chest reports it is too full.
 */
package selnenor.vault.block.storage;

import selnenor.vault.block.entity.VaultStorageChestTileEntity;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.TranslatableComponent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraftforge.event.world.BlockEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(bus = Mod.EventBusSubscriber.Bus.FORGE)
public class VaultStorageChestSlicing {

    @SubscribeEvent
    public static void onStorageChestHit(BlockEvent.BreakEvent event) {
        if (!(event.getWorld() instanceof ServerLevel level)) {
            return;
        }
        // Only storage chest block entities are handled; breaks of any other block are left alone.
        if (!(level.m_7702_(event.getPos()) instanceof VaultStorageChestTileEntity chest)) {
            return;
        }
        Player player = event.getPlayer();
        BlockPos pos = event.getPos();

        if (player.m_6144_()) {
            // Sneaking breaks the chest, unless it is too full, in which case a warning is shown instead
            if (chest.isTooFullToBreak()) {
                event.setCanceled(true);
                player.m_5661_(new TranslatableComponent("message.the_vault.storage_chest.too_full_to_break")
                        .m_130940_(ChatFormatting.RED), true);
            }
            return;
        }
        ItemStack slicedStack = chest.sliceOneStackFor(player);
        // When the sliced stack satisfies m_41619_, the event stays uncanceled and the break
        // proceeds.
        if (slicedStack.m_41619_()) {
            return;
        }

        event.setCanceled(true);

        // Spawns at the block's horizontal centre, one block up; for example, pos 10,64,-3 gives
        // 10.5,65.0,-2.5.
        ItemEntity poppedStack = new ItemEntity(level, pos.m_123341_() + 0.5, pos.m_123342_() + 1.0, pos.m_123343_() + 0.5, slicedStack);
        poppedStack.m_32060_();
        level.m_7967_(poppedStack);

        // Play particles and sound
        level.m_5898_(player, 2001, pos, Block.m_49956_(event.getState()));
    }
}
