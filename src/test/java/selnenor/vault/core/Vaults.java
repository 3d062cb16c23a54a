/*
 * A test helper that opens a server-side vault at a chosen level as a used crystal would, and
 * tears it down when closed. open builds a crystal with a classic infinite layout and the plain
 * theme, lets VaultFactory create the vault for the host's player, then registers it with
 * ServerVaults and keeps its world. Used in try-with-resources, close marks that world for
 * deletion and runs one server tick.
 */
package selnenor.vault.core;

import selnenor.vault.TestHost;
import selnenor.vault.VaultMod;
import selnenor.vault.core.vault.Vault;
import selnenor.vault.core.vault.VaultFactory;
import selnenor.vault.core.vault.VaultLevel;
import selnenor.vault.core.world.storage.VirtualWorld;
import selnenor.vault.item.crystal.CrystalData;
import selnenor.vault.item.crystal.layout.ClassicInfiniteCrystalLayout;
import selnenor.vault.item.crystal.theme.ValueCrystalTheme;
import selnenor.vault.world.data.ServerVaults;

import net.minecraftforge.event.TickEvent;

/** A plain vault of a level, opened as a used crystal opens it and closed by ServerVaults' tick. */
record Vaults(Vault vault, VirtualWorld world) implements AutoCloseable {

    /**
     * The layout argument is 1 and the theme id is fixed, so every call gets the same kind of
     * vault; only the level differs.
     */
    static Vaults open(int level) {
        CrystalData crystal = CrystalData.empty().setLayout(new ClassicInfiniteCrystalLayout(1))
                .setTheme(new ValueCrystalTheme(VaultMod.id("classic_vault_plain")));
        Vault vault = VaultFactory.create(Version.latest(), crystal, TestHost.get().getPlayer());
        // The level is set after VaultFactory.create, so it replaces whatever level the factory
        // gave the vault.
        vault.set(Vault.LEVEL, new VaultLevel().set(VaultLevel.VALUE, level));
        ServerVaults.add(vault);
        // orElseThrow fails open at once if ServerVaults registered no world for the new vault.
        return new Vaults(vault, ServerVaults.getWorld(vault).orElseThrow());
    }

    @Override
    public void close() {
        this.world.markForDeletion();
        // The tick is needed for the deletion mark to take effect; without it the world would
        // outlive the test.
        ServerVaults.onServerTick(new TickEvent.ServerTickEvent(TickEvent.Phase.END));
    }
}
