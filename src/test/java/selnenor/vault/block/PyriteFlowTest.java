/*
 * Places a pyrite flow block through BlockTestKit and calls the block's m_7892_ directly with the
 * test player, then checks the effect, the health and the motion that follow. setUp records the
 * player's m_21223_ and f_19797_ values. tearDown removes PYRETIC, restores both values and zeroes
 * the motion, so that what one test does to the player does not reach the next. The two tests
 * differ only in f_19797_: at 40 damage is dealt, and at 41 it is not.
 */
package selnenor.vault.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import selnenor.vault.init.ModBlocks;
import selnenor.vault.init.ModEffects;

import static org.junit.jupiter.api.Assertions.*;

/** Job 58: standing in pyrite flow gives Pyretic, hurts on its interval, and throws the player upward. */
class PyriteFlowTest {

    private BlockTestKit kit;
    private float healthBefore;
    private int tickCountBefore;

    @BeforeEach
    void setUp() {
        kit = new BlockTestKit();
        healthBefore = kit.player().m_21223_();
        tickCountBefore = kit.player().f_19797_;
    }

    @AfterEach
    void tearDown() {
        kit.player().m_21195_(ModEffects.PYRETIC);
        kit.player().m_21153_(healthBefore);
        kit.player().f_19797_ = tickCountBefore;
        kit.player().m_20334_(0, 0, 0);
        kit.clear();
    }

    @Test
    void flowBurnsAndLaunchesAPlayerInside() {
        BlockPos pos = kit.place(ModBlocks.PYRITE_FLOW);
        BlockState state = kit.level().m_8055_(pos);
        kit.player().m_21153_(kit.player().m_21233_());
        // 40 is a value of f_19797_ at which the burn lands; the second test uses 41 to fall
        // between intervals.
        kit.player().f_19797_ = 40;
        kit.player().f_19802_ = 0; // an earlier hit's invulnerability would stop the burn

        state.m_60734_().m_7892_(state, kit.level(), pos, kit.player());

        assertTrue(kit.player().m_21023_(ModEffects.PYRETIC));
        assertTrue(kit.player().m_21223_() < kit.player().m_21233_());
        Vec3 motion = kit.player().m_20184_();
        // An f_82480_ above 0.5 is the upward throw, and the vector's text becomes the failure
        // message.
        assertTrue(motion.f_82480_ > 0.5, motion.toString());
    }

    @Test
    void betweenIntervalsOnlyTheEffectApplies() {
        BlockPos pos = kit.place(ModBlocks.PYRITE_FLOW);
        BlockState state = kit.level().m_8055_(pos);
        kit.player().m_21153_(kit.player().m_21233_());
        kit.player().f_19797_ = 41;

        state.m_60734_().m_7892_(state, kit.level(), pos, kit.player());

        assertTrue(kit.player().m_21023_(ModEffects.PYRETIC));
        // Health still equal to m_21233_ means no damage was dealt on this f_19797_, even though
        // the effect was applied.
        assertEquals(kit.player().m_21233_(), kit.player().m_21223_());
    }
}
