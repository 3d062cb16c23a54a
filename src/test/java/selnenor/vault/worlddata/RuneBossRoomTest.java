/*
 * Builds a vault with a rune boss objective read from an empty tag, and generates the room two
 * cells past the start along the vault's facing with its GridGenerator. The test expects a rune
 * pillar at the centre of that room. It then runs the room-closing animation around the pillar for
 * 30 ticks in the BOSS_1 style, and checks that a gate block stands 22 blocks out at height 2 with
 * nothing above it. The vault world is always marked for deletion and cleared with a ServerVaults
 * tick.
 */
package selnenor.vault.worlddata;

import selnenor.vault.TestHost;
import selnenor.vault.VaultMod;
import selnenor.vault.core.Version;
import selnenor.vault.core.vault.Vault;
import selnenor.vault.core.vault.VaultFactory;
import selnenor.vault.core.vault.WorldManager;
import selnenor.vault.core.vault.objective.rune.RuneBossAnimation;
import selnenor.vault.core.vault.objective.rune.RuneBossFight;
import selnenor.vault.core.util.RegionPos;
import selnenor.vault.core.world.generator.GridGenerator;
import selnenor.vault.core.world.storage.VirtualWorld;
import selnenor.vault.init.ModBlocks;
import selnenor.vault.item.crystal.CrystalData;
import selnenor.vault.item.crystal.layout.ClassicInfiniteCrystalLayout;
import selnenor.vault.item.crystal.objective.VaultRuneBossCrystalObjective;
import selnenor.vault.item.crystal.theme.ValueCrystalTheme;
import selnenor.vault.world.data.ServerVaults;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraftforge.event.TickEvent;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * A rune boss vault builds its first room from the boss room pool (vault/rooms/special/boss) and
 * closes that room with the boss gate frames (vault/animations/boss1/gate*).
 */
class RuneBossRoomTest {

    @Test
    void theRoomAfterTheStartIsTheBossRoomWithItsPillarAndItsGatesClose() {
        // A crystal's objective as it is read from the item (its rune roll defaults to 3 to 5).
        VaultRuneBossCrystalObjective objective = new VaultRuneBossCrystalObjective();
        // Reading an empty tag sets the objective's fields as an item without data would have
        // them.
        objective.readNbt(new CompoundTag());
        CrystalData crystal = CrystalData.empty().setObjective(objective)
                .setLayout(new ClassicInfiniteCrystalLayout(1)).setTheme(new ValueCrystalTheme(VaultMod.id("classic_vault_plain")));
        Vault vault = VaultFactory.create(Version.latest(), crystal, TestHost.get().getPlayer());
        ServerVaults.add(vault);
        VirtualWorld world = ServerVaults.getWorld(vault).orElseThrow();

        try {
            // One tunnel span past the start, so two 47-block cells along the facing.
            Direction facing = vault.get(Vault.WORLD).get(WorldManager.FACING);
            RegionPos room = RegionPos.of(facing.m_122429_() * 2, facing.m_122431_() * 2, 47, 47);
            ((GridGenerator) vault.get(Vault.WORLD).get(WorldManager.GENERATOR)).generate(vault, world, room);
            // 23 blocks in on each axis is the middle of a 47-block cell, whose blocks run from 0
            // to 46.
            BlockPos pillar = room.toBlockPos().m_142082_(23, 23, 23);
            assertTrue(world.m_8055_(pillar).m_60713_(ModBlocks.RUNE_PILLAR), "pillar at " + pillar);

            RuneBossAnimation gates = new RuneBossAnimation();
            // The animation is put into the CLOSE_ROOM state before any tick, so the ticks below
            // run that state.
            gates.onStart(RuneBossAnimation.State.CLOSE_ROOM);
            for (int i = 0; i < 30; i++) {
                gates.onTick(world, pillar, RuneBossFight.RoomStyle.BOSS_1, vault);
            }
            // The gate must fill height 2 but stop below height 3, so the frames place blocks only
            // up to that height at this spot.
            assertFalse(world.m_46859_(pillar.m_142082_(22, 2, 0)), "closed gate");
            assertTrue(world.m_46859_(pillar.m_142082_(22, 3, 0)), "nothing above the gate");
        } finally {
            world.markForDeletion();
            ServerVaults.onServerTick(new TickEvent.ServerTickEvent(TickEvent.Phase.END));
        }
    }
}
