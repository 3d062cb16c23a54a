/*
 * Gives the host's player the grow effect for 200 ticks at amplifier 0 and checks that his scale
 * capability's target goes to 1.5 when it is added and back to 1.0 when it is removed.
 */
package selnenor.vault.host;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import org.junit.jupiter.api.Test;
import selnenor.vault.TestHost;
import selnenor.vault.entity.scale.EntityScaleData;
import selnenor.vault.init.ModCapabilities;
import selnenor.vault.init.ModEffects;

import static org.junit.jupiter.api.Assertions.assertEquals;

/** An effect given to a player runs the effect's add hook, and its removal the remove hook. */
class EffectHooksTest {

    @Test
    void growScalesThePlayerAndItsRemovalScalesBack() {
        ServerPlayer player = TestHost.get().getPlayer();
        // Fails at once if the player has no scale capability.
        EntityScaleData scale = player.getCapability(ModCapabilities.ENTITY_SCALE).orElseThrow(IllegalStateException::new);
        player.m_7292_(new MobEffectInstance(ModEffects.GROW, 200, 0));
        assertEquals(1.5F, scale.getTargetScale());
        player.m_21195_(ModEffects.GROW);
        assertEquals(1.0F, scale.getTargetScale());
    }
}
