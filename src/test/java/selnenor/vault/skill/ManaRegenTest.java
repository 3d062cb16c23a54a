/*
 * Checks that mana refills over server ticks in proportion to the mana regen attribute, and that
 * mana change events report the player itself as the holder. regenOver empties mana and measures
 * what comes back over a set number of ticks. restore runs after each test. It removes the BOOST
 * modifier and refills mana, so the shared TestHost player starts the next test with no boost and
 * full mana.
 */
package selnenor.vault.skill;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import selnenor.vault.TestHost;
import selnenor.vault.core.event.CommonEvents;
import selnenor.vault.init.ModAttributes;
import selnenor.vault.mana.Mana;
import selnenor.vault.mana.ManaAction;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

/** Mana comes back each server tick at the pace the player's mana regen attribute sets. */
class ManaRegenTest {

    /**
     * A fixed id for the test's regen modifier, so restore can remove it by id whether or not the
     * test got as far as adding it.
     */
    private static final UUID BOOST = UUID.fromString("5b0d8a3e-1c1f-4c55-9a55-2f0a3b1f7e01");

    static ServerPlayer player() {
        return TestHost.get().getPlayer();
    }

    /**
     * Returns the total mana gained from zero over the given ticks, so 20 ticks at the base rate
     * give 20 * BASE_REGEN_PER_TICK.
     */
    static float regenOver(int ticks) {
        TestHost.get().tick(); // gear an earlier test took off stays in the player's snapshot until a tick
        Mana.set(player(), ManaAction.PLAYER_ACTION, 0.0F);
        for (int i = 0; i < ticks; i++) {
            TestHost.get().tick();
        }
        return Mana.get(player());
    }

    @AfterEach
    void restore() {
        player().m_21051_(ModAttributes.MANA_REGEN).m_22120_(BOOST);
        Mana.set(player(), ManaAction.PLAYER_ACTION, Mana.getMax(player()));
    }

    @Test
    void manaRegeneratesByTheRegenAttribute() {
        float plain = regenOver(20);
        assertEquals(20 * Mana.BASE_REGEN_PER_TICK, plain, 0.001F);

        AttributeInstance regen = player().m_21051_(ModAttributes.MANA_REGEN);
        // MULTIPLY_BASE with 1.0 adds the base value once more. With no other modifiers this
        // doubles the rate, so 20 ticks must give twice the plain gain.
        regen.m_22118_(new AttributeModifier(BOOST, "test_boost", 1.0D, AttributeModifier.Operation.MULTIPLY_BASE));
        assertEquals(2 * plain, regenOver(20), 0.001F);
    }

    @Test
    void manaChangesReachListenersAsThePlayerItself() {
        List<Object> seen = new ArrayList<>();
        Object owner = new Object();
        CommonEvents.MANA_MODIFY.register(owner, data -> seen.add(data.getPlayer()));
        try {
            Mana.set(player(), ManaAction.PLAYER_ACTION, 10.0F);
        } finally {
            // Releasing in finally removes the listener even if set throws, so it cannot record
            // events from later tests.
            CommonEvents.MANA_MODIFY.release(owner);
        }
        // Entity-based listeners (tasks, greed powers) match the event's mana holder against the player.
        assertEquals(1, seen.size());
        assertSame(player(), seen.get(0));
    }
}
