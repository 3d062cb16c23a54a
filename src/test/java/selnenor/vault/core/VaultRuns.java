package selnenor.vault.core;

import selnenor.vault.TestHost;
import selnenor.vault.core.vault.Vault;
import selnenor.vault.core.vault.VaultFactory;
import selnenor.vault.core.vault.player.Runner;
import selnenor.vault.core.world.storage.VirtualWorld;
import selnenor.vault.item.crystal.CrystalData;
import selnenor.vault.item.crystal.objective.CrystalObjective;
import selnenor.vault.world.data.ServerVaults;

import java.util.UUID;

import net.minecraftforge.event.TickEvent;

/**
 * Opens vaults the way a used crystal does (VaultFactory builds the vault from the crystal,
 * ServerVaults makes its world and starts it) and closes them again through ServerVaults' own
 * tick, so no test leaves a vault behind.
 */
final class VaultRuns {

    private VaultRuns() {
    }

    record Run(Vault vault, VirtualWorld world) implements AutoCloseable {
        void tick(int ticks) {
            for (int i = 0; i < ticks; i++) {
                this.vault.tickServer(this.world);
            }
        }

        /** A runner with no online player (nobody is moved into the vault). */
        Runner join() {
            Runner runner = new Runner();
            runner.set(Runner.ID, UUID.randomUUID());
            this.vault.get(Vault.LISTENERS).add(this.world, this.vault, runner);
            return runner;
        }

        @Override
        public void close() {
            this.world.markForDeletion();
            ServerVaults.onServerTick(new TickEvent.ServerTickEvent(TickEvent.Phase.END));
        }
    }

    static Run open(CrystalObjective objective) {
        return open(CrystalData.empty().setObjective(objective));
    }

    static Run open(CrystalData crystal) {
        TestHost.get();
        Vault vault = VaultFactory.create(Version.latest(), crystal, TestHost.get().getPlayer());
        ServerVaults.add(vault);
        return new Run(vault, ServerVaults.getWorld(vault).orElseThrow());
    }
}
