/*
 * Sets the two particle density options on ModOptions and checks VaultParticleDensity against
 * them. rollMobAmbientParticle is given a client level and a server level, and
 * scaleThemeParticleChance is given a base chance. Both option values are saved before each test
 * and restored after it, and the joined local player is left so later tests start clean.
 */
package selnenor.vault.client;

import selnenor.vault.client.particles.VaultParticleDensity;
import selnenor.vault.init.ModOptions;

import net.minecraft.world.level.Level;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Client job 17: the player's particle density options thin the mod's cosmetic particles, on the client only. */
class ParticleDensityTest {

    private float mobBefore;
    private float themeBefore;

    @BeforeEach
    void keep() {
        ClientSide.clientSetup();
        mobBefore = ModOptions.VAULT_MOB_PARTICLES.getValue();
        themeBefore = ModOptions.THEME_PARTICLES.getValue();
    }

    @AfterEach
    void restore() {
        ModOptions.VAULT_MOB_PARTICLES.setValue(mobBefore);
        ModOptions.THEME_PARTICLES.setValue(themeBefore);
        ClientSide.leaveLocalPlayer();
    }

    @Test
    void mobParticlesFollowTheDensityAndNeverRunOnTheServer() {
        // A client level from the joined player and a server level from the host, so the same call
        // is tried on each side.
        Level client = ClientSide.joinLocalPlayer().f_108545_;
        Level server = ClientSide.host().getServer().m_129783_();
        // At density 1.0 the roll succeeds on the client, while the server level still returns
        // false.
        ModOptions.VAULT_MOB_PARTICLES.setValue(1.0F);
        assertTrue(VaultParticleDensity.rollMobAmbientParticle(client));
        assertFalse(VaultParticleDensity.rollMobAmbientParticle(server));
        ModOptions.VAULT_MOB_PARTICLES.setValue(0.0F);
        // At 0.0, fifty rolls in a row must all fail, so a random chance cannot pass by luck.
        for (int i = 0; i < 50; i++) {
            assertFalse(VaultParticleDensity.rollMobAmbientParticle(client));
        }

        ModOptions.THEME_PARTICLES.setValue(0.5F);
        // The theme chance is scaled by the option: 0.2 times 0.5 gives 0.1, within a 1e-6
        // tolerance.
        assertEquals(0.1F, VaultParticleDensity.scaleThemeParticleChance(0.2F), 1.0E-6F);
    }
}
