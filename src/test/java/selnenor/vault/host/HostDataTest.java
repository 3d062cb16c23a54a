/*
 * Checks, on the shared host's server, behaviour the mod takes from its data: a player's attack
 * records the swing's charge, the trail dye recipe works in a crafting table's grid and in the
 * player's own 2x2 grid, and the royale crate hands out its loot in the order its item tags set.
 * Every test reaches the same host player and overworld through TestHost.get(). Each one therefore
 * undoes what it changes in a finally block, by removing spawned entities, closing menus, emptying
 * slots and resetting flags, before the next test runs on that player.
 */
package selnenor.vault.host;

import selnenor.vault.TestHost;
import selnenor.vault.block.BlockTestKit;
import selnenor.vault.block.entity.RoyaleCrateBlockEntity;
import selnenor.vault.container.oversized.OverSizedItemStack;
import selnenor.vault.init.ModBlocks;
import selnenor.vault.init.ModDecorativeBlocks;
import selnenor.vault.init.ModItems;
import selnenor.vault.item.CompanionParticleTrailItem;
import selnenor.vault.util.damage.AttackScaleHelper;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.inventory.CraftingMenu;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.AABB;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** The host's part: a player's attack, recipes and item tags read from the mod's data. */
class HostDataTest {

    /**
     * Returns the one player held by the host, so anything a test leaves on him carries into later
     * tests.
     */
    private static ServerPlayer player() {
        return TestHost.get().getPlayer();
    }

    private static ServerLevel level() {
        return TestHost.get().getServer().m_129783_();
    }

    // The player's attack hurts the target, after Forge's attack event has told the mod the swing's charge.
    @Test
    void playerAttackHurtsTheTarget() {
        Zombie zombie = EntityType.f_20501_.m_20615_(level());
        // The zombie stands one block east of the player at the same height, close enough for the
        // attack below to land.
        zombie.m_6027_(player().m_20185_() + 1, player().m_20186_(), player().m_20189_());
        level().m_7967_(zombie);
        try {
            // The charge is read before the attack so that it is the value in force during the
            // swing the mod records.
            float charge = player().m_36403_(0.5F);
            player().m_5706_(zombie);
            assertTrue(zombie.m_21223_() < zombie.m_21233_());
            // The value recorded by the mod for this swing must equal the charge exactly, as a
            // float compared with no tolerance.
            assertEquals(charge, AttackScaleHelper.getLastAttackScale(player()));
        } finally {
            // Removed in finally so a failed assertion does not leave a zombie in the shared
            // level.
            zombie.m_146870_();
        }
    }

    // The trail dye recipe, found through its recipe file, dyes a trail in a crafting table's grid.
    @Test
    void trailIsDyedInACraftingGrid() {
        ServerPlayer player = player();
        BlockPos pos = player.m_142538_();
        // Opening through the player makes f_36096_ the crafting menu; its access is bound to the
        // player's own position, so no crafting table has to be placed there.
        player.m_5893_(new SimpleMenuProvider((id, inventory, p) -> new CraftingMenu(id, inventory, ContainerLevelAccess.m_39289_(level(), pos)), new TextComponent("Crafting")));
        CraftingMenu grid = assertInstanceOf(CraftingMenu.class, player.f_36096_);
        try {
            // Slots 1 and 2 are the first two grid cells, and slot 0 is the result slot clicked
            // below.
            grid.m_38853_(1).m_5852_(CompanionParticleTrailItem.create(0xFF0000));
            grid.m_38853_(2).m_5852_(new ItemStack(Items.f_42492_));
            // A pickup click on result slot 0 puts the crafted trail on the cursor and should use
            // up one of each input.
            grid.m_150399_(0, 0, ClickType.PICKUP, player);
            ItemStack dyed = grid.m_142621_();
            assertTrue(dyed.m_150930_(ModItems.COMPANION_PARTICLE_TRAIL));
            // The colour only has to differ from the starting red 0xFF0000, which shows the dye
            // changed it; the mixed value is not pinned.
            assertNotEquals(0xFF0000, CompanionParticleTrailItem.getColour(dyed));
            assertTrue(grid.m_38853_(1).m_7993_().m_41619_() && grid.m_38853_(2).m_7993_().m_41619_());
            // Clears the cursor so that closing the menu in finally has no carried stack to hand
            // back to the player.
            grid.m_142503_(ItemStack.f_41583_);
        } finally {
            player.m_6915_();
        }
    }

    // The same recipe dyes a trail in the player's own 2x2 grid.
    @Test
    void trailIsDyedInThePlayersOwnGrid() {
        ServerPlayer player = player();
        // f_36095_ is the player's own inventory menu, which needs no opening or closing, so
        // finally empties its slots instead.
        InventoryMenu grid = player.f_36095_;
        try {
            grid.m_38853_(1).m_5852_(CompanionParticleTrailItem.create(0xFF0000));
            grid.m_38853_(2).m_5852_(new ItemStack(Items.f_42492_));
            grid.m_150399_(0, 0, ClickType.PICKUP, player);
            ItemStack dyed = grid.m_142621_();
            assertTrue(dyed.m_150930_(ModItems.COMPANION_PARTICLE_TRAIL));
            assertNotEquals(0xFF0000, CompanionParticleTrailItem.getColour(dyed));
        } finally {
            // The cursor and both input cells are cleared even when an assertion fails midway,
            // keeping the shared grid empty for later tests.
            grid.m_142503_(ItemStack.f_41583_);
            grid.m_38853_(1).m_5852_(ItemStack.f_41583_);
            grid.m_38853_(2).m_5852_(ItemStack.f_41583_);
        }
    }

    // The royale crate opens its categories by the mod's item tags: decor first, then other loot, gems, gear.
    @Test
    void royaleCrateSortsByItemTags() {
        BlockTestKit kit = new BlockTestKit();
        try {
            BlockPos pos = kit.place(ModBlocks.ROYALE_CRATE_BLOCK);
            RoyaleCrateBlockEntity crate = (RoyaleCrateBlockEntity) kit.tile(pos);
            // The items go in as sword, gem, vanilla item, decorative block, an order that differs
            // from the expected one, so the test shows the crate sorts rather than returning
            // insertion order.
            for (Item item : List.of(ModItems.SWORD, ModItems.ECHO_GEM, Items.f_41839_, ModDecorativeBlocks.ECHO_GEM_BLOCK.m_5456_())) {
                crate.getItems().add(OverSizedItemStack.of(new ItemStack(item)));
            }
            // The kit's player is put into the crouching state for every crate use below, and
            // finally switches it back off.
            kit.player().m_20260_(true);
            // Four uses for four items: each use should drop exactly one, in the order decorative
            // block, vanilla item, gem, sword.
            for (Item expected : List.of(ModDecorativeBlocks.ECHO_GEM_BLOCK.m_5456_(), Items.f_41839_, ModItems.ECHO_GEM, ModItems.SWORD)) {
                kit.use(pos);
                // Item entities within 2 blocks of the crate; because each round's drops are
                // removed at the end of the loop, this list holds only the current use's drop.
                List<ItemEntity> drops = level().m_6443_(ItemEntity.class, new AABB(pos).m_82400_(2.0), entity -> true);
                // Comparing the whole list against a one-element list also fails if a use dropped
                // nothing or more than one item.
                assertEquals(List.of(expected), drops.stream().map(entity -> entity.m_32055_().m_41720_()).toList());
                drops.forEach(ItemEntity::m_146870_);
            }
        } finally {
            kit.player().m_20260_(false);
            // Removes what the kit placed, after the crouch flag is reset.
            kit.clear();
        }
    }
}
