/*
 * Sets a colour and type on a particle-trail stack, holds it in a block test kit and uses it. It
 * then checks the player's stored trail, the empty hand and the chat output. Setup copies the
 * trail the player had before, and teardown clears the trail and writes that copy back. The test
 * thus leaves the stored trail data as it found it.
 */
package selnenor.vault.item;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import selnenor.vault.block.BlockTestKit;
import selnenor.vault.init.ModItems;
import selnenor.vault.world.data.PlayerParticleTrailData;

import java.util.Optional;

import static org.junit.jupiter.api.Assertions.*;

/** Job 6: using a particle-trail item gives the player that trail (its colour and type) and uses the item up. */
class CosmeticUnlockTest {

    private BlockTestKit kit;
    /**
     * Empty when the player had no trail before; teardown then only clears.
     */
    private Optional<PlayerParticleTrailData.TrailEntry> trailBefore;

    @BeforeEach
    void setUp() {
        kit = new BlockTestKit();
        trailBefore = data().getTrail(kit.player().m_142081_()).map(PlayerParticleTrailData.TrailEntry::copy);
    }

    @AfterEach
    void tearDown() {
        data().clearTrail(kit.player().m_142081_());
        // The type is written back by its lower-cased enum name, with Locale.ROOT so the case
        // change doesn't depend on the default locale.
        trailBefore.ifPresent(t -> data().setTrail(kit.player().m_142081_(), t.getColour(), t.getType().name().toLowerCase(java.util.Locale.ROOT)));
        kit.clear();
    }

    private PlayerParticleTrailData data() {
        return PlayerParticleTrailData.get(kit.level());
    }

    @Test
    void usingATrailItemAppliesItsColourAndType() {
        ItemStack trail = new ItemStack(ModItems.PLAYER_PARTICLE_TRAIL);
        PlayerParticleTrailItem.setColour(trail, 0xFF2040);
        PlayerParticleTrailItem.setType(trail, PlayerParticleTrailItem.TrailType.HEART);
        kit.hold(trail);
        // Run through captured so the message sent during use reaches the kit's output checked
        // below.
        kit.captured(() -> trail.m_41682_(kit.level(), kit.player(), InteractionHand.MAIN_HAND));

        PlayerParticleTrailData.TrailEntry entry = data().getTrail(kit.player().m_142081_()).orElseThrow();
        assertEquals(0xFF2040, entry.getColour());
        assertEquals(PlayerParticleTrailItem.TrailType.HEART, entry.getType());
        assertTrue(kit.held().m_41619_(), "the trail item is used up");
        assertTrue(kit.output().contains("Particle trail applied!"), kit.output());
    }
}
