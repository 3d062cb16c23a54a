/*
 * Drives one scenario end to end. An altar crystal set to level 60 goes into a crystal workbench,
 * an inscription and a stack of three catalysts are dropped into the workbench list, and the
 * result is taken. The crystal then lights a stone ring, the player enters the portal, and the
 * resulting vault is checked for its modifiers, its room unit and the inscription's room on the
 * grid. The finally block closes the player's menu, moves the player home, clears the frame, marks
 * the vault world for deletion and clears the kit, whichever step fails.
 */
package selnenor.vault.block;

import selnenor.vault.VaultMod;
import selnenor.vault.TestHost;
import selnenor.vault.block.entity.VaultPortalTileEntity;
import selnenor.vault.core.random.JavaRandom;
import selnenor.vault.core.util.RegionPos;
import selnenor.vault.core.world.generator.layout.VaultLayout;
import selnenor.vault.core.world.storage.VirtualWorld;
import selnenor.vault.world.data.ServerVaults;
import selnenor.vault.container.CrystalWorkbenchContainer;
import selnenor.vault.core.vault.Vault;
import selnenor.vault.core.vault.WorldManager;
import selnenor.vault.core.world.generator.GridGenerator;
import selnenor.vault.core.world.generator.layout.ArchitectVaultLayout;
import selnenor.vault.init.ModBlocks;
import selnenor.vault.init.ModConfigs;
import selnenor.vault.init.ModItems;
import selnenor.vault.item.InfusedCatalystItem;
import selnenor.vault.item.crystal.CrystalData;
import selnenor.vault.item.crystal.modifiers.CrystalModifiers;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/**
 * An inscription and three catalysts dropped on the workbench list of an altar crystal with a level
 * go on; the crystal holds 20, so the last catalyst and a half go past it and each adds a curse. The vault made from
 * the crystal, lighting a portal, carries the modifiers and time, and builds the inscription's room on its endless grid.
 */
class WorkbenchListTest {

    /**
     * This is the centre of the 5 by 5 frame. It is kept fixed so that finally clears the same 25
     * blocks the test set.
     */
    private static final BlockPos CENTRE = new BlockPos(660, 70, 660);

    @Test
    void listAppliesWithinCapacityCursesPastItAndTheVaultCarriesIt() {
        BlockTestKit kit = new BlockTestKit();
        ServerLevel home = kit.level();
        Vault vault = null;
        try {
            kit.use(kit.place(ModBlocks.CRYSTAL_WORKBENCH));
            CrystalWorkbenchContainer bench = (CrystalWorkbenchContainer) kit.player().f_36096_;
            // The altar's output for a vault rock is the starting crystal, and the level change
            // below is written back into this stack through CrystalData.
            ItemStack crystal = ModConfigs.VAULT_ALTAR.getOutput(new ItemStack(ModItems.VAULT_ROCK), kit.player().m_142081_()).orElseThrow().m_41777_();
            CrystalData level = CrystalData.read(crystal);
            // Level 60 matches the level passed to the inscription generator below.
            level.getProperties().setLevel(60);
            level.write(crystal);
            bench.getCrystalSlot().m_5852_(crystal);
            ItemStack inscription = new ItemStack(ModItems.INSCRIPTION);
            ModConfigs.INSCRIPTION.generate(VaultMod.id("omega"), 60, JavaRandom.ofNanoTime()).orElseThrow().write(inscription);
            ItemStack catalysts = InfusedCatalystItem.create(10, List.of(VaultMod.id("wooden_cascade")));
            catalysts.m_41764_(3);
            // Each row becomes the carried stack and is then dropped into the list, inscription
            // first and then the three catalysts.
            for (ItemStack row : List.of(inscription, catalysts)) {
                bench.m_142503_(row);
                bench.dropCarriedIntoList();
            }
            bench.m_38946_();

            bench.m_150399_(CrystalWorkbenchContainer.MODIFY_RESULT_SLOT_INDEX, 0, ClickType.PICKUP, kit.player());
            CrystalData out = CrystalData.read(bench.m_142621_());
            // The modifier is found by id. A size of 3 means all three catalysts added it,
            // including those counted past capacity; the curse count below tells those apart.
            assertEquals(3, out.getModifiers().getList().stream().filter(s -> s.getModifierId().equals(VaultMod.id("wooden_cascade"))).findFirst().orElseThrow().getSize());
            assertEquals(2, out.getModifiers().getCurseCount(), "19 left takes one catalyst of 10, the next two go past");
            // Every list row must be empty after the take, so taking the result uses up the whole
            // list.
            assertTrue(bench.getListRows().stream().allMatch(ItemStack::m_41619_));

            // The crystal lights a floor frame and the runner steps in.
            ItemStack made = bench.m_142621_().m_41777_();
            // The carried stack is emptied because the copy held in made is the one used from here
            // on.
            bench.m_142503_(ItemStack.f_41583_);
            // This builds a 5 by 5 square around CENTRE. Cells with dx or dz at ±2 become polished
            // vault stone and the inner 3 by 3 becomes air, so (2,0) and (-2,1) are frame while
            // (1,1) is air.
            for (int dx = -2; dx <= 2; dx++) {
                for (int dz = -2; dz <= 2; dz++) {
                    boolean ring = Math.abs(dx) == 2 || Math.abs(dz) == 2;
                    home.m_7731_(CENTRE.m_142082_(dx, 0, dz), ring ? ModBlocks.POLISHED_VAULT_STONE.m_49966_() : Blocks.f_50016_.m_49966_(), 3);
                }
            }
            kit.player().m_21008_(InteractionHand.MAIN_HAND, made);
            // The use targets the frame block at x offset -2 on its UP face, with the hit point
            // half a block above that block's centre.
            BlockPos frame = CENTRE.m_142082_(-2, 0, 0);
            assertTrue(kit.player().f_8941_.m_7179_(kit.player(), home, made, InteractionHand.MAIN_HAND,
                    new BlockHitResult(Vec3.m_82512_(frame).m_82520_(0, 0.5, 0), Direction.UP, frame, false)).m_19077_());
            for (int i = 0; i < 101; i++) {
                TestHost.get().tick(); // the portal's entry cooldown
            }
            BlockState portal = home.m_8055_(CENTRE);
            // The block now at CENTRE is the lit portal. Its block handler is called with the
            // player directly rather than waiting for the player to walk in.
            portal.m_60734_().m_7892_(portal, home, CENTRE, kit.player());
            // The vault is found through the id stored on the portal's block entity. It is
            // assigned here so that finally can delete its world if a later assertion fails.
            vault = ServerVaults.get(((VaultPortalTileEntity) home.m_7702_(CENTRE)).getVaultId()).orElseThrow();
            VirtualWorld world = ServerVaults.getWorld(vault).orElseThrow();
            assertSame(world, kit.player().m_183503_());

            // Modifier ids are collected so that a failure message prints the whole list.
            List<ResourceLocation> modifiers = vault.get(Vault.MODIFIERS).getModifiers().stream().map(m -> m.getId()).toList();
            assertTrue(modifiers.containsAll(List.of(VaultMod.id("wooden_cascade"), CrystalModifiers.CURSE, CrystalModifiers.EXTENDED)), modifiers.toString());
            // The inscription's room is the first room ahead of the start; the endless grid goes on past it.
            GridGenerator grid = (GridGenerator) vault.get(Vault.WORLD).get(WorldManager.GENERATOR);
            ArchitectVaultLayout layout = (ArchitectVaultLayout) grid.get(GridGenerator.LAYOUT);
            Direction facing = vault.get(Vault.WORLD).get(WorldManager.FACING);
            int unit = layout.getRoomUnit();
            RegionPos room = RegionPos.of(facing.m_122429_() * unit, facing.m_122431_() * unit, grid.get(GridGenerator.CELL_X), grid.get(GridGenerator.CELL_Z));
            assertEquals(2, unit, "the crystal's tunnel span carries over");
            assertEquals(VaultLayout.PieceType.ROOM, layout.getType(vault, room.add(facing, unit)));
            assertEquals(VaultMod.id("vault/rooms/omega"), layout.getTemplatePool(VaultLayout.PieceType.ROOM, vault, room, JavaRandom.ofNanoTime()).getKey().getId());
            // This aims at the middle of the room's region, 22 blocks above its base, where the
            // floor is expected once the room is built.
            BlockPos floor = room.toBlockPos().m_142082_(room.getSizeX() / 2, 22, room.getSizeZ() / 2);
            kit.player().m_6021_(floor.m_123341_() + 0.5, floor.m_123342_() + 1, floor.m_123343_() + 0.5);
            // The test ticks up to 400 times and stops as soon as the floor block is no longer
            // air. The player is moved beside it first.
            for (int i = 0; i < 400 && world.m_8055_(floor).m_60795_(); i++) {
                TestHost.get().tick();
            }
            assertFalse(world.m_8055_(floor).m_60795_(), "the inscription's room is built");
        } finally {
            kit.player().m_6915_();
            // The player returns to the home level before the vault's world is marked for
            // deletion.
            kit.player().m_8999_(home, 0.5, 70, 0.5, 0, 0);
            for (int dx = -2; dx <= 2; dx++) {
                for (int dz = -2; dz <= 2; dz++) {
                    home.m_7731_(CENTRE.m_142082_(dx, 0, dz), Blocks.f_50016_.m_49966_(), 3);
                }
            }
            // vault stays null when the test fails before the portal is read, and in that case
            // there is no world to delete.
            if (vault != null) {
                ServerVaults.getWorld(vault).ifPresent(VirtualWorld::markForDeletion);
            }
            kit.clear();
        }
    }
}
