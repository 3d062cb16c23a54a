package selnenor.vault.core;

import selnenor.vault.TestHost;
import selnenor.vault.core.vault.Vault;
import selnenor.vault.core.vault.VaultFactory;
import selnenor.vault.core.vault.player.Runner;
import selnenor.vault.core.world.storage.VirtualWorld;
import selnenor.vault.item.crystal.CrystalData;
import selnenor.vault.world.data.ServerVaults;

import java.util.function.Consumer;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.TickEvent;

/** A vault opened as a used crystal opens it (VaultFactory, then ServerVaults starts it), closed by ServerVaults' tick. */
record Runs(Vault vault, VirtualWorld world) implements AutoCloseable {

    static Runs open(CrystalData crystal) {
        return open(crystal, vault -> { });
    }

    /** {@code loaded} sees the vault before it starts, as a saved vault is read before the server starts it. */
    static Runs open(CrystalData crystal, Consumer<Vault> loaded) {
        Vault vault = VaultFactory.create(Version.latest(), crystal, TestHost.get().getPlayer());
        loaded.accept(vault);
        ServerVaults.add(vault);
        return new Runs(vault, ServerVaults.getWorld(vault).orElseThrow());
    }

    void tick(int ticks) {
        for (int i = 0; i < ticks; i++) {
            this.vault.tickServer(this.world);
        }
    }

    /** The player joins the run as a runner and stands in the vault's world. */
    Runner join(ServerPlayer player) {
        Runner runner = new Runner();
        runner.set(Runner.ID, player.m_142081_());
        this.vault.get(Vault.LISTENERS).add(this.world, this.vault, runner);
        player.m_8999_(this.world, 0.5, 80, 0.5, 0, 0);
        return runner;
    }

    @Override
    public void close() {
        this.world.markForDeletion();
        ServerVaults.onServerTick(new TickEvent.ServerTickEvent(TickEvent.Phase.END));
    }
}
