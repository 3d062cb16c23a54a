package selnenor.vault.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import selnenor.vault.init.ModBlocks;
import selnenor.vault.init.ModEffects;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Jobs 58 and 61: a moving player is reached by the blocks it moves through (pyrite flow gives Pyretic) and by the
 * block it walks on (ashen magma burns).
 */
class MovingEntityBlocksTest {

    private final BlockTestKit kit = new BlockTestKit();
    private final float healthBefore = kit.player().m_21223_();

    @AfterEach
    void tearDown() {
        kit.player().m_21195_(ModEffects.PYRETIC);
        kit.player().m_21153_(healthBefore);
        kit.player().m_20334_(0, 0, 0);
        kit.player().f_19802_ = 0;
        kit.clear();
    }

    @Test
    void movingInsidePyriteFlowBurns() {
        BlockPos pos = kit.place(ModBlocks.PYRITE_FLOW);
        kit.player().m_6027_(pos.m_123341_() + 0.5, pos.m_123342_() + 0.1, pos.m_123343_() + 0.5);

        kit.player().m_6478_(MoverType.SELF, new Vec3(0.05, 0, 0));

        assertTrue(kit.player().m_21023_(ModEffects.PYRETIC));
    }

    @Test
    void walkingOnAshenMagmaBurns() {
        BlockPos pos = kit.place(ModBlocks.ASHEN_MAGMA);
        kit.player().m_21153_(kit.player().m_21233_());
        kit.player().f_19802_ = 0;
        kit.player().m_6027_(pos.m_123341_() + 0.5, pos.m_123342_() + 0.9, pos.m_123343_() + 0.5); // its collision top is 14/16 high

        kit.player().m_6478_(MoverType.SELF, new Vec3(0.05, -0.1, 0));

        assertTrue(kit.player().m_21223_() < kit.player().m_21233_());
    }
}
