/*
 * Builds a monolith vault whose crystal carries one raining-fire hazard read from JSON. It
 * teleports the host player into the vault world at full health and ticks the host until health
 * drops, for at most 20 ticks. Cleanup restores health, returns the player to the saved level and
 * position, marks the vault world for deletion, and runs one end-of-tick pass of the vault
 * registry.
 */
package selnenor.vault.core;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonParser;

import selnenor.vault.TestHost;
import selnenor.vault.core.vault.Vault;
import selnenor.vault.core.vault.VaultFactory;
import selnenor.vault.core.world.storage.VirtualWorld;
import selnenor.vault.item.crystal.CrystalData;
import selnenor.vault.item.crystal.objective.MonolithCrystalObjective;
import selnenor.vault.world.data.ServerVaults;

import org.junit.jupiter.api.Test;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;

class HazardTickTest {

    /** A crystal's raining fire hazard strikes a runner standing outside the start room as the server ticks the vault. */
    @Test
    void rainingFireStrikesARunnerAsTheVaultTicks() {
        CrystalData crystal = CrystalData.empty().setObjective(new MonolithCrystalObjective());
        // Interval and telegraph of one tick each, with zero spread, make a strike come quickly
        // and land on the target. A radius of 3 and 50 percent damage make one strike easy to see.
        crystal.getHazards().readJson(JsonParser.parseString("{\"hazards\":[{\"type\":\"raining_fire\",\"id\":\"the_vault:test_fire\","
                + "\"interval_ticks\":1,\"telegraph_ticks\":1,\"spread\":0.0,\"radius\":3.0,\"damage_percent\":50.0}]}").getAsJsonObject());
        ServerPlayer player = TestHost.get().getPlayer();
        ServerLevel home = player.m_183503_();
        Vec3 at = player.m_20182_();
        Vault vault = VaultFactory.create(Version.latest(), crystal, player);
        ServerVaults.add(vault);
        VirtualWorld world = ServerVaults.getWorld(vault).orElseThrow();
        try {
            // The spot (80.5, 80, 80.5) is meant to be outside the start room, where the hazard is
            // expected to act.
            player.m_8999_(world, 80.5, 80, 80.5, 0, 0);
            player.m_21153_(player.m_21233_());
            float before = player.m_21223_();
            // The loop stops at the first change in health, so a second strike cannot land; twenty
            // ticks is the longest the test waits.
            for (int i = 0; i < 20 && player.m_21223_() == before; i++) {
                TestHost.get().tick(); // until the first strike: two strikes of half his health would kill him
            }
            assertTrue(player.m_21223_() < before, "health " + player.m_21223_() + " of " + before);
        } finally {
            player.m_21153_(player.m_21233_());
            player.m_8999_(home, at.f_82479_, at.f_82480_, at.f_82481_, 0, 0);
            world.markForDeletion();
            ServerVaults.onServerTick(new TickEvent.ServerTickEvent(TickEvent.Phase.END));
        }
    }
}
