/*
 * Plays one plain-theme elixir vault through several room features. The host player joins as a
 * runner at the start room, six rooms along the x axis are generated at once, and their floor
 * layer at y 22 is scanned into lists of generated ores, pandora boxes and pylons. The test breaks
 * the first box and expects one more zombie, uses the first pylon and expects 1.5 times the
 * earlier movement speed after a tick, then breaks every listed ore and expects the elixir bar to
 * be full. finally removes the runner, returns the player and marks the vault world for deletion.
 */
package selnenor.vault.config;

import selnenor.vault.TestHost;
import selnenor.vault.VaultMod;
import selnenor.vault.block.VaultOreBlock;
import selnenor.vault.core.Version;
import selnenor.vault.core.util.RegionPos;
import selnenor.vault.core.vault.Vault;
import selnenor.vault.core.vault.VaultFactory;
import selnenor.vault.core.vault.WorldManager;
import selnenor.vault.core.vault.objective.ElixirObjective;
import selnenor.vault.core.vault.player.Runner;
import selnenor.vault.core.world.generator.GridGenerator;
import selnenor.vault.core.world.storage.VirtualWorld;
import selnenor.vault.init.ModBlocks;
import selnenor.vault.item.crystal.CrystalData;
import selnenor.vault.item.crystal.layout.ClassicInfiniteCrystalLayout;
import selnenor.vault.item.crystal.objective.ElixirCrystalObjective;
import selnenor.vault.item.crystal.theme.ValueCrystalTheme;
import selnenor.vault.world.data.ServerVaults;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.entity.EntityTypeTest;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The plain palette's rooms hold pandora boxes, pylons and vault ores: a box breaks into its mobs, a pylon
 * buffs its user, and the ores of a few rooms fill an elixir vault's bar.
 */
class VaultRoomsTest {

    @Test
    void anElixirVaultsRoomsHoldABoxAPylonAndOresThatFillTheBar() {
        ServerPlayer player = TestHost.get().getPlayer();
        ServerLevel home = player.m_183503_();
        Vec3 at = player.m_20182_();
        CrystalData crystal = CrystalData.empty().setLayout(new ClassicInfiniteCrystalLayout(1))
                .setTheme(new ValueCrystalTheme(VaultMod.id("classic_vault_plain"))).setObjective(new ElixirCrystalObjective());
        Vault vault = VaultFactory.create(Version.latest(), crystal, player);
        ServerVaults.add(vault);
        VirtualWorld world = ServerVaults.getWorld(vault).orElseThrow();
        Runner runner = new Runner();
        runner.set(Runner.ID, player.m_142081_());
        try {
            vault.get(Vault.LISTENERS).add(world, vault, runner);
            // Puts the player over the middle of the 47-wide start cell, one block above the floor
            // layer scanned at y 22.
            player.m_8999_(world, 23.5, 23, 23.5, 0, 0);
            vault.tickServer(world);
            // Six rooms in a row, the start room first (rooms are every other region on the grid).
            GridGenerator grid = (GridGenerator) vault.get(Vault.WORLD).get(WorldManager.GENERATOR);
            List<BlockPos> ores = new ArrayList<>();
            List<BlockPos> boxes = new ArrayList<>();
            List<BlockPos> pylons = new ArrayList<>();
            for (int room = 0; room < 6; room++) {
                // Region x is 0, 2, 4 and so on, since rooms sit on every other region;
                // generateNow builds the room at once so its blocks can be read below.
                grid.generateNow(vault, world, RegionPos.of(2 * room, 0, 47, 47));
                // Regions are 47 wide, so region 2*room starts at 94*room; for room 1 the scan
                // covers x 94 to 140.
                for (int x = 94 * room; x < 94 * room + 47; x++) {
                    for (int z = 0; z < 47; z++) {
                        BlockPos pos = new BlockPos(x, 22, z);
                        BlockState state = world.m_8055_(pos);
                        // Only ore blocks with GENERATED set are collected, and these are the ores
                        // broken later to fill the bar.
                        if (state.m_60734_() instanceof VaultOreBlock && state.m_61143_(VaultOreBlock.GENERATED)) {
                            ores.add(pos);
                        } else if (state.m_60713_(ModBlocks.PANDORA_BOX)) {
                            boxes.add(pos);
                        } else if (state.m_60713_(ModBlocks.PYLON)) {
                            pylons.add(pos);
                        }
                    }
                }
            }
            // The boxes roll their action as they tick.
            TestHost.get().tick();

            // get(0) throws if none of the six rooms held a box, which fails the test.
            BlockPos box = boxes.get(0);
            player.m_6021_(box.m_123341_() + 0.5, box.m_123342_() + 1, box.m_123343_() + 0.5);
            // Zombies are counted first, so the check allows for mobs already in the world.
            int zombies = world.m_143280_(EntityTypeTest.m_156916_(Zombie.class), zombie -> true).size();
            // The player is moved on top of the box, then their game mode breaks it as a player's
            // break would.
            player.f_8941_.m_9280_(box);
            assertEquals(zombies + 1, world.m_143280_(EntityTypeTest.m_156916_(Zombie.class), zombie -> true).size());

            BlockPos pylon = pylons.get(0);
            double speed = player.m_21133_(Attributes.f_22279_);
            BlockState state = world.m_8055_(pylon);
            // The pylon is used by calling its block directly, with a hit on the top face at its
            // centre; SUCCESS means it accepted the use.
            assertEquals(InteractionResult.SUCCESS, state.m_60734_().m_6227_(state, world, pylon, player, InteractionHand.MAIN_HAND,
                    new BlockHitResult(Vec3.m_82512_(pylon), Direction.UP, pylon, false)));
            TestHost.get().tick();
            // The buff shows after one more tick; with a base speed of 0.1 the expected value is
            // 0.15.
            assertEquals(speed * 1.5, player.m_21133_(Attributes.f_22279_), 1.0e-6);

            ElixirObjective elixir = vault.get(Vault.OBJECTIVES).findFirst(ElixirObjective.class).orElseThrow();
            // Each ore is broken while standing on it, in the order found; if the bar is still
            // short, the message shows its current and target values.
            for (BlockPos ore : ores) {
                player.m_6021_(ore.m_123341_() + 0.5, ore.m_123342_() + 1, ore.m_123343_() + 0.5);
                player.f_8941_.m_9280_(ore);
            }
            assertTrue(elixir.isFilled(), elixir.get(ElixirObjective.CURRENT) + " of " + elixir.get(ElixirObjective.TARGET));
        } finally {
            vault.get(Vault.LISTENERS).remove(world, vault, runner);
            player.m_8999_(home, at.f_82479_, at.f_82480_, at.f_82481_, 0, 0);
            world.markForDeletion();
            ServerVaults.onServerTick(new TickEvent.ServerTickEvent(TickEvent.Phase.END));
            TestHost.get().tick();
        }
    }
}
