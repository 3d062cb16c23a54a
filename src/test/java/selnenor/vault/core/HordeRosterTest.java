/*
 * Starts a HordeWave with an empty list, adds one spawn to its roster by hand, runs a single tick
 * with a host that can never make a mob, and expects the roster count to drop to zero.
 */
package selnenor.vault.core;

import selnenor.vault.TestHost;
import selnenor.vault.core.random.JavaRandom;
import selnenor.vault.core.vault.wave.HordeWave;

import java.util.List;
import java.util.Optional;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

/** A late addition to a horde whose mob can't be made leaves the roster, so the kills can still reach it. */
class HordeRosterTest {

    @Test
    void aDelayedAdditionWhoseMobIsNotMadeLeavesTheRoster() {
        ServerLevel level = TestHost.get().getPlayer().m_183503_();
        HordeWave.Host host = new HordeWave.Host() {
            // Every spawn comes back empty, which is the failing case under test; the other
            // callbacks do nothing and the host targets no players.
            public Optional<Mob> createMob(ServerLevel level, HordeWave.Spawn spawn) { return Optional.empty(); }
            public void onMobAdded(ServerLevel level, Mob mob, HordeWave.Spawn spawn) { }
            public void onMobEnraged(ServerLevel level, Mob mob) { }
            public List<ServerPlayer> targets() { return List.of(); }
        };
        HordeWave wave = new HordeWave();
        wave.start(List.of());
        wave.addToRoster(new HordeWave.Spawn("unknown", 0), new Vec3(0.5, 65, 0.5), 1);

        wave.tick(level, host, new HordeWave.Settings(1F, 1, 10, 20, 0, 0, 64, 30, 10, 600, 1.0), List.of(), List.of(), JavaRandom.ofInternal(1L));

        assertEquals(0, wave.roster());
    }
}
