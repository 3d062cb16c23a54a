/*
 * Steps the host player into a vault with RunKit, places a wooden vault chest one block in x from
 * the position m_142538_ gives, sets its loot table and a rare rarity, and opens it through the
 * game mode's item-on-block call with an empty hand. The player's StatCollector is then read
 * through the end screen's own helpers, so the row and the total the screen would show are what
 * get checked. The finally block calls m_6915_ on the player and leaves with RunKit.leave even
 * when an assertion fails.
 */
package selnenor.vault.core;

import selnenor.vault.TestHost;
import selnenor.vault.block.entity.VaultChestTileEntity;
import selnenor.vault.client.gui.screen.summary.VaultExitContainerScreenData;
import selnenor.vault.core.vault.Vault;
import selnenor.vault.core.vault.stat.StatCollector;
import selnenor.vault.core.world.storage.VirtualWorld;
import selnenor.vault.init.ModBlocks;
import selnenor.vault.core.vault.stat.VaultChestType;
import selnenor.vault.util.VaultRarity;
import selnenor.vault.world.data.ServerVaults;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** A vault chest the runner opens counts by its rarity, pays its experience and shows on the end screen. */
class LootedChestTest {

    @Test
    void aLootedWoodenChestCountsByItsRarity() {
        ServerPlayer player = TestHost.get().getPlayer();
        Vault vault = RunKit.stepIn();
        try {
            VirtualWorld world = ServerVaults.getWorld(vault).orElseThrow();
            BlockPos pos = player.m_142538_().m_142082_(1, 0, 0);
            world.m_7731_(pos, ModBlocks.WOODEN_CHEST.m_49966_(), 3);
            // The cast holds only while WOODEN_CHEST places a VaultChestTileEntity; any other tile
            // fails here with a ClassCastException.
            VaultChestTileEntity chest = (VaultChestTileEntity) world.m_7702_(pos);
            chest.setVaultLootTable(new ResourceLocation("the_vault", "chest/wooden"));
            chest.setRarity(VaultRarity.RARE);
            // The hand is emptied to match the empty stack passed to the use call below.
            player.m_21008_(InteractionHand.MAIN_HAND, ItemStack.f_41583_);
            player.f_8941_.m_7179_(player, world, ItemStack.f_41583_, InteractionHand.MAIN_HAND,
                    new BlockHitResult(Vec3.m_82512_(pos), Direction.UP, pos, false));

            StatCollector stats = vault.get(Vault.STATS).get(player.m_142081_());
            // Exactly one chest is expected in the wooden, rare cell, matching the type and rarity
            // set above.
            assertEquals(1, VaultExitContainerScreenData.getChestCount(stats, VaultChestType.WOODEN, VaultRarity.RARE), "the end screen's rare wooden row");
            assertTrue(VaultExitContainerScreenData.getTotalChestsXp(stats) > 0.0F, "the chest pays its experience");
        } finally {
            player.m_6915_();
            RunKit.leave(vault);
        }
    }
}
