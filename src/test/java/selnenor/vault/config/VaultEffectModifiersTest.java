/*
 * Builds a vault for the host player, registers them as a runner, moves them into the vault's
 * world and adds two modifiers by command. After one vault tick the player's health is lowered by
 * 4 and the host runs 60 ticks. The test then expects the speed effect, a movement speed of 1.2
 * times the value read before entering, and health above the lowered value. finally removes the
 * runner, returns the player to the saved level and position, marks the vault world for deletion
 * and runs an end-of-tick pass, then clears effects and restores full health.
 */
package selnenor.vault.config;

import selnenor.vault.TestHost;
import selnenor.vault.core.Version;
import selnenor.vault.core.vault.Vault;
import selnenor.vault.core.vault.VaultFactory;
import selnenor.vault.core.vault.player.Runner;
import selnenor.vault.core.world.storage.VirtualWorld;
import selnenor.vault.init.ModEffects;
import selnenor.vault.item.crystal.CrystalData;
import selnenor.vault.world.data.ServerVaults;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** In a vault, where vanilla speed and regeneration are denied, Speedy speeds and Ultimate Regeneration heals, both added by command. */
class VaultEffectModifiersTest {

    @Test
    void speedySpeedsAndUltimateRegenerationHealsTheRunner() {
        ServerPlayer player = TestHost.get().getPlayer();
        ServerLevel home = player.m_183503_();
        Vec3 at = player.m_20182_();
        Vault vault = VaultFactory.create(Version.latest(), CrystalData.empty(), player);
        ServerVaults.add(vault);
        VirtualWorld world = ServerVaults.getWorld(vault).orElseThrow();
        Runner runner = new Runner();
        runner.set(Runner.ID, player.m_142081_());
        // Read before entering the vault and adding modifiers, so the expected factor applies to
        // the unmodified value.
        double speed = player.m_21133_(Attributes.f_22279_);
        try {
            vault.get(Vault.LISTENERS).add(world, vault, runner);
            player.m_8999_(world, 0.5, 80, 0.5, 0, 0);
            // By command, as an admin adds them: each stack keeps its own listener.
            TestHost.run("/the_vault vault addModifier HostPlayer the_vault:speedy 1");
            TestHost.run("/the_vault vault addModifier HostPlayer the_vault:ultimate_regeneration 1");
            vault.tickServer(world);
            // Health 4 below max leaves room to heal; with a max of 20 it drops to 16, and the 60
            // host ticks below give regeneration time to act.
            player.m_21153_(player.m_21233_() - 4.0F);
            float hurt = player.m_21223_();
            for (int i = 0; i < 60; i++) {
                TestHost.get().tick();
            }

            assertTrue(player.m_21023_(ModEffects.SPEED));
            // With a base speed of 0.1 the expected value is 0.12; the 1e-6 tolerance absorbs
            // floating-point error.
            assertEquals(speed * 1.2, player.m_21133_(Attributes.f_22279_), 1.0e-6);
            assertTrue(player.m_21223_() > hurt, "healed from " + hurt + " to " + player.m_21223_());
        } finally {
            vault.get(Vault.LISTENERS).remove(world, vault, runner);
            player.m_8999_(home, at.f_82479_, at.f_82480_, at.f_82481_, 0, 0);
            world.markForDeletion();
            ServerVaults.onServerTick(new TickEvent.ServerTickEvent(TickEvent.Phase.END));
            player.m_21219_();
            player.m_21153_(player.m_21233_());
        }
    }
}
