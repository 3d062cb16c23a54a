package selnenor.vault.objectivepieces;

import selnenor.vault.TestHost;
import selnenor.vault.VaultMod;
import selnenor.vault.core.Version;
import selnenor.vault.core.util.RegionPos;
import selnenor.vault.core.vault.Vault;
import selnenor.vault.core.vault.VaultFactory;
import selnenor.vault.core.vault.WorldManager;
import selnenor.vault.core.world.generator.GridGenerator;
import selnenor.vault.core.world.storage.VirtualWorld;
import selnenor.vault.init.ModBlocks;
import selnenor.vault.item.crystal.CrystalData;
import selnenor.vault.item.crystal.layout.ClassicInfiniteCrystalLayout;
import selnenor.vault.item.crystal.objective.ScavengerBingoCrystalObjective;
import selnenor.vault.item.crystal.theme.ValueCrystalTheme;
import selnenor.vault.world.data.ServerVaults;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraftforge.event.TickEvent;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * A vault opened from a crystal places its objective's piece in its rooms: the grid gateway of a
 * scavenger bingo crystal whose objective probability is 1 stands in the middle of every room
 * (the layout alone would give only some rooms a piece).
 */
class ObjectivePieceTest {

    @Test
    void everyRoomOfAGatewayVaultHoldsTheGridGateway() {
        ScavengerBingoCrystalObjective objective = new ScavengerBingoCrystalObjective();
        CompoundTag nbt = new CompoundTag();
        nbt.m_128350_("objective_probability", 1.0F);
        objective.readNbt(nbt);
        CrystalData crystal = CrystalData.empty().setObjective(objective)
                .setLayout(new ClassicInfiniteCrystalLayout(1)).setTheme(new ValueCrystalTheme(VaultMod.id("classic_vault_plain")));
        Vault vault = VaultFactory.create(Version.latest(), crystal, TestHost.get().getPlayer());
        ServerVaults.add(vault);
        VirtualWorld world = ServerVaults.getWorld(vault).orElseThrow();

        try {
            GridGenerator generator = (GridGenerator) vault.get(Vault.WORLD).get(WorldManager.GENERATOR);
            // Rooms lie every second 47-block cell (tunnel span 1); the start at the origin has no piece.
            for (int[] cell : new int[][] {{2, 0}, {-2, 0}, {0, 2}, {0, -2}, {2, 2}, {2, -2}, {-2, 2}, {-2, -2}}) {
                RegionPos room = RegionPos.of(cell[0], cell[1], 47, 47);
                generator.generate(vault, world, room);
                BlockPos middle = room.toBlockPos().m_142082_(23, 23, 23);
                assertTrue(world.m_8055_(middle).m_60713_(ModBlocks.GRID_GATEWAY), "grid gateway at " + middle);
            }
        } finally {
            world.markForDeletion();
            ServerVaults.onServerTick(new TickEvent.ServerTickEvent(TickEvent.Phase.END));
        }
    }
}
