/*
 * Checks that the trinket forge refuses to make a trinket whose effect the player has not
 * discovered, and makes it once identifying trinkets has recorded that effect. The player's
 * discovered set is emptied and synced. Alloy is stocked, and a forge click for bounce must leave
 * all 8 alloy. Trinkets are then identified until bounce is in the set, and the same click must
 * now use all the alloy. The finally block puts the saved set back and tears down the joined
 * client and the placed blocks, so later tests see the discoveries they had before.
 */
package selnenor.vault.block;

import selnenor.vault.VaultMod;
import selnenor.vault.client.gui.screen.block.forge.VaultForgeScreen;
import selnenor.vault.container.VaultForgeContainer;
import selnenor.vault.gear.data.AttributeGearData;
import selnenor.vault.init.ModBlocks;
import selnenor.vault.init.ModGearAttributes;
import selnenor.vault.init.ModItems;
import selnenor.vault.world.data.DiscoveredTrinketsData;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Identifying a trinket records its effect as discovered, and the forge makes a trinket only once
 * its effect is discovered.
 */
class TrinketDiscoveryForgeTest {

    /**
     * Uses the block to bring up the forge screen and forces the container's stock count at once,
     * so that the click works on the alloy just placed. Then it hands the client's current screen
     * to Kit.open for clicking.
     */
    private static VaultForgeScreen openForge(BlockTestKit kit, BlockPos pos) {
        kit.player().m_6915_();
        kit.use(pos);
        ((VaultForgeContainer) kit.player().f_36096_).refreshStockNow(kit.player()); // the server's stock count
        return Kit.open((VaultForgeScreen) Minecraft.m_91087_().f_91080_);
    }

    @Test
    void identifyingDiscoversAndOnlyDiscoveredTrinketsAreForged() {
        Kit.setup();
        BlockTestKit kit = new BlockTestKit();
        DiscoveredTrinketsData data = DiscoveredTrinketsData.get(kit.level());
        Set<ResourceLocation> known = data.getDiscoveredTrinkets(kit.player().m_142081_());
        // A copy, because known is the live set that the test empties and that identification
        // fills; the finally block restores it from this copy.
        Set<ResourceLocation> before = new HashSet<>(known);
        ResourceLocation bounce = VaultMod.id("bounce");
        try {
            known.clear();
            var local = Kit.join();
            // Sends the emptied set to the player so both sides agree that nothing is discovered
            // before the first click.
            data.syncTo(kit.player());
            // Puts 8 alloy in slot 9 of both the host player's inventory and the inventory of the
            // player that Kit.join returned, so either side of the forge counts the same stock.
            for (var inventory : java.util.List.of(kit.player().m_150109_(), local.m_150109_())) {
                inventory.m_6836_(9, new ItemStack(ModItems.VAULT_ALLOY, 8));
            }
            BlockPos pos = kit.place(ModBlocks.TRINKET_FORGE);
            Kit.click(openForge(kit, pos), "forge:trinket:" + bounce);
            assertEquals(8, kit.count(ModItems.VAULT_ALLOY), "an undiscovered trinket was forged");

            // Each identification records whatever effect it rolled, and every rolled effect must
            // show up in known. Up to 500 tries are made for bounce; if none rolls it, the second
            // click forges nothing and the check at the end fails.
            for (int tries = 0; tries < 500 && !known.contains(bounce); tries++) {
                kit.hold(new ItemStack(ModItems.TRINKET));
                kit.held().m_41682_(kit.level(), kit.player(), InteractionHand.MAIN_HAND); // identifies it
                ResourceLocation effect = AttributeGearData.read(kit.held()).getFirstValue(ModGearAttributes.TRINKET_EFFECT).orElseThrow().getRegistryName();
                assertTrue(known.contains(effect), effect + " not discovered");
            }
            // Empties the main hand of the last identified trinket before the second click.
            kit.hold(ItemStack.f_41583_);
            Kit.click(openForge(kit, pos), "forge:trinket:" + bounce);
            // All 8 alloy gone means the second click forged, and the result slot must hold a
            // trinket.
            assertEquals(0, kit.count(ModItems.VAULT_ALLOY), "a discovered trinket was not forged");
            assertSame(ModItems.TRINKET, ((VaultForgeContainer) kit.player().f_36096_).getResultSlot().m_7993_().m_41720_());
        } finally {
            // Restores the exact set seen before the test, whether or not the test passed.
            known.clear();
            known.addAll(before);
            kit.player().m_6915_();
            Kit.leave();
            kit.clear();
        }
    }
}
