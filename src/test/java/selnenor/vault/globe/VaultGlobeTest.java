/*
 * Runs a globe use end to end. A vault with the classic infinite layout and the plain theme is
 * added to the server's vaults, a second joined player becomes its runner, and a generated globe
 * placed beside him is used. The test then compares the common rooms in the vault's room cache
 * with the rooms recorded as discovered for that player. The finally block deletes the vault world
 * and removes the joined player whatever the outcome.
 */
package selnenor.vault.globe;

import selnenor.vault.TestHost;
import selnenor.vault.VaultMod;
import selnenor.vault.block.VaultGlobeBlock;
import selnenor.vault.command.HostPlayers;
import selnenor.vault.core.Version;
import selnenor.vault.core.vault.RoomCache;
import selnenor.vault.core.vault.Vault;
import selnenor.vault.core.vault.VaultFactory;
import selnenor.vault.core.vault.player.Runner;
import selnenor.vault.core.vault.stat.DiscoveredRoomStat;
import selnenor.vault.core.vault.stat.StatCollector;
import selnenor.vault.core.world.storage.VirtualWorld;
import selnenor.vault.init.ModBlocks;
import selnenor.vault.item.crystal.CrystalData;
import selnenor.vault.item.crystal.layout.ClassicInfiniteCrystalLayout;
import selnenor.vault.item.crystal.theme.ValueCrystalTheme;
import selnenor.vault.world.data.ServerVaults;

import java.util.Set;
import java.util.stream.Collectors;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Job "vault globe": in a vault of the shipped plain theme, the room cache the vault fills when it starts holds its
 * common rooms, and using a generated common globe records every one of them on the runner's map.
 */
class VaultGlobeTest {

    @Test
    void aGeneratedGlobeRevealsEveryCachedRoomOfItsType() {
        // The runner is a separately joined player; the host player is only passed to
        // VaultFactory.create.
        ServerPlayer player = HostPlayers.join("globe_runner");
        Vault vault = VaultFactory.create(Version.latest(), CrystalData.empty().setLayout(new ClassicInfiniteCrystalLayout(1))
                .setTheme(new ValueCrystalTheme(VaultMod.id("classic_vault_plain"))), TestHost.get().getPlayer());
        ServerVaults.add(vault);
        VirtualWorld world = ServerVaults.getWorld(vault).orElseThrow();
        try {
            Runner runner = new Runner();
            runner.set(Runner.ID, player.m_142081_());
            vault.get(Vault.LISTENERS).add(world, vault, runner);
            player.m_8999_(world, 0.5, 23, 0.5, 0, 0);
            BlockPos pos = new BlockPos(3, 23, 3);
            // Only the GENERATED variant of the globe is placed, and the expected reveal depends
            // on that property.
            world.m_7731_(pos, ModBlocks.VAULT_GLOBE_BLOCK.m_49966_().m_61124_(VaultGlobeBlock.GENERATED, true), 3);

            InteractionResult result = world.m_8055_(pos).m_60664_(world, player, InteractionHand.MAIN_HAND,
                    new BlockHitResult(Vec3.m_82512_(pos), Direction.NORTH, pos, false));

            // Cache keys are reduced to their x and z with y set to 0, so they can be compared
            // directly with the keys of the discovered-room stat.
            Set<BlockPos> cached = vault.get(Vault.ROOM_CACHE).get(RoomCache.RoomType.COMMON).keySet().stream()
                    .map(region -> new BlockPos(region.m_123341_(), 0, region.m_123343_())).collect(Collectors.toSet());
            DiscoveredRoomStat discovered = vault.get(Vault.STATS).get(player.m_142081_()).get(StatCollector.ROOMS_DISCOVERED);
            assertEquals(InteractionResult.SUCCESS, result);
            // This guards against an empty or nearly empty cache, which would let the set equality
            // below pass with nothing revealed.
            assertTrue(cached.contains(new BlockPos(2, 0, -4)), "a room two grid steps out is cached: " + cached.size());
            // Equality requires every cached common room to be discovered and no other room to be
            // recorded.
            assertEquals(cached, discovered.keySet());
        } finally {
            world.markForDeletion();
            ServerVaults.onServerTick(new TickEvent.ServerTickEvent(TickEvent.Phase.END));
            HostPlayers.leave(player);
        }
    }
}
