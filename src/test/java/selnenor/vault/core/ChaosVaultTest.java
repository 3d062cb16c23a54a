/*
 * Builds a chaos vault from a crystal that read an empty tag, and checks that its objective holds
 * a ChaosTask. It then kills zombies with damage sourced from the player, ticking the vault after
 * each, until the objective completes or 100 kills pass. The finally block removes the runner,
 * returns the player to the level and position saved at the start, marks the world for deletion
 * and posts an END server tick.
 */
package selnenor.vault.core;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import org.junit.jupiter.api.Test;
import selnenor.vault.TestHost;
import selnenor.vault.core.vault.Vault;
import selnenor.vault.core.vault.VaultFactory;
import selnenor.vault.core.vault.objective.ChaosObjective;
import selnenor.vault.core.vault.player.Runner;
import selnenor.vault.core.world.storage.VirtualWorld;
import selnenor.vault.item.crystal.CrystalData;
import selnenor.vault.item.crystal.objective.ChaosCrystalObjective;
import selnenor.vault.task.ChaosTask;
import selnenor.vault.world.data.ServerVaults;

import static org.junit.jupiter.api.Assertions.*;

/** A Chaos vault draws its task card from the chaos config, and the runner's kills complete it. */
class ChaosVaultTest {

    @Test
    void aChaosVaultsTaskCardIsCompletedByTheRunner() {
        ServerPlayer player = TestHost.get().getPlayer();
        ServerLevel home = player.m_183503_();
        Vec3 at = player.m_20182_();
        ChaosCrystalObjective crystal = new ChaosCrystalObjective();
        // The crystal reads an empty tag before use, so it enters the vault in whatever state its
        // readNbt gives for no data.
        crystal.readNbt(new CompoundTag());
        Vault vault = VaultFactory.create(Version.latest(), CrystalData.empty().setObjective(crystal), player);
        ServerVaults.add(vault);
        VirtualWorld world = ServerVaults.getWorld(vault).orElseThrow();
        Runner runner = new Runner();
        runner.set(Runner.ID, player.m_142081_());
        try {
            ChaosObjective chaos = vault.get(Vault.OBJECTIVES).findFirst(ChaosObjective.class).orElseThrow();
            // Checked before the runner joins, which shows the task exists from the vault's
            // creation.
            assertInstanceOf(ChaosTask.class, chaos.get(ChaosObjective.TASK), "the card comes from the chaos config");
            vault.get(Vault.LISTENERS).add(world, vault, runner);
            player.m_8999_(world, 0.5, 80, 0.5, 0, 0);
            vault.tickServer(world);

            // The cap of 100 makes a card that never completes end the loop and fail the assert
            // below, instead of hanging the test.
            for (int kills = 0; kills < 100 && !chaos.isCompleted(); kills++) {
                Zombie zombie = EntityType.f_20501_.m_20615_(world);
                zombie.m_6034_(1.5, 80, 1.5);
                world.m_7967_(zombie);
                // The source built from the player ties each 1000-point hit to the runner. The
                // vault tick after it comes before the next completion check.
                zombie.m_6469_(DamageSource.m_19344_(player), 1000.0F);
                vault.tickServer(world);
            }

            assertTrue(chaos.isCompleted());
        } finally {
            // The home level and position were saved before the vault was built, so the way back
            // does not depend on the vault world.
            vault.get(Vault.LISTENERS).remove(world, vault, runner);
            player.m_8999_(home, at.f_82479_, at.f_82480_, at.f_82481_, 0, 0);
            world.markForDeletion();
            // The END tick is posted on the Forge bus rather than handed to ServerVaults directly,
            // so every listener for it runs.
            MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.END));
        }
    }
}
