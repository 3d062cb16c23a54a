/*
 * Builds a plain classic vault for the host player, registers the player as a runner, and scans
 * one floor layer for an alexandrite ore that sits fully inside a room. Then it mines that ore in
 * survival, ticks the host, and checks that a single drop rests in or beside the pit. Finally the
 * player stands on the drop and must pick it up. The finally block empties the player's hand and
 * inventory, kicks the player from the vault by command, returns the player to the starting
 * position, and marks the vault world for deletion before one end-of-tick pass of the vault
 * registry.
 */
package selnenor.vault.core;

import selnenor.vault.TestHost;
import selnenor.vault.VaultMod;
import selnenor.vault.core.vault.Vault;
import selnenor.vault.core.vault.VaultFactory;
import selnenor.vault.core.vault.player.Runner;
import selnenor.vault.core.world.storage.VirtualWorld;
import selnenor.vault.init.ModBlocks;
import selnenor.vault.item.crystal.CrystalData;
import selnenor.vault.item.crystal.layout.ClassicInfiniteCrystalLayout;
import selnenor.vault.item.crystal.theme.ValueCrystalTheme;
import selnenor.vault.world.data.ServerVaults;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** A vault ore mined from a room's floor stays in or by the pit it leaves, where the player picks it up. */
class FloorOreDropTest {

    @Test
    void aMinedFloorOreLandsInItsPitAndIsPickedUp() {
        ServerPlayer player = TestHost.get().getPlayer();
        Vec3 at = player.m_20182_();
        CrystalData crystal = CrystalData.empty().setLayout(new ClassicInfiniteCrystalLayout(1))
                .setTheme(new ValueCrystalTheme(VaultMod.id("classic_vault_plain")));
        Vault vault = VaultFactory.create(Version.latest(), crystal, player);
        ServerVaults.add(vault);
        VirtualWorld world = ServerVaults.getWorld(vault).orElseThrow();
        try {
            vault.get(Vault.LISTENERS).add(world, vault, new Runner().set(Runner.ID, player.m_142081_()));
            BlockPos ore = null;
            // The scan covers x and z from -47 to 93 on the single layer y = 22, which is the
            // floor height the test expects.
            for (BlockPos pos : BlockPos.m_121940_(new BlockPos(-47, 22, -47), new BlockPos(93, 22, 93))) {
                // The `ore == null` test short-circuits, so only the first matching tile is kept
                // and later matches leave it unchanged.
                ore = ore == null && world.m_8055_(pos).m_60713_(ModBlocks.ALEXANDRITE_ORE) && inside(world, pos) ? pos.m_7949_() : ore;
            }
            assertNotNull(ore, "a floor tile inside a room became an ore");
            // The player is put on the floor three blocks east of the ore, at the block centre (x
            // + 3.5, z + 0.5) and one layer above the floor. This is the spot that inside()
            // requires to be solid.
            player.m_8999_(world, ore.m_123341_() + 3.5, 23, ore.m_123343_() + 0.5, 0, 0);
            player.m_143403_(GameType.SURVIVAL);
            player.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(Items.f_42385_));
            // Mining is done in survival with the held item, so a drop is produced, and the call
            // must report success.
            assertTrue(player.f_8941_.m_9280_(ore));
            // Thirty ticks let the drop fall into the pit and come to rest before it is searched
            // for.
            tick(30);
            // The search box is the ore's block grown by 2 on each side, so a drop that rolled off
            // the room would not be counted.
            List<ItemEntity> drops = world.m_45976_(ItemEntity.class, new AABB(ore).m_82400_(2));
            assertEquals(1, drops.size(), "the ore's drop stays by its pit");
            ItemEntity drop = drops.get(0);
            // The drop must be on the ground and not below the ore's own y, which means on the
            // pit's base or on the floor around it.
            assertTrue(drop.m_20096_() && drop.m_20186_() >= ore.m_123342_(), "the drop lies on the pit's base or the floor: " + drop.m_20182_());
            player.m_6021_(drop.m_20185_(), drop.m_20186_(), drop.m_20189_());
            // Two ticks after the teleport give the pickup a chance to run.
            tick(2);
            assertTrue(player.m_150109_().m_36063_(new ItemStack(ModBlocks.ALEXANDRITE_ORE)), "the player picks the ore up");
        } finally {
            player.m_21008_(InteractionHand.MAIN_HAND, ItemStack.f_41583_);
            player.m_150109_().m_6211_();
            TestHost.run("/the_vault vault kick");
            player.m_8999_(TestHost.get().getServer().m_129783_(), at.f_82479_, at.f_82480_, at.f_82481_, 0, 0);
            world.markForDeletion();
            ServerVaults.onServerTick(new TickEvent.ServerTickEvent(TickEvent.Phase.END));
        }
    }

    /**
     * An ore at a floor's open edge leaves a pit open on that side, from which its drop may fall
     * off the room; the player waits on the floor three blocks east of the ore.
     */
    private static boolean inside(VirtualWorld world, BlockPos pos) {
        // Any open horizontal neighbour rejects the tile, because a pit open on that side could
        // let the drop leave the room.
        for (Direction side : Direction.Plane.HORIZONTAL) {
            if (world.m_8055_(pos.m_142300_(side)).m_60795_()) {
                return false;
            }
        }
        // The block three blocks east is where the player will stand, so it must not be open.
        return !world.m_8055_(pos.m_5484_(Direction.EAST, 3)).m_60795_();
    }

    private static void tick(int ticks) {
        for (int i = 0; i < ticks; i++) {
            TestHost.get().tick();
        }
    }
}
