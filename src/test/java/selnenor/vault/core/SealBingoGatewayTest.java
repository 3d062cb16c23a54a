/*
 * Turns the altar crystal for a vault rock into a Prophet-sealed crystal with one anvil step,
 * starts the vault it describes and joins the host player as a runner. The grid room picked from
 * the vault's facing is generated directly and must have a grid gateway at its centre. Zombies are
 * then spawned beside the player and killed, one per tick, until the bingo objective reports its
 * gateway ready or 400 kills pass. Using the gateway after that is expected to complete the run.
 * The finally block returns the player and deletes the world.
 */
package selnenor.vault.core;

import selnenor.vault.TestHost;
import selnenor.vault.core.util.RegionPos;
import selnenor.vault.core.vault.Vault;
import selnenor.vault.core.vault.VaultFactory;
import selnenor.vault.core.vault.WorldManager;
import selnenor.vault.core.vault.objective.BingoObjective;
import selnenor.vault.core.vault.player.Completion;
import selnenor.vault.core.vault.player.Runner;
import selnenor.vault.core.world.generator.GridGenerator;
import selnenor.vault.core.world.storage.VirtualWorld;
import selnenor.vault.init.ModBlocks;
import selnenor.vault.init.ModConfigs;
import selnenor.vault.init.ModItems;
import selnenor.vault.item.crystal.CrystalData;
import selnenor.vault.recipe.anvil.AnvilExecutor;
import selnenor.vault.world.data.ServerVaults;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** A Prophet seal's bingo vault places its grid gateway, and once the card is done the runner completes through it. */
class SealBingoGatewayTest {

    @Test
    void aProphetSealedVaultsGatewayStandsAndCompletesTheRunOnceTheCardIsDone() {
        ServerPlayer player = TestHost.get().getPlayer();
        Vec3 at = player.m_20182_();
        ItemStack altar = ModConfigs.VAULT_ALTAR.getOutput(new ItemStack(ModItems.VAULT_ROCK), player.m_142081_()).orElseThrow();
        altar.m_41666_(player.m_183503_(), player, 0, false); // carried, it takes the player's level
        // applyOnce yields an optional result; orElseThrow fails the test if the seal does not
        // apply to this crystal.
        ItemStack sealed = AnvilExecutor.applyOnce(player, altar, new ItemStack(ModItems.CRYSTAL_SEAL_PROPHET)).orElseThrow().output();
        Vault vault = VaultFactory.create(Version.latest(), CrystalData.read(sealed), player);
        ServerVaults.add(vault);
        VirtualWorld world = ServerVaults.getWorld(vault).orElseThrow();
        // Takes the first bingo objective; if the sealed crystal produced none, get(0) throws
        // before the try block starts.
        BingoObjective bingo = vault.get(Vault.OBJECTIVES).getAll(BingoObjective.class).get(0);
        try {
            vault.get(Vault.LISTENERS).add(world, vault, new Runner().set(Runner.ID, player.m_142081_()));
            TestHost.get().tick();
            Direction facing = vault.get(Vault.WORLD).get(WorldManager.FACING);
            // The region is the vault's facing doubled, with a 47x47 size, so the same room as the
            // gateway check expects is generated without exploring.
            RegionPos room = RegionPos.of(facing.m_122429_() * 2, facing.m_122431_() * 2, 47, 47);
            ((GridGenerator) vault.get(Vault.WORLD).get(WorldManager.GENERATOR)).generate(vault, world, room);
            // An offset of 23 on each axis is the middle of the 47-block region, where the gateway
            // must stand.
            BlockPos gateway = room.toBlockPos().m_142082_(23, 23, 23);
            assertTrue(world.m_8055_(gateway).m_60713_(ModBlocks.GRID_GATEWAY), "no grid gateway in the room");

            // The +1.5 on x puts the player one block beside the gateway rather than inside it.
            player.m_8999_(world, gateway.m_123341_() + 1.5, gateway.m_123342_(), gateway.m_123343_() + 0.5, 0, 0);
            // The 400-kill cap ends the loop if the card never fills; the completion assertion
            // below then fails.
            for (int kills = 0; kills < 400 && !bingo.isGatewayReady(); kills++) {
                Zombie zombie = EntityType.f_20501_.m_20615_(world);
                // Each zombie appears 2 blocks along x from the player, near enough to count as
                // his kill.
                zombie.m_7678_(player.m_20185_() + 2, player.m_20186_(), player.m_20189_(), 0, 0);
                world.m_7967_(zombie);
                // The damage source is built from the player, and 5000 damage kills each zombie in
                // one hit that counts as his.
                zombie.m_6469_(DamageSource.m_19344_(player), 5000F);
                TestHost.get().tick();
            }
            player.f_8941_.m_7179_(player, world, player.m_21205_(), InteractionHand.MAIN_HAND, new BlockHitResult(Vec3.m_82512_(gateway), Direction.UP, gateway, false));
            // Five ticks pass before the stats are read, so the completion has been recorded.
            for (int i = 0; i < 5; i++) TestHost.get().tick();
            assertEquals(Completion.COMPLETED, vault.get(Vault.STATS).get(player.m_142081_()).getCompletion());
        } finally {
            player.m_8999_(TestHost.get().getServer().m_129783_(), at.f_82479_, at.f_82480_, at.f_82481_, 0, 0);
            world.markForDeletion();
            ServerVaults.onServerTick(new TickEvent.ServerTickEvent(TickEvent.Phase.END));
        }
    }
}
